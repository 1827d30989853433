package com.app.tonosdellamada;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network of the fallback chain; the lifecycle calls do nothing unless a network needs them.
 */
public abstract class FallbackNetwork {
    // Set by the manager that runs this network.
    FallbackController controller;
    // Whether this network was started as a fallback.
    boolean usedAsFallback;

    protected abstract boolean isAvailable();

    protected abstract boolean canShowIn(Activity activity, View view);

    public abstract boolean show(Activity activity, ViewGroup group, FallbackContext context);

    protected abstract int getLayoutId();

    /**
     * No-ops here; a network overrides them only when it holds anything tied to the screen.
     */
    void onStart(Activity activity) {
    }

    void onStop(Activity activity) {
    }

    void onDestroy(Activity activity) {
    }
}
