package com.server.auditor.ssh.client.helpers

import android.view.View
import android.widget.TextView
import com.server.auditor.ssh.client.R

/** Shows a list's empty view (with its hint) while the list has nothing to show. */
class EmptyViewHelper {

    private var emptyView: View? = null
    private var hintRes: Int = 0
    private var defaultHint: CharSequence? = null

    fun setEmptyView(view: View) {
        emptyView = view
        defaultHint = view.findViewById<TextView>(R.id.empty_view_hint)?.text
        applyHint()
    }

    fun setHint(hintRes: Int) {
        this.hintRes = hintRes
        applyHint()
    }

    /** A search query, when given, replaces the hint with what was searched for. */
    fun updateEmptyView(isEmpty: Boolean, searchQuery: String?) {
        val view = emptyView ?: return
        view.visibility = if (isEmpty) View.VISIBLE else View.GONE
        val hint = view.findViewById<TextView>(R.id.empty_view_hint) ?: return
        if (!searchQuery.isNullOrEmpty()) {
            hint.text = searchQuery
        } else {
            applyHint()
        }
    }

    private fun applyHint() {
        val hint = emptyView?.findViewById<TextView>(R.id.empty_view_hint) ?: return
        if (hintRes != 0) {
            hint.setText(hintRes)
        } else {
            hint.text = defaultHint
        }
    }
}
