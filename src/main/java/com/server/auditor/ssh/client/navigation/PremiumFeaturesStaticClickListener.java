/*
 * Click listener that passes the held activity and the clicked view to the static
 * TermiusPremiumFeaturesListActivity.handleClick on every click.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

public final class PremiumFeaturesStaticClickListener implements View.OnClickListener {

    private final TermiusPremiumFeaturesListActivity activity;

    public PremiumFeaturesStaticClickListener(TermiusPremiumFeaturesListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View itemView) {
        TermiusPremiumFeaturesListActivity.handleClick(activity, itemView);
    }
}
