package com.server.auditor.ssh.client.portforwarding;

import android.view.View;

/**
 * A tap on the rule type row opens the type popup.
 */
final class RuleTypeClickListener implements View.OnClickListener {
    private final PortForwardingRuleFragment fragment;

    RuleTypeClickListener(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showRuleTypeMenu(v);
    }
}
