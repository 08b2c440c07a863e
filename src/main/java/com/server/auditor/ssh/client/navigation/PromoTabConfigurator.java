/*
 * Tab strategy that leaves every tab untouched, so the promo pager's TabLayout gets one blank tab
 * per page from a single shared INSTANCE.
 */
package com.server.auditor.ssh.client.navigation;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

final class PromoTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {
    public static final PromoTabConfigurator INSTANCE = new PromoTabConfigurator();

    PromoTabConfigurator() {
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
    }
}
