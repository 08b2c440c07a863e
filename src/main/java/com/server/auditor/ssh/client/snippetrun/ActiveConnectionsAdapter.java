/*
 * Feeds a RecyclerView with one row per active terminal connection, each an ActiveConnection
 * wrapped in a ConnectionItem. The owning fragment sets the display flags first: selection mode,
 * icons, highlighting and animation duration. onCreateViewHolder copies those flags into each new
 * ConnectionViewHolderImpl. onBindViewHolder then passes each row its item and its selection state
 * from the base adapter.
 */
package com.server.auditor.ssh.client.snippetrun;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.viewholders.BaseHostViewHolder;
import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.utils.groups.HostFooterFormatter;
import terminal.engine.core.render.ColorSchemes;

import java.util.List;

class ActiveConnectionsAdapter extends BaseRecyclerAdapter<BaseHostViewHolder<ActiveConnectionsAdapter.ConnectionItem>> {


    /**
     * Static, so it is shared by all instances. Each constructor call re-reads the color scheme
     * preference, falls back to the default scheme name, and overwrites it.
     */
    static String colorScheme;
    private HostFooterFormatter thumbnailCache;
    private List<ConnectionItem> items;
    private ConnectionClickListener listener;
    private boolean selectionMode;
    private long animationDuration = 300;
    private boolean showIcons = true;
    private boolean highlightSelected = false;


    /**
     * Keeps the caller's list by reference, so later changes to that list show up once the adapter
     * is notified. Stable ids are turned on, which relies on getItemId returning a fixed value for
     * each row.
     */
    ActiveConnectionsAdapter(List<ConnectionItem> items, ConnectionClickListener listener) {
        this.items = items;
        this.listener = listener;
        colorScheme = AppPreferences2.getInstance().getPreferences().getString("color_scheme_settings",
                ColorSchemes.getDefaultSchemeName());
        setHasStableIds(true);
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    @Override
    public void onBindViewHolder(BaseHostViewHolder<ConnectionItem> holder, int position) {
        ConnectionItem item = items.get(position);
        holder.bind(item, isSelected(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the connection's id as the stable row id. Rows without a connection fall back to
        // the base adapter's id.
        ConnectionItem item = items.get(position);
        if (item != null && item.connection != null) {
            return item.connection.getId();
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Selection mode uses its own view type. This stops RecyclerView from reusing holders
        // built under the other mode, since each holder keeps the flags it was created with.
        int viewType = 0;
        if (selectionMode) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public BaseHostViewHolder<ConnectionItem> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (thumbnailCache == null) {
            thumbnailCache = new HostFooterFormatter();
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View viewRoot = inflater.inflate(R.layout.terminals_recycler_item, parent, false);
        // The flags are read only when a holder is created. Changing them later leaves holders
        // that were already built unchanged.
        return new ConnectionViewHolderImpl(viewRoot, listener, selectionMode,
                showIcons, highlightSelected);
    }

    /**
     * Does not notify the adapter. Rows show the new mode only after the caller refreshes them.
     */
    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    public void setHighlightSelected(boolean highlightSelected) {
        this.highlightSelected = highlightSelected;
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    interface ConnectionClickListener extends ContextualMenuListener {
        void onConnectionSelected(int id);
    }

    static class ConnectionItem {

        ActiveConnection connection;

        ConnectionItem(ActiveConnection connection) {
            this.connection = connection;
        }

    }
}
