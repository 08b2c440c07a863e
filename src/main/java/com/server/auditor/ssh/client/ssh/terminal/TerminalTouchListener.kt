/*
 * Passes every touch on the view to the gesture detector and returns whether the detector consumed
 * the event.
 */
package com.server.auditor.ssh.client.ssh.terminal

import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat

internal class TerminalTouchListener(private val gestureDetector: GestureDetectorCompat) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

}
