/*
 * Supplies a ViewPager with one TerminalEvents fragment per open connection, taking the pages from
 * the list of connection ids. When multi-tab is off there is one page, and it always shows the
 * connectionId given to the constructor. instantiateItem and destroyItem keep fragmentsByPosition
 * in step with the pages that currently exist. getFragment reads that map, and getItemPosition
 * uses it to decide which pages to rebuild after addConnection or removeConnection calls
 * notifyDataSetChanged.
 */
package com.server.auditor.ssh.client.ssh.terminal

import android.text.TextUtils
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.valmenex.termius.libtermius.wrappers.SessionManager
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.models.connections.ConnectionType

class TerminalPagerAdapter constructor(fm: FragmentManager,
                                       private val connectionIds: MutableList<Int>,
                                       val connectionId: Int,
                                       private val listener: OnTabAddedListener
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Holds only pages that are currently instantiated. Positions the pager has destroyed are
     * absent, so getFragment returns null for them.
     */
    private val fragmentsByPosition: SparseArray<TerminalEvents>

    init {
        this.fragmentsByPosition = SparseArray()
    }

    /**
     * Reads the multi-tab setting on every call rather than caching it.
     */
    override fun getCount(): Int {
        return if (AppPreferences2.getInstance().isMultiTabEnabled()) {
            connectionIds.size
        } else {
            1
        }
    }

    /**
     * A fragment keeps its page only when its connection's index in connectionIds still equals the
     * position it was created at. For example, after the tab at 0 is removed, the fragment stored
     * at 1 finds its connection at 0, gets POSITION_NONE, and the pager recreates it.
     */
    override fun getItemPosition(`object`: Any): Int {
        return if (`object` is TerminalEvents) {
            val connection_id = `object`.getConnectionId()
            val currPosition = connectionIds.indexOf(connection_id)
            if (currPosition == fragmentsByPosition.keyAt(fragmentsByPosition.indexOfValue(`object`))) {
                PagerAdapter.POSITION_UNCHANGED
            } else {
                PagerAdapter.POSITION_NONE
            }

        } else {
            PagerAdapter.POSITION_NONE
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        var title = ""
        // A position past the list gets an empty title. This can happen when multi-tab is off and
        // the list is empty, since the count is still 1.
        if (position >= connectionIds.size) {
            return title
        }

        val connectionId = connectionIds[position]
        val model = SessionManager.getInstance().getActiveConnection(connectionId)
        // The title is the SFTP command for edit sessions, or the alias when one is set. Failing
        // that it is the host's title, and last of all the URI authority, or the local hint string
        // for local connections.
        if (model != null && model.id == connectionId.toLong()) {
            if (model.isSftpEdit) {
                title = model.sftpCommand
            } else if (TextUtils.isEmpty(model.alias) && model.hostId != null) {
                val hostDBModel = App.getInstance().getHostDBAdapter().getItemByLocalId(model.hostId!!)
                if (hostDBModel != null) {
                    title = hostDBModel.title ?: ""
                }
                val uri = model.uri
                if (TextUtils.isEmpty(title) && uri != null) {
                    title = if (model.type === ConnectionType.local)
                        TermiusApplication.getAppContext().getString(R.string.local_alias_hint)
                    else
                        uri.authority
                }
            } else if (!TextUtils.isEmpty(model.alias)) {
                title = model.alias
            } else {
                val uri = model.uri
                if (TextUtils.isEmpty(title) && uri != null) {
                    title = if (model.type === ConnectionType.local)
                        TermiusApplication.getAppContext().getString(R.string.local_alias_hint)
                    else
                        uri.authority
                }
            }
        }
        return title
    }

    /**
     * Records each fragment by position and tells the listener on every call, including when a
     * page is recreated after POSITION_NONE.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as TerminalEvents
        fragmentsByPosition.put(position, fragment)
        listener.onTabAdded(position)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        fragmentsByPosition.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getItem(position: Int): TerminalEvents {
        return if (AppPreferences2.getInstance().isMultiTabEnabled()) {
            // A position past the list reuses the last connection id, and an empty list gives a
            // TerminalEvents with no connection.
            if (connectionIds.size > position) {
                TerminalEvents.newInstance(connectionIds[position])
            } else {
                if (connectionIds.size > 0) {
                    //return last
                    TerminalEvents.newInstance(connectionIds[connectionIds.size - 1])
                } else {
                    TerminalEvents()
                }
            }
        } else {
            TerminalEvents.newInstance(connectionId)
        }
    }

    fun addConnection(connectionId: Int) {
        // Appends at the end, so existing positions keep their fragments.
        this.connectionIds.add(connectionIds.size, connectionId)
        notifyDataSetChanged()
    }

    fun getFragment(position: Int): TerminalEvents? {
        return fragmentsByPosition.get(position)
    }

    fun removeConnection(selectedConnection: Int) {
        // Takes a position in connectionIds, not a connection id. Later entries shift down by one,
        // and getItemPosition then rebuilds those pages.
        this.connectionIds.removeAt(selectedConnection)
        notifyDataSetChanged()
    }

    interface OnTabAddedListener {
        fun onTabAdded(position: Int)
    }
}
