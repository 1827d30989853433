/*
 * Fallback network that never acts: isAvailable, canShowIn and show all return false, and its
 * layout id is 0.
 */
package com.app.tonosdellamada;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoopFallbackNetworkB extends FallbackNetwork {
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
