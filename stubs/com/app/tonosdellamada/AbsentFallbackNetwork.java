package com.app.tonosdellamada;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in base for the ad networks of the fallback chain: no ad SDK is part of this build, so a
 * network is never available and never shows.
 */
public abstract class AbsentFallbackNetwork extends FallbackNetwork {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean canShowIn(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean show(Activity activity, ViewGroup group, FallbackContext context) {
        return false;
    }

    @Override
    protected final int getLayoutId() {
        return 0;
    }
}
