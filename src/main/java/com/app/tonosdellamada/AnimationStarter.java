/*
 * Runnable that starts a stored animation on a view held only weakly, so a pending post does not
 * keep the view alive; it does nothing if the view was collected, the animation is null, or the
 * view is GONE.
 */
package com.app.tonosdellamada;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = (View) this.viewRef.get();
        Animation animation = this.animation;
        if ((view == null) || (animation == null) || (view.getVisibility() == View.GONE)) {
            return;
        }
        view.startAnimation(animation);
    }
}
