/*
 * Keeps connectionItems, the list of wrapped connections it shares with the adapter, in step with
 * getConnections. refreshConnections clears and rebuilds that list on view creation, on every
 * resume, after a close-all and after a connection is selected. Subclasses change behaviour by
 * overriding the getters, createAdapter and the click hooks. A check click falls through to
 * onItemClick, and context and long clicks return false unless overridden. The fragment is its own
 * action mode callback: creating the mode switches the adapter into selection mode, and ending it
 * clears the selection and the helper's stored mode.
 */
package com.server.auditor.ssh.client.snippetrun;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of open connections for the snippet screens: the run screen (the connections a snippet
 * runs on) and the target picker (open terminals to choose), and for the main screen's open
 * sessions (ActiveConnectionsFragment). Its menu closes every connection; a
 * selection mode is there for the subclasses that choose rows.
 */
public abstract class BaseSnippetFragment extends Fragment
        implements ActionMode.Callback, ActiveConnectionsAdapter.ConnectionClickListener {

    /**
     * Created in onCreateView. The action mode callbacks use it directly, so a selection mode
     * should start only once the view exists.
     */
    protected ActiveConnectionsAdapter adapter;
    protected final ActionModeHelper actionModeHelper = new ActionModeHelper();
    /**
     * Handed to the adapter by reference, so rebuilding it here changes what the adapter shows.
     */
    protected final List<ActiveConnectionsAdapter.ConnectionItem> connectionItems = new ArrayList<>();
    protected RecyclerView recyclerView;

    /** The menu of the selection mode, or 0 for none. */
    public int getMenuResId() {
        return 0;
    }

    /** The title the screen shows, or 0 to leave the title alone. */
    public int getTitleResId() {
        return 0;
    }

    /** The connections listed: by default every open terminal. */
    protected List<ActiveConnection> getConnections() {
        return SessionManager.getInstance().getActiveTerminalConnection();
    }

    protected ActiveConnectionsAdapter createAdapter() {
        return new ActiveConnectionsAdapter(connectionItems, this);
    }

    protected void refreshConnections() {
        connectionItems.clear();
        for (ActiveConnection connection : getConnections()) {
            connectionItems.add(new ActiveConnectionsAdapter.ConnectionItem(connection));
        }
        // The adapter is null until onCreateView, so an earlier refresh only fills the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the close-all item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.snippet_connections_fragment, container, false);
        recyclerView = view.findViewById(R.id.connections_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        refreshConnections();
        return view;
    }

    /** The list is read again each time the screen shows. */
    @Override
    public void onResume() {
        super.onResume();
        refreshConnections();
        // A title of 0 is skipped, as is a fragment with no activity.
        if (getTitleResId() != 0 && getActivity() != null) {
            getActivity().setTitle(getTitleResId());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.active_connections_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close_all_connections) {
            // Each listed connection is closed by its id cast to int, and then the list is
            // rebuilt.
            for (ActiveConnection connection : getConnections()) {
                SessionManager.getInstance().disconnectTerminalSession((int) connection.getId());
            }
            refreshConnections();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnectionSelected(int id) {
        // The id is not used; the whole list is rebuilt.
        refreshConnections();
    }

    @Override
    public void onItemCheckClick(int position, HostItemHolder holder) {
        onItemClick(position, holder);
    }

    public boolean onItemContextClick(int position, Point clickPoint, HostItemHolder holder) {
        return false;
    }

    @Override
    public boolean onItemContextMenu(int position, Point point, HostItemHolder holder) {
        return onItemContextClick(position, point, holder);
    }

    @Override
    public boolean onItemLongClick(int position, HostItemHolder holder) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // A menu id of 0 means the mode has no menu. Selection mode is turned on either way, and
        // returning true lets the mode start.
        if (getMenuResId() != 0) {
            mode.getMenuInflater().inflate(getMenuResId(), menu);
        }
        adapter.setSelectionMode(true);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the mode that its menu was not changed after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No item is handled at this level; subclasses override this to act on their menu items.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The helper forgets the mode first, so isActionModeStarted reports false. Then selection
        // is switched off and cleared, and every row is redrawn.
        actionModeHelper.onActionModeFinished();
        adapter.setSelectionMode(false);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }
}
