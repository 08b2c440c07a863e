/*
 * Touch listener that copies the press-down position, in the view's own coordinates truncated to
 * int, into a Point it shares with its creator, and returns false so click and long-click handling
 * still run.
 */
package com.server.auditor.ssh.client.viewholders;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

final class TouchPointTracker implements View.OnTouchListener {

    final Point point;

    TouchPointTracker(Point point) {
        this.point = point;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // track down coordinates
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            point.set((int) (event.getX()), (int) (event.getY()));
        }
        // let click event be processed
        return false;
    }
}
