/*
 * Lists the saved shortcuts that are not deleted, sorted ascending by their order field, and opens
 * the create screen from the floating button. The list is filled when the view is created. It is
 * filled again each time the activity-scoped ShortcutsViewModel's added value emits, which the
 * create dialog sets after saving. The empty view shows only while the list has no items. The
 * inner adapter reads the fragment's shortcuts list directly, so a reload clears and refills that
 * list before notifying the adapter.
 */
package com.server.auditor.ssh.client.shortcuts.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel
import com.server.auditor.ssh.client.fragments.containers.FabFragment

/**
 * The saved keyboard shortcuts, first in order on top; the floating button opens the create
 * dialog (full screen on phones, a dialog on tablets).
 */
class ShortcutsListFragment : FabFragment() {
    /**
     * Owned by the fragment and read in place by ShortcutsAdapter, which keeps no copy of its own.
     */
    private val shortcuts = ArrayList<ShortcutsTrainDBModel>()
    private val adapter = ShortcutsAdapter()
    private var emptyView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.shortcuts_list_fragment, container, false)
        val list = root.findViewById<RecyclerView>(R.id.shortcuts_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        emptyView = root.findViewById(R.id.shortcuts_empty)
        // With no floating button, nothing can open the create screen from here.
        fab?.let {
            it.setOnClickListener { openCreateDialog() }
            it.show(false)
        }
        // Taken from the activity so the create dialog shares this instance. The observer follows
        // the view lifecycle, so it stops when the view is destroyed. LiveData hands an
        // already-set value to a new observer, which triggers one more reload.
        ViewModelProvider(requireActivity()).get(ShortcutsViewModel::class.java).getShortcutAdded()
            .observe(viewLifecycleOwner) { reloadData() }
        reloadData()
        return root
    }

    private fun openCreateDialog() {
        // On tablets the dialog opens over the list. On phones it replaces the content frame on
        // the back stack, so Back returns to the list, and the button is hidden while the list is
        // gone.
        if (resources.getBoolean(R.bool.isTablet)) {
            CreateShortcutDialog().show(parentFragmentManager, CREATE_DIALOG_TAG)
        } else {
            fab?.hide(false)
            parentFragmentManager.beginTransaction()
                .replace(R.id.content_frame, CreateShortcutDialog(), CREATE_DIALOG_TAG)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun reloadData() {
        shortcuts.clear()
        // Example: orders 3, 1, 2 are shown as 1, 2, 3.
        shortcuts.addAll(App.getInstance().getShortcutsTrainDBAdapter().itemListWhichNotDeleted.sortedBy { it.order })
        adapter.notifyDataSetChanged()
        emptyView?.visibility = if (shortcuts.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class ShortcutsAdapter : RecyclerView.Adapter<ShortcutViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutViewHolder =
            ShortcutViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.shortcut_item, parent, false))

        override fun onBindViewHolder(holder: ShortcutViewHolder, position: Int) {
            // Each key's text is joined with " + ", so two keys A and B show as "A + B".
            holder.itemView.findViewById<TextView>(R.id.shortcut_keys).text = shortcuts[position].keys.joinToString(" + ")
        }

        override fun getItemCount(): Int = shortcuts.size
    }

    private companion object {
        const val CREATE_DIALOG_TAG = "create_shortcut"
    }
}
