package com.server.auditor.ssh.client.utils.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the parent of two views around its vertical axis: half way through, the view that was
 * showing is hidden and the other one is shown, so the second half turns the other face in.
 */
public class FlipAnimation extends Animation {

    private final View view;
    private final View flippedView;
    private final Camera camera = new Camera();
    private boolean swapped;

    public FlipAnimation(View view, View flippedView) {
        this.view = view;
        this.flippedView = flippedView;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime >= 0.5f && !swapped) {
            swapFaces();
        }
        float degrees = interpolatedTime < 0.5f ? 180f * interpolatedTime : 180f * interpolatedTime - 180f;
        View parent = (View) view.getParent();
        float centerX = parent != null ? parent.getWidth() / 2f : 0f;
        float centerY = parent != null ? parent.getHeight() / 2f : 0f;
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    private void swapFaces() {
        swapped = true;
        boolean viewShown = view.getVisibility() == View.VISIBLE;
        view.setVisibility(viewShown ? View.GONE : View.VISIBLE);
        flippedView.setVisibility(viewShown ? View.VISIBLE : View.GONE);
    }

    /** Ends the turn at once, with the faces as they stand when it has run to its end. */
    public void stopFlip() {
        if (hasStarted() && !hasEnded()) {
            cancel();
            if (!swapped) {
                swapFaces();
            }
        }
    }
}
