package com.server.auditor.ssh.client.snippetrun;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.sessions.snippets.SnippetExecutionResult;
import com.server.auditor.ssh.client.viewholders.BaseHostViewHolder;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

/**
 * A row of an open connection: its name, and its state or, once its snippet has run, the result.
 * A tap or long press goes to the listener; in selection mode a selected row is highlighted.
 */
class ConnectionViewHolderImpl extends BaseHostViewHolder<ActiveConnectionsAdapter.ConnectionItem>
        implements HostItemHolder {

    private final ActiveConnectionsAdapter.ConnectionClickListener listener;
    private final boolean highlightSelected;
    private final TextView headerView;
    private final TextView footerView;

    ConnectionViewHolderImpl(View itemView, ActiveConnectionsAdapter.ConnectionClickListener listener,
                             boolean selectionMode, boolean showIcons, boolean highlightSelected) {
        super(itemView);
        this.listener = listener;
        this.highlightSelected = selectionMode || highlightSelected;
        headerView = itemView.findViewById(R.id.header_text);
        footerView = itemView.findViewById(R.id.footer_text);
        ImageView icon = itemView.findViewById(R.id.connection_icon);
        icon.setVisibility(showIcons ? View.VISIBLE : View.GONE);
        itemView.setOnClickListener(v -> listener.onItemClick(getAdapterPosition(), this));
        itemView.setOnLongClickListener(v -> listener.onItemLongClick(getAdapterPosition(), this));
    }

    @Override
    public void bind(ActiveConnectionsAdapter.ConnectionItem item, boolean selected) {
        ActiveConnection connection = item.connection;
        String title = connection == null ? "" : connection.getAlias();
        if (connection != null && TextUtils.isEmpty(title)) {
            title = connection.getHost();
        }
        headerView.setText(title);
        footerView.setText(describe(connection));
        onFlip(selected, 0);
    }

    private String describe(ActiveConnection connection) {
        if (connection == null) {
            return "";
        }
        SnippetExecutionResult result = SessionManager.getInstance().getSnippetExecutionResult((int) connection.getId());
        if (result != null && result.getExitCode() == 0) {
            return itemView.getContext().getString(R.string.snippet_result_success);
        }
        if (result != null && result.getExitCode() != -1) {
            return itemView.getContext().getString(R.string.snippet_result_error, result.getExitCode());
        }
        return connection.getConnectionStatus().name();
    }

    @Override
    public void onFlip(boolean flipped, long duration) {
        itemView.setActivated(highlightSelected && flipped);
        itemView.setBackgroundColor(highlightSelected && flipped
                ? itemView.getContext().getResources().getColor(R.color.snippet_target_selected)
                : 0);
    }
}
