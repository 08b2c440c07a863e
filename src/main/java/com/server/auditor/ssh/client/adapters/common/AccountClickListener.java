/*
 * Forwards each click to the holder's onYearlyTrialClick, which starts a yearly purchase only when
 * a ready BillingHelper is selected.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

public final class AccountClickListener implements View.OnClickListener {
        private final SyncPanelViewHolder holder;

        public AccountClickListener(SyncPanelViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public final void onClick(View view) {
            this.holder.onYearlyTrialClick(view);
        }
    }
