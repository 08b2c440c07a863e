package com.server.auditor.ssh.client.portforwarding;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

/**
 * The rule type popup: the picked item goes to the fragment.
 */
final class RuleTypeMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    private final PortForwardingRuleFragment fragment;

    RuleTypeMenuItemListener(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return fragment.updateSaveItemAlpha(item);
    }
}
