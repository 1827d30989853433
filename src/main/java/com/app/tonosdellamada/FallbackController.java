package com.app.tonosdellamada;

import android.app.Activity;
import android.view.View;

/**
 * Moves an ad fallback chain on to its next network.
 */
interface FallbackController {
    void resetFallbackIndex();

    /**
     * Called to have the chain try its next network in the given screen and view.
     */
    void startNextFallback(Activity activity, View view);
}
