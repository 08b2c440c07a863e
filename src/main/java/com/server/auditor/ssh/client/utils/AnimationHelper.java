/*
 * Slide animates a view's layout height with a ValueAnimator. show makes the view visible and
 * grows it from 0 to the given height. hide shrinks a visible view from that height to 0 and then
 * sets it GONE. The view keeps whatever height the last frame wrote.
 */
package com.server.auditor.ssh.client.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * View animations of the editors.
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    /**
     * Slides a view open to a height or closed to nothing, below its row, inside the form's
     * layout.
     */
    public static final class Slide {

        private Slide() {
        }

        public static void show(final View view, LinearLayout rowLayout, LinearLayout parentLayout,
                                int height, int durationMs) {
            // Made visible before the first frame, so the growth from 0 is drawn on screen.
            view.setVisibility(View.VISIBLE);
            animateHeight(view, 0, height, durationMs, false);
        }

        public static void hide(final View view, LinearLayout rowLayout, LinearLayout parentLayout,
                                int height, int durationMs) {
            // A view that is already invisible or gone is left untouched, so nothing animates and
            // its visibility stays as it is.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            animateHeight(view, height, 0, durationMs, true);
        }

        private static void animateHeight(final View view, int from, int to, int durationMs,
                                          final boolean goneAtEnd) {
            ValueAnimator animator = ValueAnimator.ofInt(from, to);
            animator.setDuration(durationMs);
            animator.addUpdateListener(animation -> {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Each frame writes the interpolated int into the view's own params and sets them
                // back so the layout is redone; for example, 0 to 200 over 300 ms passes through
                // the values between them.
                params.height = (int) animation.getAnimatedValue();
                view.setLayoutParams(params);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (goneAtEnd) {
                        // Only hide passes true, so the collapsed view stops taking part in the
                        // layout.
                        view.setVisibility(View.GONE);
                    }
                }
            });
            animator.start();
        }
    }
}
