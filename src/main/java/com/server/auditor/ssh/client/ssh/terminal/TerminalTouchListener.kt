package com.server.auditor.ssh.client.ssh.terminal

import android.view.MotionEvent
import android.view.View
import e.f.m.d

internal class TerminalTouchListener(private val gestureDetector: d) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.a(event)
    }

}
