/*
 * Displays the same mix of hosts, groups and headers as HostsGroupsAdapter, but without forwarding
 * selection events or offering view-mode and selectable setters. Each item's getValue picks the
 * view type, onCreateViewHolder maps it to a holder, and onBindViewHolder binds it with the search
 * terms and the base adapter's selection state. Stable ids come from hashing prefixed database
 * ids.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.viewholders.BaseHostViewHolder;
import com.server.auditor.ssh.client.viewholders.GroupViewHolder;
import com.server.auditor.ssh.client.viewholders.HeaderViewHolder;
import com.server.auditor.ssh.client.viewholders.HostViewHolder;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class SimpleHostsGroupsAdapter
        extends BaseRecyclerAdapter<BaseHostViewHolder<?>> {

    private final List<ItemType> items;
    private final ItemActions itemActions;
    private GroupsFragment.ViewMode viewMode;

    private String[] searchTerms;

    public SimpleHostsGroupsAdapter(List<? extends ItemType> items,
                                    ItemActions itemActions) {
        // The caller's list is kept by reference, so changes the caller makes appear after the
        // next notify.
        this.items = (List<ItemType>) items;
        this.itemActions = itemActions;
        this.searchTerms = new String[0];
        // viewMode stays Common because nothing in this class changes it.
        this.viewMode = GroupsFragment.ViewMode.Common;
        enableSelection(true);
    }

    /**
     * View types are 0 for hosts and 1 for groups; headers use -1, which is checked literally in
     * onCreateViewHolder.
     */
    private static int groupViewType = 1;
    private static final int hostViewType = 0;
    private static String hostPrefix = "host";
    private static String groupPrefix = "group";
    /**
     * Stays false, so host holders are always created as not selectable.
     */
    private boolean selectable;

    @Override
    public int getItemViewType(int position) {
        ItemType item = items.get(position);
        // Must return 0, 1 or -1; any other value makes onCreateViewHolder throw
        // IllegalArgumentException.
        return item.getValue();
    }

    @Override
    public BaseHostViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both the item layout and the header layout are inflated on each call, and only one of
        // them ends up in the holder.
        final View itemView = inflater.inflate(R.layout.new_hosts_recycler_item, parent, false);
        final View headerView = inflater.inflate(R.layout.header, parent, false);
        final BaseHostViewHolder viewHolder;

        if (viewType == hostViewType) {
            viewHolder = new HostViewHolder(itemView, this.itemActions, viewMode, selectable);
        } else if (viewType == groupViewType) {
            viewHolder = new GroupViewHolder(itemView, this.itemActions);
        } else if (viewType == -1) {
            viewHolder = new HeaderViewHolder(headerView);
        } else {
            throw new IllegalArgumentException("Unsupported view type");
        }
        return viewHolder;
    }

    private long hostStableId(Host host) {
        // A host with id 7 maps to the hash of "host7", while group 7 maps to the hash of
        // "group7", keeping the two kinds apart.
        return (hostPrefix + host.getId()).hashCode();
    }

    private long groupStableId(GroupDBModel group) {
        return (groupPrefix + group.getIdInDatabase()).hashCode();
    }

    @Override
    public void onBindViewHolder(BaseHostViewHolder<?> holder, int position) {
        ItemType item = this.items.get(position);
        // Binding requires matching holder and item kinds; if they disagree, nothing is bound for
        // that position.
        if (holder instanceof HostViewHolder && item instanceof HostContainer) {
            ((HostViewHolder) holder).setSearchTerms(searchTerms);
            ((HostViewHolder) holder).bind((HostContainer) item, isItemSelected(position));
        } else if (holder instanceof GroupViewHolder && item instanceof GroupContainer) {
            ((GroupViewHolder) holder).setSearchTerms(searchTerms);
            ((GroupViewHolder) holder).bind((GroupContainer) item, isItemSelected(position));
        } else if (holder instanceof HeaderViewHolder && item instanceof HeaderContainer) {
            ((HeaderViewHolder) holder).bind(((HeaderContainer) item), isItemSelected(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        ItemType item = this.items.get(position);
        if (item instanceof GroupContainer) {
            return groupStableId(((GroupContainer) item).getGroup());
        } else if (item instanceof HostContainer) {
            return hostStableId(((HostContainer) item).getHost());
        } else if (item instanceof HeaderContainer) {
            // Header ids depend on the header object's own hashCode.
            return ((HeaderContainer) item).getHeader().hashCode();
        } else {
            // Thrown for any ItemType outside the three known containers.
            throw new NoWhenBranchMatchedException();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
