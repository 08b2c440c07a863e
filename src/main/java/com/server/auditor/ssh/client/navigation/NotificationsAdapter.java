/*
 * Lists notifications in a RecyclerView using two layouts. The crypto-migration notice gets its
 * own layout, whose button reports the holder's position to the click callback passed to the
 * constructor. Every other type uses the changelog layout. Callers change the list through
 * getItems and must then notify the adapter themselves.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NotificationsAdapter extends RecyclerView.Adapter<MarkdownViewHolder> {
    /**
     * Live backing list returned by getItems; the field itself is never reassigned.
     */
    private final ArrayList<NotificationModel> items;
    private final Function1<Integer, Unit> onItemClick;

    static {
        new Companion(null);
    }

    public NotificationsAdapter(Function1<? super Integer, Unit> onItemClick) {
        this.onItemClick = (Function1<Integer, Unit>) onItemClick;
        this.items = new ArrayList();
    }

    /**
     * Static accessor that lets EnableCryptoClickListener reach the private callback.
     */
    public static final Function1 getOnItemClick(NotificationsAdapter adapter) {
        return adapter.onItemClick;
    }

    /**
     * Chooses the bind call by holder class; a holder of any other MarkdownViewHolder subtype is
     * left unbound.
     */
    @Override
    public void onBindViewHolder(MarkdownViewHolder holder, int position) {
        if (holder instanceof ChangelogViewHolder) {
            ((ChangelogViewHolder) holder).bind(this.items.get(position));
        } else if (holder instanceof NotificationViewHolder) {
            ((NotificationViewHolder) holder).bind(this.items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Type 2 gets the migration layout plus a listener on its enable button; type 1 and any
     * unexpected type fall back to the changelog layout. The listener is attached once per created
     * holder and reads the position on click, so a recycled holder reports its current row.
     */
    @Override
    public MarkdownViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View nestedView;
        MarkdownViewHolder viewHolder;
        if (viewType != 1) {
            if (viewType != 2) {
                nestedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.changelog_notification_layout, parent, false);
                viewHolder = new ChangelogViewHolder(nestedView);
            } else {
                nestedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_crypto_migration_notification_layout, parent, false);
                NotificationViewHolder notificationViewHolder = new NotificationViewHolder(nestedView);
                viewHolder = notificationViewHolder;
                ((MaterialButton) viewHolder.itemView.findViewById(ViewIds.enable_new_crypto_button)).setOnClickListener(new EnableCryptoClickListener(notificationViewHolder, this));
            }
        } else {
            nestedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.changelog_notification_layout, parent, false);
            viewHolder = new ChangelogViewHolder(nestedView);
        }

        return viewHolder;
    }

    // The new crypto migration notification gets its own layout; everything else is a changelog entry.
    @Override
    public int getItemViewType(int position) {
        NotificationModel notification = this.items.get(position);
        String type = notification.getType();
        // A string switch reduced to a hash check plus equals, so another type with the same hash
        // still returns 1. A null type throws NullPointerException here.
        switch (type.hashCode()) {
            case 646056505:
                if (type.equals("termius-message://migrate-to-new-crypto")) {
                    return 2;
                }
                break;
        }

        return 1;
    }

    public final ArrayList<NotificationModel> getItems() {
        return this.items;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
