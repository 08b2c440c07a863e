/*
 * Lists the saved snippets that are not marked deleted and reloads them on the app's data-changed
 * signal, on pull to refresh and after its own edits. A row's Run button stores that snippet in
 * runSnippet and then takes one of two paths. One is a host picker that can be visited several
 * times, with runHostIds collecting hosts until Run is pressed. The other embeds a connections
 * picker in the targets panel. Both paths end by opening the run screen through SnippetTargets.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.containers.FabFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.selection.HostSelector;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.snippetrun.SnippetTargetSelectFragment;
import com.server.auditor.ssh.client.utils.actions.callbacks.ActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The snippets section of the main screen: the saved snippets, a new one from the floating
 * button, editing on a tap, deleting on a long press, and pull to refresh. A snippet's Run button
 * runs it on saved hosts picked one after another, or typed into open connections picked from a
 * list.
 */
public class SnippetsListFragment extends FabFragment {

    /**
     * Rows in adapter order. The adapter reads this list directly, so every change must be
     * followed by a notify call, as reloadData does.
     */
    private final List<SnippetDBModel> snippets = new ArrayList<>();
    private final SnippetsAdapter adapter = new SnippetsAdapter();
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private View targetsLayout;
    /**
     * The snippet being set up for a run. It is set by handleViewHolderAction and read by both
     * pickers, and selectHost ignores hosts while it is null.
     */
    private SnippetItem runSnippet;
    /**
     * Hosts chosen for the current run, without repeats. It is cleared only when a new run starts,
     * so each return from the host picker adds to it.
     */
    private final ArrayList<Integer> runHostIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.snippets_list_fragment, container, false);
        RecyclerView list = root.findViewById(R.id.snippets_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        emptyView = root.findViewById(R.id.snippets_empty);
        targetsLayout = root.findViewById(R.id.snippet_targets_layout);
        swipeRefreshLayout = root.findViewById(R.id.snippets_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(SnippetsRefreshListener.INSTANCE);
        // The button comes from the parent class and may be null here. When present, it opens an
        // empty editor for a new snippet.
        if (fab != null) {
            fab.setOnClickListener(v -> showEditor(null));
            fab.show(false);
        }
        // Bound to the view's lifecycle, so reloads stop once the view is destroyed, even if the
        // fragment itself lives on.
        App.getInstance().getDataChanged().observe(getViewLifecycleOwner(), changedAt -> reloadData());
        // Fills the list right away instead of waiting for the first data-changed value.
        reloadData();
        return root;
    }

    /**
     * Pull to refresh: brings the account up to date with the server and has the saved data read
     * again.
     */
    static void requestSync() {
        // Both calls go to the app object. The list here is refilled only through reloadData, for
        // example by the data-changed observer.
        App.getInstance().startFullSync();
        App.getInstance().refreshData();
    }

    public void refreshList() {
        reloadData();
    }

    /** A row's Run button: where to run its snippet. */
    public void handleViewHolderAction(RecyclerView.ViewHolder viewHolder) {
        // The row's current adapter position picks the snippet, and the new SnippetItem copies its
        // local id, title and script.
        SnippetDBModel snippet = snippets.get(viewHolder.getAdapterPosition());
        runSnippet = new SnippetItem(snippet.getIdInDatabase(), snippet.getTitle(), snippet.getExpression());
        // Starting a new run drops any hosts left from an earlier one.
        runHostIds.clear();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.snippet_run_targets)
                .setItems(new CharSequence[]{getString(R.string.snippet_run_on_hosts),
                        getString(R.string.snippet_run_on_connections)}, (dialog, which) -> {
                    // Item 0 is the hosts choice and item 1 the connections choice, following the
                    // order of the array above.
                    if (which == 0) {
                        openHostSelector();
                    } else {
                        openTargetSelector();
                    }
                })
                .show();
    }

    private void openHostSelector() {
        HostSelector selector = new HostSelector();
        selector.setHostSelectionListener(new SnippetsHostListener(this));
        // Replaces this fragment in its own container and records the step on the back stack, so
        // Back returns to the list.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), selector)
                .addToBackStack(null)
                .commit();
    }

    /** A host picked to run on: more hosts can be added before the run starts. */
    public void selectHost(Host host) {
        // Does nothing when no host was picked or no run is being set up.
        if (host == null || runSnippet == null) {
            return;
        }
        // The id is narrowed to int for the list. Picking host 7 twice still leaves [7].
        if (!runHostIds.contains((int) host.getId())) {
            runHostIds.add((int) host.getId());
        }
        StringBuilder names = new StringBuilder();
        for (Integer id : runHostIds) {
            // All names are looked up again on every pick, and ids whose host is not found are
            // skipped. For example, ids 3 and 7 with headers web and db give "web, db".
            Host target = App.getInstance().getHostDBAdapter().getApplicationModel(id);
            if (target != null) {
                names.append(names.length() > 0 ? ", " : "").append(target.getHeaderText());
            }
        }
        // Run starts the run screen with a copy of the ids. The hosts button reopens the picker to
        // add another host. Cancel leaves runHostIds as it is.
        new AlertDialog.Builder(getActivity())
                .setTitle(displayTitle(runSnippet.getTitle(), runSnippet.getScript()))
                .setMessage(names)
                .setPositiveButton(R.string.snippet_run, (dialog, which) ->
                        SnippetTargets.runOnHosts(requireContext(), runSnippet, new ArrayList<>(runHostIds)))
                .setNeutralButton(R.string.snippet_run_on_hosts, (dialog, which) -> openHostSelector())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openTargetSelector() {
        final SnippetTargetSelectFragment selector = new SnippetTargetSelectFragment();
        selector.setSnippetItem(runSnippet);
        // The picker gets the targets panel's Run button, and its result callback opens the run
        // screen with the chosen connection ids.
        selector.setActionButton((Button) targetsLayout.findViewById(R.id.snippet_run_targets));
        selector.setResultCallback(ids -> SnippetTargets.runOnConnections(requireContext(), runSnippet, ids));
        selector.setDismissCallback(new TargetSelectionListener() {
            @Override
            public void onSelectionStarted() {
            }

            @Override
            public void onDismiss() {
                // On dismiss, the switcher goes back to its first child and the panel is hidden
                // before the picker is removed. commitAllowingStateLoss lets the removal go
                // through even after state was saved.
                ViewSwitcher switcher = targetsLayout.findViewById(R.id.snippet_targets_switcher);
                switcher.setDisplayedChild(0);
                targetsLayout.setVisibility(View.GONE);
                getChildFragmentManager().beginTransaction().remove(selector).commitAllowingStateLoss();
            }
        });
        // The panel is made visible before the picker is placed in the container inside it.
        targetsLayout.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.snippet_targets_container, selector)
                .commit();
    }

    public void reloadData() {
        snippets.clear();
        // Only snippets not marked deleted are read, so a row deleted in confirmDelete disappears
        // on the next reload.
        snippets.addAll(App.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted());
        adapter.notifyDataSetChanged();
        // The empty view shows only when there are no rows. The refresh spinner is stopped on
        // every reload, whatever started it.
        emptyView.setVisibility(snippets.isEmpty() ? View.VISIBLE : View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Edits the given snippet, or a new one when it is null. A snippet needs a script: an empty
     * one is refused on its field and the editor stays open.
     */
    private void showEditor(final SnippetDBModel snippet) {
        View editor = LayoutInflater.from(getActivity()).inflate(R.layout.snippet_editor_dialog, null);
        final EditText titleField = editor.findViewById(R.id.snippet_title_field);
        final EditText scriptField = editor.findViewById(R.id.snippet_script_field);
        if (snippet != null) {
            titleField.setText(snippet.getTitle());
            scriptField.setText(snippet.getExpression());
        }
        // Save is given a null listener here and a real one below, after show. A builder listener
        // would close the dialog on every press.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(snippet == null ? R.string.snippet_new : R.string.snippet_edit)
                .setView(editor)
                .setPositiveButton(R.string.snippet_save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Setting the listener directly keeps the dialog open when the check fails, and a script
        // of only spaces counts as empty. The title may stay blank, in which case displayTitle
        // shows the script.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String script = scriptField.getText().toString();
            if (TextUtils.isEmpty(script.trim())) {
                scriptField.setError(getString(R.string.required_field));
                return;
            }
            // An edit reuses the model passed in, so the same database row is written. Otherwise a
            // new model is created.
            SnippetDBModel model = snippet != null ? snippet : new SnippetDBModel();
            model.setTitle(titleField.getText().toString());
            model.setExpression(script);
            // Every save sets the updated status, for new and edited snippets alike.
            model.setStatus(DbAdapterAbstract.STATUS_UPDATED);
            App.getInstance().getSnippetDBAdapter().putItem(model);
            dialog.dismiss();
            App.getInstance().refreshData();
        });
    }

    private void confirmDelete(final SnippetDBModel snippet, final ActionListener callback) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.snippet_delete_confirm, displayTitle(snippet)))
                .setPositiveButton(R.string.snippet_delete, (dialog, which) -> {
                    // Deletion only marks the row by its local id, and the callback runs
                    // afterwards. Cancel does nothing.
                    App.getInstance().getSnippetDBAdapter().markDeletedByLocalId(snippet.getIdInDatabase());
                    callback.onAction();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static String displayTitle(SnippetDBModel snippet) {
        return displayTitle(snippet.getTitle(), snippet.getExpression());
    }

    /**
     * A blank title falls back to the script. For example, an empty title with script "uptime"
     * shows "uptime".
     */
    private static String displayTitle(String title, String script) {
        return TextUtils.isEmpty(title) ? script : title;
    }

    private class SnippetsAdapter extends RecyclerView.Adapter<SnippetViewHolder> {
        @NonNull
        @Override
        public SnippetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SnippetViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.snippet_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SnippetViewHolder holder, int position) {
            // Listeners are set on each bind so they capture the snippet now at this position. A
            // tap edits, Run hands the holder on, and a long press asks to delete.
            final SnippetDBModel snippet = snippets.get(position);
            holder.title.setText(displayTitle(snippet));
            holder.script.setText(snippet.getExpression());
            holder.itemView.setOnClickListener(v -> showEditor(snippet));
            holder.itemView.findViewById(R.id.snippet_run).setOnClickListener(v ->
                    new SnippetsViewHolderListener(SnippetsListFragment.this).onViewHolderAction(holder));
            holder.itemView.setOnLongClickListener(v -> {
                confirmDelete(snippet, new SnippetsActionCallback(SnippetsListFragment.this));
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return snippets.size();
        }
    }

    private static class SnippetViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView script;

        SnippetViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.snippet_title);
            script = itemView.findViewById(R.id.snippet_script);
        }
    }
}
