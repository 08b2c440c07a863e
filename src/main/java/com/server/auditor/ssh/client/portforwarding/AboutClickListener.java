package com.server.auditor.ssh.client.portforwarding;

import android.view.View;

/**
 * A tap on the rule type's "about" shows or hides the rule type's help image.
 */
final class AboutClickListener implements View.OnClickListener {
    private final PortForwardingRuleFragment fragment;

    AboutClickListener(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onLocalHelpClick(v);
    }
}
