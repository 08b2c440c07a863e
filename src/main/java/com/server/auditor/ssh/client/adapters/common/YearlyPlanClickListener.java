/*
 * Forwards each click to the holder's onYearlyPremiumClick, which buys the yearly product only if
 * a ready BillingHelper is selected.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

public final class YearlyPlanClickListener implements View.OnClickListener {
    private final SyncPanelViewHolder holder;

    public YearlyPlanClickListener(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        this.holder.onYearlyPremiumClick(view);
    }
}
