/*
 * LiveData observer that casts each emitted value to InAppMessageContainer. It passes the value,
 * together with the activity captured at construction, to the holder's updateNotificationBell,
 * which sets the icon and visibility of both header bells.
 */
package com.server.auditor.ssh.client.adapters.common;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.server.auditor.ssh.client.navigation.InAppMessageContainer;

public final class NotificationStateObserver implements Observer {

    private final SyncPanelViewHolder holder;
    private final AppCompatActivity activity;

    public NotificationStateObserver(SyncPanelViewHolder holder, AppCompatActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        this.holder.updateNotificationBell(activity, (InAppMessageContainer) value);
    }
}
