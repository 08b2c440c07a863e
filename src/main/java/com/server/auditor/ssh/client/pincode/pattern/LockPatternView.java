/*
 * Draws a 3x3 grid sized to the view and turns one touch stroke into an ordered list of dot
 * indexes. onTouchEvent feeds every touch point, including batched historical ones, to take, which
 * maps it to a dot through dotAt and appends it if it is new. The pattern list and the last finger
 * position are the state onDraw paints from. On ACTION_UP a copy of the list goes to the listener,
 * and clearPattern resets both for the next stroke.
 */
package com.server.auditor.ssh.client.pincode.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user joins with one stroke. Dots are numbered 0..8 row by row; a dot is
 * taken when the finger passes within a third of a cell of its centre, each dot once. Lifting the
 * finger hands the dots taken, in order, to the listener.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternDetected(List<Integer> pattern);
    }

    /**
     * Dots in the order they were taken; take never adds a dot twice.
     */
    private final List<Integer> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    /**
     * Last finger position for the trailing segment; -1 means no stroke is in progress, which
     * hides that segment.
     */
    private float lastX = -1;
    private float lastY = -1;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        linePaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        linePaint.setStrokeWidth(8f);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        pattern.clear();
        lastX = -1;
        lastY = -1;
        invalidate();
    }

    private float cellWidth() {
        // Cells split the view evenly; for example, a 300 px wide view gives 100 px cells.
        return getWidth() / 3f;
    }

    private float cellHeight() {
        return getHeight() / 3f;
    }

    /**
     * The column is dot % 3 and the row is dot / 3: dot 5 is row 1, column 2, so with 100 px cells
     * its centre is (250, 150).
     */
    private float centerX(int dot) {
        return cellWidth() * (dot % 3) + cellWidth() / 2f;
    }

    private float centerY(int dot) {
        return cellHeight() * (dot / 3) + cellHeight() / 2f;
    }

    private int dotAt(float x, float y) {
        // The hit radius is a third of the smaller cell side, so with 100 px cells a touch within
        // about 33 px of a centre counts. Neighbouring centres are a full cell apart, so at most
        // one dot can match.
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int dot = 0; dot < 9; dot++) {
            float dx = x - centerX(dot);
            float dy = y - centerY(dot);
            if (dx * dx + dy * dy <= radius * radius) {
                return dot;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                // fall through: the first touch may already be on a dot
            case MotionEvent.ACTION_MOVE:
                // Historical points are replayed first, so a fast swipe that crosses a dot between
                // two reported events still takes it.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    take(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                take(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                take(event.getX(), event.getY());
                lastX = -1;
                lastY = -1;
                invalidate();
                // A stroke that touched no dot is not reported.
                if (listener != null && !pattern.isEmpty()) {
                    // The listener gets a copy, so a later clearPattern does not empty the list it
                    // received.
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void take(float x, float y) {
        int dot = dotAt(x, y);
        // Passing over a dot that is already taken adds nothing.
        if (dot >= 0 && !pattern.contains(dot)) {
            pattern.add(dot);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn dots are smaller than their hit area: an eighth of the smaller cell side, against
        // a third for hits.
        float radius = Math.min(cellWidth(), cellHeight()) / 8f;
        for (int dot = 0; dot < 9; dot++) {
            // Taken dots are painted in the line colour, untaken ones in gray.
            dotPaint.setColor(pattern.contains(dot) ? linePaint.getColor() : Color.GRAY);
            canvas.drawCircle(centerX(dot), centerY(dot), radius, dotPaint);
        }
        for (int i = 1; i < pattern.size(); i++) {
            canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
                    centerX(pattern.get(i)), centerY(pattern.get(i)), linePaint);
        }
        // The segment from the last dot to the finger shows only mid-stroke, because ACTION_UP and
        // clearPattern set lastX back to -1.
        if (!pattern.isEmpty() && lastX >= 0) {
            int last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), lastX, lastY, linePaint);
        }
    }
}
