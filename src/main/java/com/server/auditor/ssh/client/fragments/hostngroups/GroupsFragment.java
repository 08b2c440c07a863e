/*
 * Shows one level of the saved group tree at a time: the groups directly under the open group,
 * then its hosts, each block under a header row, with a breadcrumb row above the list. Every
 * change of the open group goes through setCurrentGroup, which stores the id and starts reload.
 * reload builds the rows on a shared background thread and posts them to the main thread, where
 * applyGroupList drops any result whose group is no longer the open one. Rows can be opened,
 * connected, edited, deleted or moved from a long-press menu, from an action mode over selected
 * rows, or by dragging the selection onto a group row or a breadcrumb header. Deletes and moves
 * change the database and then ask the app to refresh its data.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.editor.GroupEditorFragment;
import com.server.auditor.ssh.client.editor.HostEditorFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.touch.GroupTouchTarget;
import com.server.auditor.ssh.client.fragments.containers.FabFragment;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.history.HostDetailsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.utils.SortType;
import com.server.auditor.ssh.client.utils.groups.GroupManagerAsyncWrapperKt;
import com.server.auditor.ssh.client.utils.groups.HostManager;
import com.server.auditor.ssh.client.utils.groups.HostManagerAsyncWrapperKt;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The hosts section of the main screen: the groups and hosts of the open group, a breadcrumb row
 * of its ancestors, pull to refresh, and multi-select (delete, move to a group) in an action mode.
 */
public class GroupsFragment extends FabFragment implements ItemActions, SelectionListeners.SelectionListener {

    /**
     * Called on the main thread once a reload's rows have been posted; the pull-to-refresh passes
     * one so its spinner can stop.
     */
    public interface FinishListener {
        void onFinished();
    }

    public interface ActionListener {
        void onAction();
    }

    /** Moves the selected hosts and groups into the group a picker returns. */
    public interface GroupMoveHandler extends com.server.auditor.ssh.client.fragments.hostngroups.GroupMoveHandler {
        /**
         * Moves the current selection into the given group; null stands for the root.
         */
        void moveGroup(GroupDBModel group);

        /**
         * Receives a failed move so it can be shown to the user.
         */
        void onMoveError(Throwable error);

        /**
         * Called after a move went through, with the picker that was open for it, or null when the
         * move came from a drag.
         */
        void onMoveSucceeded(SelectGroupFragment fragment);
    }

    /**
     * How the list is used: as the plain hosts screen or as a chooser beside an SFTP panel.
     */
    public enum ViewMode {
        Common,
        SFTP
    }

    /** The form a host chooser works for. */
    public enum Type {
        PortForwarding
    }

    /**
     * Bundle key of the open group, used both in the creation arguments and in the saved state;
     * absent means the root.
     */
    private static final String KEY_GROUP_ID = "open_group_id";
    /**
     * Static, so every instance shares one worker thread. Loads run one at a time in the order
     * they were submitted, and a later load never finishes before an earlier one.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    /**
     * Rows backing the adapter: header, group and host containers. The list object stays the same;
     * applyGroupList clears and refills it in place, because the adapter was built around it.
     */
    protected List<ItemType> items = new ArrayList<>();
    /**
     * Local database id of the open group; null is the root.
     */
    protected Long groupId;
    protected GroupDBAdapter groupDbAdapter;
    protected HostsDBAdapter hostsDbAdapter;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HostsGroupsAdapter adapter;
    private RecyclerView recyclerView;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private GroupPathView groupPathView;
    /**
     * Non-null exactly while rows are being selected; much of the tap handling branches on it.
     */
    private ActionMode actionMode;
    private HostConnectionHandler hostConnectionHandler;
    private HostConnectionHandler.ConnectionCallback connectionCallback;
    /**
     * Last group picker opened for a move, handed to the success callback so the picker can be
     * popped afterwards.
     */
    private SelectGroupFragment movePicker;
    /**
     * Long-press dialog of a host row, kept so the details button can dismiss it.
     */
    private AlertDialog itemDialog;
    /**
     * Starts disabled and is enabled only while a group other than the root is open, so back at
     * the root reaches the activity.
     */
    private final OnBackPressedCallback upCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // Whenever the breadcrumb reports that it moved up, the list goes back to the root,
            // not to the parent group.
            if (groupPathView.navigateUp()) {
                openGroup((GroupDBModel) null);
            }
        }
    };

    /**
     * Callbacks of the selection action mode, which offers delete and move for the selected rows.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.hosts_action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so the inflated menu
            // stays as is.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Read before the dialog opens, so the confirmation works on the rows selected at the
            // time of the tap.
            List<ItemType> selected = getSelectedContainers();
            if (item.getItemId() == R.id.delete) {
                // Both buttons get the same listener type; onDeleteConfirmed ignores every button
                // except the positive one.
                new AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.hosts_delete_confirm, selected.size()))
                        .setPositiveButton(R.string.hosts_delete, new DeleteConfirmListener(GroupsFragment.this, selected, mode))
                        .setNegativeButton(android.R.string.cancel, new DeleteConfirmListener(GroupsFragment.this, selected, mode))
                        .show();
                return true;
            } else if (item.getItemId() == R.id.hosts_move) {
                openMovePicker();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so that code run by clearSelection or the redraw sees selection mode
            // as over.
            actionMode = null;
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }

    /** The list's sort choice, as the SFTP panel offers its own. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hosts_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two sort entries map to a sort type; any other menu item gets null and goes to the
        // default handling.
        SortType sortType = item.getItemId() == R.id.hosts_sort_name ? SortType.ByName
                : item.getItemId() == R.id.hosts_sort_date ? SortType.ByDate : null;
        if (sortType == null) {
            return super.onOptionsItemSelected(item);
        }
        // Stored on GroupSorter, not in this fragment, and then used by every later reload.
        GroupSorter.setSortType(sortType);
        reload(null);
        return true;
    }

    /** The group open at start (null: the root). */
    public static GroupsFragment newInstance(Long groupId) {
        GroupsFragment fragment = new GroupsFragment();
        Bundle bundle = new Bundle();
        // The key is left out for the root, so on reading containsKey is false and groupId stays
        // null.
        if (groupId != null) {
            bundle.putLong(KEY_GROUP_ID, groupId);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Where a tap on a host is reported: its id when it starts connecting, null otherwise. */
    public void setConnectionCallback(HostConnectionHandler.ConnectionCallback connectionCallback) {
        // Forwarded by onConnectionResult; without a callback the results are dropped.
        this.connectionCallback = connectionCallback;
    }

    protected int getLayoutId() {
        return R.layout.hosts_list_fragment;
    }

    public int getTitleRes() {
        return R.string.section_hosts;
    }

    public Long getCurrentGroupId() {
        return groupId;
    }

    /** The group the list goes back to: null, the root. */
    public GroupDBModel getRootGroup() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        groupDbAdapter = App.getInstance().getGroupDBAdapter();
        hostsDbAdapter = App.getInstance().getHostDBAdapter();
        // A saved state wins over the creation arguments, so after recreation the list reopens the
        // group that was last open rather than the starting one.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_GROUP_ID)) {
            groupId = savedInstanceState.getLong(KEY_GROUP_ID);
        } else if (getArguments() != null && getArguments().containsKey(KEY_GROUP_ID)) {
            groupId = getArguments().getLong(KEY_GROUP_ID);
        }
        View view = inflater.inflate(getLayoutId(), container, false);
        recyclerView = view.findViewById(R.id.hosts_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets this fragment both as item handler and as selection listener; stable
        // ids let it keep rows matched across the full notifyDataSetChanged redraws.
        adapter = new HostsGroupsAdapter(items, this, this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.hosts_empty_view);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Both the list and the empty view start the refresh gesture, so a pull still works when
        // the group has no rows.
        swipeRefreshLayout.setSwipeableChildren(R.id.hosts_list_view, R.id.hosts_empty_view);
        // A pull asks for a full sync and re-reads the local data at once; the FinishCallback is
        // run after that re-read has been posted, not after the sync.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            App.getInstance().startFullSync();
            reload(new FinishCallback(this));
        });
        groupPathView = new GroupPathView(requireActivity(), view.findViewById(R.id.hosts_path_container),
                new FragmentClickListener(this));
        // The breadcrumb row takes drops too, so a dragged selection can be moved into an ancestor
        // or the root.
        view.findViewById(R.id.hosts_path_container).setOnDragListener(this::handlePathDrag);
        HostManager hostManager = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper());
        // The handler receives the connection result reporter, a host manager and an action that
        // reloads the list after a connection change.
        hostConnectionHandler = new HostConnectionHandler(requireContext(), this::onConnectionResult, hostManager,
                connection -> reload(null), hostsDbAdapter) {
            @Override
            public void openHost(long databaseId, Host host) {
                // The handler's own connect-or-disconnect step runs first; a terminal session is
                // started only when a host model came with the call.
                connectOrDisconnect(null, databaseId);
                if (host != null) {
                    TerminalConnectionManager.startTerminalSession(requireActivity(), host);
                }
            }
        };
        addFabButtons();
        return view;
    }

    /** The add menu: a new host or a new group, in the open group. */
    protected void addFabButtons() {
        // Some layouts have no FAB menu; then there is nothing to add.
        if (fabMenu == null) {
            return;
        }
        fabMenu.addMenuButton(fabButton(R.id.fab_new_group, R.string.hosts_new_group));
        fabMenu.addMenuButton(fabButton(R.id.fab_new_host, R.string.hosts_new_host));
        fabMenu.setVisibility(View.VISIBLE);
        // Shown without animation, as the view is only just being built.
        fabMenu.showMenuButton(false);
    }

    private FloatingActionButton fabButton(int id, int label) {
        // Each button reports its tap to onViewClick through a ViewClickListener; the id set here
        // is how onViewClick tells the two apart.
        FloatingActionButton button = new FloatingActionButton(requireContext());
        button.setId(id);
        button.setLabelText(getString(label));
        button.setImageResource(R.drawable.fab_add);
        button.setButtonSize(FloatingActionButton.SIZE_MINI);
        button.setOnClickListener(new ViewClickListener(this));
        return button;
    }

    /** A button of the add menu: a new group or a new host. */
    public void onViewClick(View view) {
        // Every id other than the new-group button opens the host editor. The editor gets an empty
        // bundle that openEditor fills with the open group.
        openEditor(view.getId() == R.id.fab_new_group ? new GroupEditorFragment() : new HostEditorFragment(), new Bundle());
    }

    /** An editor opens over the list; its save pops it and the list reads the group again. */
    private void openEditor(Fragment editor, Bundle arguments) {
        // The new item goes into the open group; at the root no group id is passed.
        if (groupId != null) {
            arguments.putLong("group_id", groupId);
        }
        editor.setArguments(arguments);
        // The FAB menu is closed and hidden because the editor replaces this fragment's container
        // and must not sit under the FAB.
        fabMenu.close(false);
        fabMenu.hideMenuButton(false);
        getParentFragmentManager().beginTransaction()
                .replace(getId(), editor)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), upCallback);
        // Saved data changed (an editor saved, a sync finished): the open group is read again,
        // since it may be renamed or deleted.
        App.getInstance().getDataChanged().observe(getViewLifecycleOwner(), time -> {
            // At the root there is no group to check, so the rows are simply read again.
            if (groupId != null) {
                GroupManagerAsyncWrapperKt.requestGroupByLocalId(groupDbAdapter, groupId, new ModelCallback(this));
            } else {
                reload(null);
            }
        });
        // Runs the first load only now, when the breadcrumb view and the adapter exist.
        setCurrentGroup(groupId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows show the open sessions of their host: coming back from a terminal they are bound again.
        if (adapter != null) {
            // Redraws every row without reloading from the database.
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null && getTitleRes() != 0) {
            getActivity().setTitle(getTitleRes());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same rule as newInstance: no key for the root.
        if (groupId != null) {
            outState.putLong(KEY_GROUP_ID, groupId);
        }
    }

    /** The hosts listed in the open group. */
    protected List<Host> getHosts() {
        List<Host> hosts = new ArrayList<>();
        // Reads the field groupId at call time. Each row is turned into a full Host model; rows
        // for which the adapter returns no model are left out.
        for (HostDBModel row : hostsDbAdapter.getItemsListByGroupId(groupId)) {
            Host host = hostsDbAdapter.getApplicationModel(row.getIdInDatabase());
            if (host != null) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    /** The groups listed in the open group, from the groups directly under it. */
    protected List<GroupDBModel> filterGroups(List<GroupDBModel> rawGroups, Long groupID) {
        List<GroupDBModel> groups = new ArrayList<>();
        for (GroupDBModel group : rawGroups) {
            // At the root the groups with no parent are kept; otherwise those whose parent id
            // equals groupID.
            if (groupID == null ? group.getParentGroupId() == null : groupID.equals(group.getParentGroupId())) {
                groups.add(group);
            }
        }
        return groups;
    }

    public void openGroup(GroupDBModel group) {
        // Opening a group ends any selection, since the selected rows belong to the group being
        // left.
        if (actionMode != null) {
            actionMode.finish();
        }
        setCurrentGroup(group != null ? group.getIdInDatabase() : null);
    }

    /** Opens a group by id; ids below 1 (the breadcrumb root) open the root. */
    public void openGroup(long id) {
        // Breadcrumb headers use ids below 1 for the root, so no database lookup is made for them.
        if (id < 1) {
            openGroup((GroupDBModel) null);
        } else {
            GroupManagerAsyncWrapperKt.requestGroupByLocalId(groupDbAdapter, id, new GroupModelCallback(this));
        }
    }

    private void setCurrentGroup(Long id) {
        // groupId must be set before reload, which captures it as the id being loaded.
        groupId = id;
        // Back is handled here only when a group is open, i.e. not at the root.
        upCallback.setEnabled(id != null);
        groupPathView.setCurrentGroup(id);
        reload(null);
    }

    /** Reads the open group's groups and hosts off the main thread and shows them on it. */
    private void reload(FinishListener finishListener) {
        // The id is captured now, so the rows stay labelled with the group they were read for even
        // if another group opens while the task waits.
        final Long loadingId = groupId;
        final String groupsHeader = getString(R.string.hosts_groups_header);
        final String hostsHeader = getString(R.string.hosts_hosts_header);
        // Header strings are resolved above, on the main thread, because the fragment may be
        // detached by the time the task runs.
        loader.execute(() -> {
            List<ItemType> list = new ArrayList<>();
            // For a group id the adapter returns null for, the rows are labelled as the root, and
            // applyGroupList then drops them unless the root is open.
            GroupDBModel group = loadingId != null ? groupDbAdapter.getItemByLocalId(loadingId) : null;
            // Children of loadingId are fetched and then filtered again by parent id before use.
            List<GroupDBModel> groups = filterGroups(groupDbAdapter.getItemsListByGroupId(loadingId), loadingId);
            for (GroupDBModel child : groups) {
                // Each child's count covers hosts at every depth below it. Example: child A has 2
                // hosts and a subgroup B with 3, so A shows 5.
                child.setCountAllNestedHosts(countNestedHosts(child.getIdInDatabase()));
            }
            GroupSorter.sortGroups(groups);
            // Sorting uses the sort type stored by onOptionsItemSelected.
            List<Host> hosts = getHosts();
            GroupSorter.sortHosts(hosts);
            // A header is added only for a non-empty block, so an empty group gives an empty list
            // and shows the empty view.
            if (!groups.isEmpty()) {
                list.add(new HeaderContainer(groupsHeader));
                for (GroupDBModel child : groups) {
                    list.add(new GroupContainer(child));
                }
            }
            if (!hosts.isEmpty()) {
                list.add(new HeaderContainer(hostsHeader));
                for (Host host : hosts) {
                    list.add(new HostContainer(host));
                }
            }
            // The rows are shown on the main thread; the finish listener is posted after them, so
            // it runs once they have been handed over.
            mainHandler.post(new GroupListRunnable(this, group, list));
            if (finishListener != null) {
                mainHandler.post(finishListener::onFinished);
            }
        });
    }

    /**
     * Depth-first sum: the hosts counted directly in this group by getItemsCountWhichNotDeleted
     * plus the same sum for each child group.
     */
    private int countNestedHosts(long id) {
        int count = hostsDbAdapter.getItemsCountWhichNotDeleted(id);
        for (GroupDBModel child : groupDbAdapter.getItemsListByGroupId(id)) {
            count += countNestedHosts(child.getIdInDatabase());
        }
        return count;
    }

    /** Shows a loaded list, unless another group was opened meanwhile. */
    public void applyGroupList(GroupDBModel group, List list) {
        // A null group means the rows were built for the root.
        Long loadedId = group != null ? group.getIdInDatabase() : null;
        // Drops a stale result: root rows when a group is open, or rows of a group that is no
        // longer the open one. A missing adapter means the view was never built.
        if (adapter == null || (loadedId == null ? groupId != null : !loadedId.equals(groupId))) {
            return;
        }
        // Filled in place, as the adapter holds this same list.
        items.clear();
        items.addAll((List<ItemType>) list);
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        // Shows the empty view when the group has no groups and no hosts.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (items.isEmpty()) {
            onListCleared();
        }
    }

    /**
     * An empty list leaves nothing to select, so any open action mode ends.
     */
    protected void onListCleared() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /** The pull-to-refresh spinner stops when the reload it started has been shown. */
    public static void handleFinished(GroupsFragment fragment) {
        // The refresh layout may be null when the view was never built.
        if (fragment.swipeRefreshLayout != null) {
            fragment.swipeRefreshLayout.setRefreshing(false);
        }
    }

    public static void onGroupLoaded(GroupsFragment fragment, GroupDBModel group) {
        fragment.openGroup(group);
    }

    /** The open group read again after a change: a deleted group gives way to the root. */
    public static void handleModelChanged(GroupsFragment fragment, GroupDBModel group) {
        // A missing group or one marked deleted can no longer be shown, so the list falls back to
        // the root; otherwise the same id is set again, which also reloads its rows.
        if (group == null || group.getStatus() == com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract.STATUS_DELETED) {
            fragment.openGroup((GroupDBModel) null);
        } else {
            fragment.setCurrentGroup(group.getIdInDatabase());
        }
    }

    /** A breadcrumb header was tapped: its group opens. */
    public void handleClick(View view) {
        Object tag = view.getTag();
        // Taps on views whose tag is not an ItemTag are ignored.
        if (tag instanceof com.server.auditor.ssh.client.models.tags.ItemTag) {
            openGroup(((com.server.auditor.ssh.client.models.tags.ItemTag) tag).id);
        }
    }

    public void handleError(Throwable error) {
        if (getContext() != null) {
            // Nothing is shown once the fragment is detached. A null message shows as the text
            // "null".
            Toast.makeText(getContext(), String.valueOf(error.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports a host id when a connection starts and null otherwise.
     */
    private void onConnectionResult(Long hostId) {
        if (connectionCallback != null) {
            connectionCallback.onResult(hostId);
        }
    }

    @Override
    public void onItemClick(int position, HostItemHolder holder) {
        // While rows are being selected, a tap toggles the row instead of opening it.
        if (actionMode != null) {
            onItemCheckClick(position, holder);
            return;
        }
        ItemType item = items.get(position);
        if (item instanceof GroupContainer) {
            openGroup(((GroupContainer) item).getGroup());
        } else if (item instanceof HostContainer) {
            // Hosts are passed by id; the handler decides whether to connect and calls openHost
            // for it.
            hostConnectionHandler.onItemClick(((HostContainer) item).getHost().getId());
        }
    }

    @Override
    public void onItemCheckClick(int position, HostItemHolder holder) {
        // Headers cannot be selected, and a negative position means the row has left the adapter.
        if (position < 0 || items.get(position) instanceof HeaderContainer) {
            return;
        }
        // The first selected row starts the action mode.
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
        }
        // The row flips its check mark over 300 ms to match its new state.
        adapter.toggleSelection(position);
        holder.onFlip(adapter.isItemSelected(position), 300);
        // Unchecking the last row ends the action mode through onSelectionCleared.
        if (adapter.getSelectedItemCount() == 0) {
            onSelectionCleared();
        } else {
            onItemSelected(position);
        }
    }

    @Override
    public boolean onItemLongClick(int position, HostItemHolder holder) {
        // A long press starts selection only when none is going on; in both cases the press is
        // consumed.
        if (actionMode == null) {
            onItemCheckClick(position, holder);
        }
        return true;
    }

    /**
     * A long press on a row opens its menu: open (a group) or connect (a host), move, delete, edit;
     * unshare for a shared group the user may unshare.
     * While rows are being selected it adds the row to the selection instead.
     */
    public boolean onItemPress(int position, Point point, HostItemHolder holder) {
        if (position < 0 || position >= items.size() || items.get(position) instanceof HeaderContainer) {
            return false;
        }
        // A long press on a row that is already selected starts dragging the whole selection.
        if (actionMode != null && adapter.isItemSelected(position)) {
            startDrag(position);
            return true;
        }
        // A long press on an unselected row during selection adds it like a tap.
        if (actionMode != null) {
            onItemCheckClick(position, holder);
            return true;
        }
        ItemType item = items.get(position);
        DialogInterface.OnClickListener listener;
        String title;
        int openLabel;
        boolean unshare = false;
        if (item instanceof GroupContainer) {
            GroupDBModel group = ((GroupContainer) item).getGroup();
            title = group.getTitle();
            openLabel = R.string.hosts_open;
            listener = new GroupDialogListener(this, group);
            // As in the group editor: only the team owner changes the sharing of a top-level group.
            unshare = group.isShared() && group.getParentGroupId() == null
                    && SessionStorage.getInstance().isTeamOwner();
        } else {
            Host host = ((HostContainer) item).getHost();
            title = host.getHeaderText();
            openLabel = R.string.connect;
            listener = (dialog, which) -> onItemMenuClick(position, holder, which);
        }
        // The item order fixes the index passed as which: 0 open or connect, 1 move, 2 delete, 3
        // edit, 4 unshare.
        List<CharSequence> labels = new ArrayList<>(Arrays.asList(getString(openLabel), getString(R.string.hosts_move),
                getString(R.string.hosts_delete), getString(R.string.hosts_edit)));
        if (unshare) {
            labels.add(getString(R.string.hosts_unshare));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setItems(labels.toArray(new CharSequence[0]), listener);
        // Only host rows get a details button; its listener is null so the dialog's own
        // dismiss-on-click is replaced by the listener set below.
        if (item instanceof HostContainer) {
            builder.setNeutralButton(R.string.history_details, null);
        }
        // The button view exists only after show(), which is why the listener is attached
        // afterwards.
        itemDialog = builder.show();
        if (item instanceof HostContainer) {
            // The host travels on the button's tag and is read back in handleDetailsClick.
            View details = itemDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            details.setTag(((HostContainer) item).getHost());
            details.setOnClickListener(new ViewDetailsClickListener(this));
        }
        return true;
    }

    /** A host's details: its latest past connection opens over the list; "add to host" there opens the editor with it. */
    public void handleDetailsClick(View view) {
        if (itemDialog != null) {
            itemDialog.dismiss();
        }
        Host host = (Host) view.getTag();
        // History is looked up by host id; the first entry is the one that opens.
        List<UsedHost> history = App.getDatabase().getHistoryAdapter().getItemsByHostId(host.getId());
        if (history.isEmpty()) {
            Toast.makeText(requireContext(), R.string.history_no_connections, Toast.LENGTH_SHORT).show();
            return;
        }
        final UsedHost usedHost = history.get(0);
        // The details screen reports the add-to-host action through this receiver, which runs its
        // result on the main thread.
        ResultReceiver addToHost = new ResultReceiver(mainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Bundle arguments = new Bundle();
                arguments.putParcelable("connection_bundle", usedHost);
                // The details screen is popped first so the editor replaces the list and back
                // returns to it.
                getParentFragmentManager().popBackStack();
                openEditor(new HostEditorFragment(), arguments);
            }
        };
        // Same FAB handling as openEditor, as the details screen also replaces this fragment.
        fabMenu.close(false);
        fabMenu.hideMenuButton(false);
        getParentFragmentManager().beginTransaction()
                .replace(getId(), HostDetailsFragment.Companion.newInstance(usedHost, addToHost))
                .addToBackStack(null)
                .commit();
    }

    /** The menu of one group row. */
    public void onGroupDialogClick(GroupDBModel group, DialogInterface dialog, int which) {
        // Index 4 exists only when the dialog added the unshare item; the request reports back
        // through UnshareCallback.
        if (which == 4) {
            new GroupUnshareRequest(group, new UnshareCallback(this, group));
            return;
        }
        // The row is looked up by an equal GroupContainer. It gives -1 when the row is no longer
        // listed, and then the choice is ignored.
        int position = items.indexOf(new GroupContainer(group));
        if (position >= 0) {
            onItemMenuClick(position, null, which);
        }
    }

    private void onItemMenuClick(int position, HostItemHolder holder, int which) {
        ItemType item = items.get(position);
        // Index 0 acts like a tap: open the group or connect to the host.
        if (which == 0) {
            onItemClick(position, holder);
        } else if (which == 1) {
            // Move works on this row alone, so any earlier selection is cleared before the row is
            // checked.
            adapter.clearSelection();
            onItemCheckClick(position, holder != null ? holder : (flipped, duration) -> adapter.notifyItemChanged(position));
            openMovePicker();
        } else if (which == 2) {
            // Delete of a single row with no action mode; the confirm count is fixed at 1.
            List<ItemType> selected = new ArrayList<>();
            selected.add(item);
            DeleteConfirmListener confirm = new DeleteConfirmListener(this, selected, null);
            new AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.hosts_delete_confirm, 1))
                    .setPositiveButton(R.string.hosts_delete, confirm)
                    .setNegativeButton(android.R.string.cancel, confirm)
                    .show();
        } else if (which == 3) {
            editItem(item);
        }
    }

    /** The editor of a listed host or group opens over the list with the item in it. */
    private void editItem(ItemType item) {
        // Hosts go to the editor as parcelable models; groups go by local id.
        Bundle arguments = new Bundle();
        if (item instanceof HostContainer) {
            arguments.putParcelable("connection_bundle", ((HostContainer) item).getHost());
            openEditor(new HostEditorFragment(), arguments);
        } else {
            arguments.putLong("edit_group_model_id", ((GroupContainer) item).getGroup().getIdInDatabase());
            openEditor(new GroupEditorFragment(), arguments);
        }
    }

    @Override
    public boolean onItemContextMenu(int position, Point point, HostItemHolder holder) {
        return onItemPress(position, point, holder);
    }

    @Override
    public void onItemSelected(int position) {
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedItemCount()));
        }
    }

    @Override
    public void onSelectionCleared() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Positions at or past the end of the rows are skipped.
     */
    private List<ItemType> getSelectedContainers() {
        List<ItemType> selected = new ArrayList<>();
        for (Integer position : adapter.getSelectedItems()) {
            if (position < items.size()) {
                selected.add(items.get(position));
            }
        }
        return selected;
    }

    /** The confirm dialog of a delete: yes marks the hosts and the groups (with all they hold) deleted. */
    public void onDeleteConfirmed(List selectedItems, ActionMode mode, DialogInterface dialog, int which) {
        // Cancel and dismiss end here without change.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // Host ids are taken from the host rows and from every host under a deleted group at any
        // depth, so deleting a group also deletes all it holds.
        List<Long> hostIds = new ArrayList<>();
        List<Long> groupIds = new ArrayList<>();
        for (Object item : selectedItems) {
            if (item instanceof HostContainer) {
                hostIds.add(((HostContainer) item).getHost().getId());
            } else if (item instanceof GroupContainer) {
                collectSubtree(((GroupContainer) item).getGroup().getIdInDatabase(), groupIds, hostIds);
            }
        }
        // Unboxed into a long array for deleteHosts.
        long[] ids = new long[hostIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hostIds.get(i);
        }
        // Hosts are deleted before the groups are marked, and both before the data refresh.
        hostConnectionHandler.deleteHosts(ids);
        for (Long id : groupIds) {
            groupDbAdapter.markDeletedByLocalId(id);
        }
        // The mode is null for the single-row delete from the long-press menu.
        if (mode != null) {
            mode.finish();
        }
        App.getInstance().refreshData();
    }

    /**
     * Adds this group and all groups below it to groupIds, and their hosts to hostIds, depth
     * first.
     */
    private void collectSubtree(long groupId, List<Long> groupIds, List<Long> hostIds) {
        groupIds.add(groupId);
        for (HostDBModel host : hostsDbAdapter.getItemsListByGroupId(groupId)) {
            hostIds.add(host.getIdInDatabase());
        }
        for (GroupDBModel child : groupDbAdapter.getItemsListByGroupId(groupId)) {
            collectSubtree(child.getIdInDatabase(), groupIds, hostIds);
        }
    }

    /** Move: a group picker opens over the list; the group picked there receives the selection. */
    private void openMovePicker() {
        // Shared groups are not hidden in this picker.
        boolean hideShared = false;
        Long current = null;
        // When several groups are selected, the last one in row order is handed to the picker as
        // current.
        for (ItemType item : getSelectedContainers()) {
            if (item instanceof GroupContainer) {
                current = ((GroupContainer) item).getGroup().getIdInDatabase();
            }
        }
        // The picker also gets the open group.
        movePicker = SelectGroupFragment.newInstanceWithCurrent(current, groupId, hideShared);
        // The picked group is handled on the main thread through moveHandler.
        movePicker.setGroupSelectListener(group -> mainHandler.post(new GroupRunnable(moveHandler, group)));
        getParentFragmentManager().beginTransaction()
                .replace(getId(), movePicker)
                .addToBackStack(null)
                .commit();
    }

    /** A long press on a selected row drags the selection; the group rows in view take the drop. */
    private void startDrag(int position) {
        // Only rows attached to the RecyclerView at this moment get a drop listener, each with its
        // adapter position and with shared groups not hidden.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            child.setOnDragListener(new DragListener(this, recyclerView.getChildAdapterPosition(child), false, items));
        }
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        // The selected rows go as the local state of the drag, with no clip data.
        row.startDragAndDrop(null, new View.DragShadowBuilder(row), getSelectedContainers(), 0);
    }

    /** A group row (not itself dragged) grows while the selection is over it and receives it when dropped. */
    public boolean handleDrag(int position, boolean sharedHidden, List items, View view, DragEvent event) {
        // A position outside the rows counts as no item and the drop is refused.
        Object item = position >= 0 && position < items.size() ? items.get(position) : null;
        if (!(item instanceof GroupContainer) || adapter.isItemSelected(position)
                || (sharedHidden && ((GroupContainer) item).getGroup().isShared())) {
            return false;
        }
        // Rows that accept a drop are group rows, whose holder takes the scale changes.
        GroupTouchTarget target = (GroupTouchTarget) recyclerView.getChildViewHolder(view);
        // The row shrinks to half size while the drag is over it and returns to full size when it
        // leaves or the drag ends.
        if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
            target.onScaleChanged(0.5f);
        } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            target.onScaleChanged(1f);
        } else if (event.getAction() == DragEvent.ACTION_DROP) {
            moveSelection(((GroupContainer) item).getGroup());
        }
        return true;
    }

    /** Dropped on a breadcrumb header, the selection goes into that group (the first header: the root). */
    private boolean handlePathDrag(View view, DragEvent event) {
        // The drop position is turned into screen x by adding the view's left edge; y stays
        // relative to the view.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = location[0] + event.getX();
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            groupPathView.highlightAt(x, event.getY());
        } else if (event.getAction() == DragEvent.ACTION_DROP) {
            long id = groupPathView.getItemIdAt(x, event.getY());
            groupPathView.clearHighlight();
            // Id 0 means no header is under the drop, so the drop is refused.
            if (id == 0) {
                return false;
            }
            // Id -1 is the root header and moves to the root; any other id is read from the
            // database.
            moveSelection(id == -1 ? null : groupDbAdapter.getItemByLocalId(id));
        } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
            groupPathView.clearHighlight();
        }
        return true;
    }

    /**
     * Bridges picker and move callbacks back to this fragment.
     */
    private final GroupMoveHandler moveHandler = new GroupMoveHandler() {
        @Override
        public void moveGroup(GroupDBModel group) {
            moveSelection(group);
        }

        @Override
        public void moveGroup(GroupDBModel group, Long[] selectedIds, Long[] ids) {
            // Called with the conflicting ids when hosts cannot move; only their count is shown.
            onChainConflict(ids);
        }

        @Override
        public void onMoveError(Throwable error) {
            handleError(error);
        }

        @Override
        public void onMoveSucceeded(SelectGroupFragment fragment) {
            onMoved(fragment);
        }
    };

    /**
     * Groups are moved here synchronously, while hosts go through the async host move; target null
     * is the root.
     */
    private void moveSelection(GroupDBModel group) {
        List<Long> hostIds = new ArrayList<>();
        Long targetId = group != null ? group.getIdInDatabase() : null;
        for (ItemType item : getSelectedContainers()) {
            if (item instanceof HostContainer) {
                hostIds.add(((HostContainer) item).getHost().getId());
            } else if (item instanceof GroupContainer) {
                GroupDBModel moved = ((GroupContainer) item).getGroup();
                // A group dropped on itself is left where it is.
                if (targetId != null && targetId == moved.getIdInDatabase()) {
                    continue;
                }
                List<Long> subtree = new ArrayList<>();
                collectSubtree(moved.getIdInDatabase(), subtree, new ArrayList<>());
                // A group does not go into itself or one of its own subgroups.
                if (targetId != null && subtree.contains(targetId)) {
                    continue;
                }
                // Marked updated so the change is stored as a modified group.
                moved.setParentGroupId(targetId);
                moved.setStatus(com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract.STATUS_UPDATED);
                groupDbAdapter.putItem(moved);
            }
        }
        // The hosts are sent even when only groups were selected, so the same callbacks end the
        // move.
        Long[] ids = hostIds.toArray(new Long[0]);
        HostManager hostManager = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper());
        // Success, chain conflict and error each go to a separate callback; the picker is passed
        // so success can pop it.
        HostManagerAsyncWrapperKt.moveToGroupAsync(hostManager, hostsDbAdapter,
                App.getInstance().getChainHostsDBAdapter(), App.getInstance().getTagDBAdapter(),
                App.getInstance().getTagHostDBAdapter(), ids, group,
                new SuccessCallback(moveHandler, movePicker), new GroupMoveCallback(moveHandler, group, ids),
                new GroupsFragmentErrorCallback(this));
    }

    /** Some chained hosts may not go with the moved hosts into a shared group: nothing was moved. */
    private void onChainConflict(Long[] ids) {
        // The message takes the number of conflicting hosts.
        new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.hosts_move_chain_conflict, ids.length))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void onMoved(SelectGroupFragment fragment) {
        // The picker is popped only while it is still added; drags pass no picker.
        if (fragment != null && fragment.isAdded()) {
            getParentFragmentManager().popBackStack();
        }
        // A finished move ends the selection.
        if (actionMode != null) {
            actionMode.finish();
        }
        // The refresh lets observers such as the data-changed listener read the open group again.
        App.getInstance().refreshData();
    }
}
