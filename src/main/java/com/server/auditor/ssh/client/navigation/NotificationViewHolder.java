package com.server.auditor.ssh.client.navigation;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.server.auditor.ssh.client.ViewIds;

public final class NotificationViewHolder extends MarkdownViewHolder {
    public NotificationViewHolder(View view) {
        super(view);
    }

    /**
     * Binds one notification, sending the description through the shared text formatter rather
     * than plain setText. The new-item indicator is View.GONE once the notification is shown
     * and View.VISIBLE otherwise.
     */
    public final void bind(NotificationModel notificationModel) {
        ((AppCompatTextView) this.itemView.findViewById(ViewIds.notification_title)).setText(notificationModel.getTitle());
        getMarkdownRenderer().setMarkdown((AppCompatTextView) this.itemView.findViewById(ViewIds.notification_description), notificationModel.getDescription());
        ((AppCompatTextView) this.itemView.findViewById(ViewIds.notification_time)).setText(notificationModel.getTime());
        ((AppCompatImageView) this.itemView.findViewById(ViewIds.notification_new_indicator)).setVisibility(notificationModel.isShowed() ? View.GONE : View.VISIBLE);
    }
}
