/*
 * Click listener that forwards every click, together with the clicked view, to the activity's
 * onPremiumFeatureClick.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

public final class PremiumFeaturesClickListener implements View.OnClickListener {

    private final TermiusPremiumFeaturesListActivity activity;

    public PremiumFeaturesClickListener(TermiusPremiumFeaturesListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View itemView) {
        activity.onPremiumFeatureClick(itemView);
    }
}
