package com.server.auditor.ssh.client.portforwarding;

import androidx.lifecycle.Observer;

/**
 * Each change of the edited rule's type or host redraws the rule editor's fields.
 */
final class RuleChangeObserver implements Observer<String> {
    private final PortForwardingRuleFragment fragment;

    RuleChangeObserver(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(String value) {
        fragment.onRuleChanged(value);
    }
}
