/*
 * Installs a four-column grid layout manager on the given list and a layout listener that keeps
 * the grid centred by setting equal side padding. attach and detach work as a pair, because detach
 * removes only the listener saved by the most recent attach.
 */
package com.server.auditor.ssh.client.shortcuts

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lays the key grid out in rows of four keys of the given column width, centred in the grid;
 * divider rows (negative view types) take a whole row.
 */
class KeyboardLayoutHelper {
    private var recyclerView: RecyclerView? = null
    private var layoutListener: View.OnLayoutChangeListener? = null

    fun attach(activity: Activity?, recyclerView: RecyclerView, columnWidth: Int) {
        // A null activity falls back to the list's own context.
        val layoutManager = GridLayoutManager(activity ?: recyclerView.context, KEYS_PER_ROW)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Until an adapter is set, each position takes one span.
                val adapter = recyclerView.adapter ?: return 1
                return if (adapter.getItemViewType(position) < 0) KEYS_PER_ROW else 1
            }
        }
        recyclerView.layoutManager = layoutManager
        val listener = View.OnLayoutChangeListener { view, left, _, right, _, _, _, _, _ ->
            val side = maxOf(0, (right - left - KEYS_PER_ROW * columnWidth) / 2)
            // Padding that is already correct is left alone, so no extra layout request is made.
            if (view.paddingLeft != side || view.paddingRight != side) {
                view.setPadding(side, view.paddingTop, side, view.paddingBottom)
            }
        }
        recyclerView.addOnLayoutChangeListener(listener)
        // Saved so that detach can remove this same listener.
        this.recyclerView = recyclerView
        this.layoutListener = listener
    }

    fun detach() {
        // After no attach, or a second detach, both fields are null and this does nothing.
        layoutListener?.let { recyclerView?.removeOnLayoutChangeListener(it) }
        layoutListener = null
        recyclerView = null
    }

    private companion object {
        const val KEYS_PER_ROW = 4
    }
}
