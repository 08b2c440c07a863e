/*
 * Backs a RecyclerView list that mixes hosts, groups and headers. Each ItemType supplies its own
 * view type through getValue, onCreateViewHolder builds the matching holder, and onBindViewHolder
 * binds it with the current search terms and selection state. Stable ids come from hashing
 * prefixed database ids, which keeps hosts and groups apart. Selection events from the base
 * adapter go to the injected SelectionListener. View mode and the selectable flag only affect
 * holders created after they are set.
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

public final class HostsGroupsAdapter
        extends BaseRecyclerAdapter<BaseHostViewHolder<?>>
        implements SelectionListeners.AdapterSelection {

    /**
     * Exposes the view-type constants; Companion is the same instance under a second name.
     */
    public static final ViewTypes viewTypes = new ViewTypes();
    public static final ViewTypes Companion = viewTypes;

    private final List<ItemType> items;
    private final ItemActions itemActions;
    private GroupsFragment.ViewMode viewMode;
    private final SelectionListeners.SelectionListener selectionListener;

    private String[] searchTerms;

    public HostsGroupsAdapter(List<? extends ItemType> items,
                              ItemActions itemActions,
                              SelectionListeners.SelectionListener selectionListener) {
        this.items = (List<ItemType>) items;
        this.itemActions = itemActions;
        this.selectionListener = selectionListener;
        // Starts with no search terms and the Common view mode, and selection is enabled in the
        // base adapter from the start.
        this.searchTerms = new String[0];
        this.viewMode = GroupsFragment.ViewMode.Common;
        enableSelection(true);
    }

    public void setViewMode(GroupsFragment.ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * View type values are 0 for hosts and 1 for groups, while onCreateViewHolder treats -1 as a
     * header.
     */
    private static int groupViewType = 1;
    private static final int hostViewType = 0;
    private static String hostPrefix = "host";
    private static String groupPrefix = "group";
    private boolean selectable;
    private long selectedGroupId;

    public static final class ViewTypes {
        private ViewTypes() {
        }

        public final int getGroupViewType() {
            return HostsGroupsAdapter.groupViewType;
        }

        public final int getHostViewType() {
            return HostsGroupsAdapter.hostViewType;
        }
    }

    @Override
    public BaseHostViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both layouts are inflated for every view type, though each holder uses only one of them.
        final View itemView = inflater.inflate(R.layout.new_hosts_recycler_item, parent, false);
        final View headerView = inflater.inflate(R.layout.header, parent, false);
        final BaseHostViewHolder viewHolder;

        if (viewType == hostViewType) {
            // viewMode and selectable are read only here, so changing them later affects only
            // newly created host holders.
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

    /**
     * Hashes a string such as "host42", which differs from "group42" for a group with the same
     * database id, so the two kinds get separate ids.
     */
    private long hostStableId(Host host) {
        return (hostPrefix + host.getId()).hashCode();
    }

    private long groupStableId(GroupDBModel group) {
        return (groupPrefix + group.getIdInDatabase()).hashCode();
    }

    @Override
    public void onBindViewHolder(BaseHostViewHolder<?> holder, int position) {
        ItemType item = items.get(position);
        // Binding happens only when holder and item kinds agree; on a mismatch the holder is left
        // unbound for this position.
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

    public void setSearchTerms(String[] searchTerms) {
        this.searchTerms = searchTerms;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        ItemType item = items.get(position);
        if (item instanceof GroupContainer) {
            return groupStableId(((GroupContainer) item).getGroup());
        } else if (item instanceof HostContainer) {
            return hostStableId(((HostContainer) item).getHost());
        } else if (item instanceof HeaderContainer) {
            return ((HeaderContainer) item).getHeader().hashCode();
        }
        // Reached only for an ItemType that is none of the three container classes.
        throw new NoWhenBranchMatchedException();
    }

    @Override
    public int getItemViewType(int position) {
        ItemType item = items.get(position);
        // The item's own value is the view type, so it must be 0, 1 or -1, or onCreateViewHolder
        // throws.
        return item.getValue();
    }

    @Override
    public void onItemSelected(int position) {
        // Selection callbacks from the base adapter are passed straight to the listener given at
        // construction.
        selectionListener.onItemSelected(position);
    }

    @Override
    public void onSelectionCleared() {
        selectionListener.onSelectionCleared();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public long getSelectedGroupId() {
        return selectedGroupId;
    }
}
