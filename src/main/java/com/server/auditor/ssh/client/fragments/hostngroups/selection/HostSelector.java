package com.server.auditor.ssh.client.fragments.hostngroups.selection;

import android.graphics.Point;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupsFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.HostContainer;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;
import com.server.auditor.ssh.client.fragments.hostngroups.ItemType;
import com.server.auditor.ssh.client.models.Host;

/**
 * The hosts list as a chooser: groups open as in the list, a tapped host is handed to the listener
 * and the chooser closes. Nothing is selected or connected here.
 */
public class HostSelector extends GroupsFragment {

    /** A picker offers no new hosts or groups. */
    @Override
    protected void addFabButtons() {
    }

    public interface HostSelectionListener {
        void onHostSelected(Host host);
    }

    private HostSelectionListener selectionListener;

    public void setHostSelectionListener(HostSelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public int getTitleRes() {
        return R.string.hosts_select_host;
    }

    @Override
    public void onItemClick(int position, HostItemHolder holder) {
        ItemType item = items.get(position);
        if (item instanceof GroupContainer) {
            openGroup(((GroupContainer) item).getGroup());
        } else if (item instanceof HostContainer) {
            if (selectionListener != null) {
                selectionListener.onHostSelected(((HostContainer) item).getHost());
            }
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onItemCheckClick(int position, HostItemHolder holder) {
    }

    @Override
    public boolean onItemPress(int position, Point point, HostItemHolder holder) {
        return false;
    }

    @Override
    public boolean onItemLongClick(int position, HostItemHolder holder) {
        return false;
    }
}
