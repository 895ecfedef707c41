/*
 * Ends the host's show/hide animation by updating its animation state. If the animated value
 * finished at 0, the state becomes 0 and setState(0) is called. Otherwise the state becomes 2 and
 * the host view is invalidated.
 */
package com.norterio.drivosdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationEndListener extends AnimatorListenerAdapter {

    public final ScrollbarController host;

    public boolean cancelled = false;

    public AnimationEndListener(ScrollbarController host) {
        this.host = host;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        // Android calls onAnimationEnd after onAnimationCancel, so this flag makes that end call
        // do nothing.
        cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (cancelled) {
            // Cleared so the next run of the same animator is handled normally.
            cancelled = false;
            return;
        }

        if (((Float) host.showHideAnimator.getAnimatedValue()).floatValue() == 0f) {
            host.animationState = 0;
            host.setState(0);

        } else {
            host.animationState = 2;
            host.hostView.invalidate();
        }
    }
}
