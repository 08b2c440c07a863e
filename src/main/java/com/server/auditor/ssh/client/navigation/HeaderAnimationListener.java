/*
 * Animator update listener that hands each frame's ValueAnimator to the back-stack listener's
 * onSlideAnimationUpdate, where the current animated value is read.
 */
package com.server.auditor.ssh.client.navigation;

import android.animation.ValueAnimator;

public final class HeaderAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final SshNavigationDrawerActivity.BackStackListener listener;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.listener.onSlideAnimationUpdate(valueAnimator);
    }

    public HeaderAnimationListener(SshNavigationDrawerActivity.BackStackListener backStackListener) {
        this.listener = backStackListener;
    }
}
