package com.server.auditor.ssh.client.portforwarding;

import android.view.View;

/**
 * A tap on the bound address help button shows or hides the bound address help image.
 */
final class AdvancedClickListener implements View.OnClickListener {
    private final PortForwardingRuleFragment fragment;

    AdvancedClickListener(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onBoundAddressHelpClick(v);
    }
}
