/*
 * Group picker built on GroupsFragment: it lists only groups, lets the user browse into them, and
 * reports the browsed group when the add menu item is chosen. Its settings come from the fragment
 * arguments set by the factory methods: the starting parent group, an optional current group left
 * out of the list, and whether shared groups are hidden. Press, long-click and list-cleared
 * handling are switched off, and the host list is always empty.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupFragment extends GroupsFragment {

    /** A picker offers no new hosts or groups. */
    @Override
    protected void addFabButtons() {
    }
    /**
     * Receives the picked group; while it is unset, choosing add reports nothing.
     */
    private GroupSelectListener selectListener;

    public static SelectGroupFragment newInstanceWithCurrent(Long current, Long parent,
                                                             boolean hideShared) {
        // Builds the base arguments first and then adds the current id to the same bundle, so both
        // factories use the same keys.
        SelectGroupFragment fragment = newInstance(parent, hideShared);
        Bundle bundle = fragment.getArguments();
        if (current != null) {
            bundle.putLong("current_group_id", current);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SelectGroupFragment newInstance(Long parent,
                                                  boolean hideShared) {
        Bundle bundle = new Bundle();
        if (parent != null) {
            bundle.putLong("parent_group_id", parent);
        }
        bundle.putBoolean("current_hide_shared", hideShared);
        SelectGroupFragment fragment = new SelectGroupFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Long getCurrentGroupId() {
        // Needs arguments to be present, as they are for fragments built by the factories. Without
        // the key, no current group is excluded.
        if (getArguments().containsKey("current_group_id")) {
            return getArguments().getLong("current_group_id");
        } else {
            return null;
        }
    }

    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    protected List<Host> getHosts() {
        return new ArrayList<>();
    }

    @Override
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> rawGroups, Long groupID) {
        boolean isSharedHidden = isSharedHidden();
        List<GroupDBModel> filteredGroups = new ArrayList<>();
        // The base class filters for the given group id first; this pass then drops the current
        // group and, if requested, shared groups. Example: with current id 5 and hiding on, groups
        // 4 (shared), 5 and 6 leave only 6.
        List<GroupDBModel> groupDBModels = super.filterGroups(rawGroups, groupID);
        for (GroupDBModel groupDBModel : groupDBModels) {
            if (getCurrentGroupId() != null && getCurrentGroupId().equals(groupDBModel.getIdInDatabase())) {
                continue;
            }

            if (isSharedHidden && groupDBModel.isShared()) {
                continue;
            }
            filteredGroups.add(groupDBModel);
        }

        return filteredGroups;
    }

    @Override
    public void onItemClick(int position, HostItemHolder holder) {
        ItemType container = items.get(position);
        // Only group rows respond, by opening that group to browse deeper; other row types do
        // nothing.
        if (container.getType() == HostsGroupsAdapter.Companion.getGroupViewType()) {
            openGroup(((GroupContainer) container).getGroup().getIdInDatabase());
        }
    }

    public void setGroupSelectListener(GroupSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public boolean onItemPress(int position, Point point, HostItemHolder holder) {
        return false;
    }

    @Override
    public boolean onItemLongClick(int position, HostItemHolder holder) {
        return false;
    }

    @Override
    protected void onListCleared() {
    }

    public Long getParentGroupId() {
        if (getArguments().containsKey("parent_group_id")) {
            return getArguments().getLong("parent_group_id");
        } else {
            return null;
        }
    }

    public boolean isSharedHidden() {
        if (getArguments().containsKey("current_hide_shared")) {
            return getArguments().getBoolean("current_hide_shared");
        } else {
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.groups_manager_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after super.onCreateView, so the parent id from the arguments replaces any groupId
        // the base set while creating the view.
        this.groupId = getParentGroupId();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            if (selectListener != null) {
                // null is checked first because groupId is a Long and comparing it with 0 unboxes
                // it. Both null and 0 report null to the listener.
                if (groupId != null && groupId != 0) {
                    selectListener.onGroupSelected(groupDbAdapter.getItemByLocalId(groupId));
                } else {
                    selectListener.onGroupSelected(null);
                }
            }
            // The add item counts as handled even with no listener; other items return false and
            // are left to other handlers.
            return true;
        }
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.select_group;
    }

    public interface GroupSelectListener {
        void onGroupSelected(GroupDBModel groupDBModel);
    }
}
