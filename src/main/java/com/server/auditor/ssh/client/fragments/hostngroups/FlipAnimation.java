/*
 * Flips a view in 3D around its vertical axis, reporting on every frame which face should show.
 * applyTransformation interpolates the angle between the range's start and end and builds a camera
 * Y rotation centred horizontally on the current pivot. It passes FRONT or BACK to the callback,
 * and from 90 degrees on it mirrors the back face. Factory builds the forward 0-to-180 and
 * backward 180-to-0 variants, each lasting 320 ms with a fast-out-slow-in curve.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Rotates a view around the vertical axis. The angle moves from the range's getStart() at time 0 to getEndInclusive()
 * at time 1.
 */
final class FlipAnimation extends Animation {
    /**
     * Only getStart and getEndInclusive are read, so a descending range such as 180 to 0 works
     * even though it contains no values.
     */
    private final kotlin.ranges.ClosedFloatingPointRange<Float> angle;
    /**
     * Invoked on every frame, so a pivot that changes while the animation runs is picked up.
     */
    private final Function0<Float> pivotX;
    /**
     * Called on every frame, not only when the side changes, so the same side is reported many
     * times in a row.
     */
    private final Function1<? super DisplaySide, Unit> onSideChanged;
    private final Camera camera;

    public static final kotlin.ranges.ClosedFloatingPointRange forwardRange() {
        return FlipAnimation.FORWARD_RANGE;
    }

    public static final kotlin.ranges.ClosedFloatingPointRange backwardRange() {
        return FlipAnimation.BACKWARD_RANGE;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation tt) {
        float triggerAngle = 90.0f;
        // interpolatedTime is already shaped by the interpolator. For example, forward at t=0.5
        // gives 0 + 180*0.5 = 90, which counts as BACK. Backward at t=0.25 gives 180 - 180*0.25 =
        // 135, also BACK.
        float newAngle = ((Number)this.angle.getStart()).floatValue() + (((Number)this.angle.getEndInclusive()).floatValue() - ((Number)this.angle.getStart()).floatValue()) * interpolatedTime;
        Matrix matrix = tt.getMatrix();
        float centerX = ((Number)this.pivotX.invoke()).floatValue();
        // save and restore keep each frame's rotation from adding to the previous frame's, so the
        // matrix receives only this frame's angle.
        this.camera.save();
        this.camera.rotateY(newAngle);
        this.camera.getMatrix(matrix);
        this.camera.restore();
        // The camera rotates about x=0. Shifting left by the pivot before the rotation and right
        // by it afterwards moves the axis to centerX.
        matrix.preTranslate(-centerX, 0.0f);
        matrix.postTranslate(centerX, 0.0f);
        DisplaySide side = newAngle >= triggerAngle ? DisplaySide.BACK : DisplaySide.FRONT;
        this.onSideChanged.invoke(side);
        if (side == DisplaySide.BACK) {
            // mirror the back side so it is not shown reversed
            matrix.preScale(-1.0F, 1.0F, centerX, 0.0F);
        }

    }

    public FlipAnimation(kotlin.ranges.ClosedFloatingPointRange<Float> angle, Function0<Float> pivotX, Function1<? super DisplaySide, Unit> onSideChanged) {
        this.angle = angle;
        this.pivotX = pivotX;
        this.onSideChanged = onSideChanged;
        this.camera = new Camera();
    }

    static {
        // Static blocks run in textual order, so both ranges are set before FACTORY is created.
        FORWARD_RANGE = kotlin.ranges.RangesKt.rangeTo(0.0F, 180.0F);
        BACKWARD_RANGE = kotlin.ranges.RangesKt.rangeTo(180.0F, 0.0F);
    }

    public static final class Factory {
        private final Animation create(kotlin.ranges.ClosedFloatingPointRange<Float> angle, Function0<Float> pivotX, Function1<? super DisplaySide, Unit> onSideChanged) {
            Animation flipAnimation = new FlipAnimation(angle, pivotX, onSideChanged);
            flipAnimation.setDuration(320L);
            flipAnimation.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
            return flipAnimation;
        }

        public final Animation createForward(Function0<Float> pivotX, Function1<? super DisplaySide, Unit> onSideChanged) {
            kotlin.ranges.ClosedFloatingPointRange<Float> range = FlipAnimation.forwardRange();
            return this.create(range, pivotX, onSideChanged);
        }

        public final Animation createBackward(Function0<Float> pivotX, Function1<? super DisplaySide, Unit> onSideChanged) {
            kotlin.ranges.ClosedFloatingPointRange<Float> range = FlipAnimation.backwardRange();
            return this.create(range, pivotX, onSideChanged);
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
    public static final FlipAnimation.Factory FACTORY;
    private static final kotlin.ranges.ClosedFloatingPointRange<Float> FORWARD_RANGE;
    private static final kotlin.ranges.ClosedFloatingPointRange<Float> BACKWARD_RANGE;


    static {
        FACTORY = new FlipAnimation.Factory(null);
    }
}
