package com.server.auditor.ssh.client.portforwarding;

import androidx.lifecycle.Observer;

/**
 * Each change of the edited rule's type or host redraws the rule editor's fields.
 */
final class HeaderAnimationListener implements Observer<String> {
    private final PortForwardingRuleFragment fragment;

    HeaderAnimationListener(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String value) {
        fragment.onHostChanged(value);
    }
}
