/*
 * Binds one tab index, fixed at construction, to the tab strip's click handling, along with the
 * clicked view.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

public final class TabClickListener implements View.OnClickListener {
    private final TermiusTabStrip tabStrip;
    private final int index;

    public TabClickListener(TermiusTabStrip tabStrip, int index) {
        this.tabStrip = tabStrip;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        tabStrip.onTabClicked(index, view);
    }
}
