package com.server.auditor.ssh.client.fragments.snippets;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.containers.FabFragment;
import com.server.auditor.ssh.client.utils.actions.callbacks.ActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The snippets section of the main screen: the saved snippets, a new one from the floating
 * button, editing on a tap, deleting on a long press, and pull to refresh.
 */
public class SnippetsListFragment extends FabFragment {

    private final List<SnippetDBModel> snippets = new ArrayList<>();
    private final SnippetsAdapter adapter = new SnippetsAdapter();
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.snippets_list_fragment, container, false);
        RecyclerView list = root.findViewById(R.id.snippets_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        emptyView = root.findViewById(R.id.snippets_empty);
        swipeRefreshLayout = root.findViewById(R.id.snippets_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(SnippetsRefreshListener.INSTANCE);
        if (fab != null) {
            fab.setOnClickListener(v -> showEditor(null));
            fab.show(false);
        }
        App.getInstance().getDataChanged().observe(getViewLifecycleOwner(), changedAt -> reloadData());
        reloadData();
        return root;
    }

    /**
     * Pull to refresh: brings the account up to date with the server and has the saved data read
     * again.
     */
    static void requestSync() {
        App.getInstance().startFullSync();
        App.getInstance().refreshData();
    }

    public void reloadData() {
        snippets.clear();
        snippets.addAll(App.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted());
        adapter.notifyDataSetChanged();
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
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(snippet == null ? R.string.snippet_new : R.string.snippet_edit)
                .setView(editor)
                .setPositiveButton(R.string.snippet_save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String script = scriptField.getText().toString();
            if (TextUtils.isEmpty(script.trim())) {
                scriptField.setError(getString(R.string.required_field));
                return;
            }
            SnippetDBModel model = snippet != null ? snippet : new SnippetDBModel();
            model.setTitle(titleField.getText().toString());
            model.setExpression(script);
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
                    App.getInstance().getSnippetDBAdapter().markDeletedByLocalId(snippet.getIdInDatabase());
                    callback.onAction();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static String displayTitle(SnippetDBModel snippet) {
        return TextUtils.isEmpty(snippet.getTitle()) ? snippet.getExpression() : snippet.getTitle();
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
            final SnippetDBModel snippet = snippets.get(position);
            holder.title.setText(displayTitle(snippet));
            holder.script.setText(snippet.getExpression());
            holder.itemView.setOnClickListener(v -> showEditor(snippet));
            holder.itemView.setOnLongClickListener(v -> {
                confirmDelete(snippet, new SnippetsActionCallback(SnippetsListFragment.this));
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
