/*
 * Forwards a tap on the enable-new-crypto button to the adapter's item-click callback. It passes
 * the holder's position at click time, not at bind time.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

final class EnableCryptoClickListener implements View.OnClickListener {
    final NotificationViewHolder holder;

    final NotificationsAdapter adapter;

    EnableCryptoClickListener(NotificationViewHolder holder, NotificationsAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        NotificationsAdapter.getOnItemClick(this.adapter).invoke(holder.getAdapterPosition());
    }
}
