package com.server.auditor.ssh.client.helpers

import android.app.Activity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lays a list out as a grid whose column count follows the screen width (and so the keyboard or
 * orientation of the device): one column per 300dp, at least one.
 */
class KeyboardLayoutHelper {

    private var recyclerView: RecyclerView? = null

    fun attach(activity: Activity?, recyclerView: RecyclerView) {
        val context = activity ?: recyclerView.context
        val configuration = context.resources.configuration
        val columns = maxOf(1, configuration.screenWidthDp / COLUMN_WIDTH_DP)
        recyclerView.layoutManager = GridLayoutManager(context, columns)
        this.recyclerView = recyclerView
    }

    fun detach() {
        recyclerView = null
    }

    private companion object {
        const val COLUMN_WIDTH_DP = 300
    }
}
