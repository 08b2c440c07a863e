package com.server.auditor.ssh.client.portforwarding;

import com.server.auditor.ssh.client.widget.validation.FieldPredicate;

/**
 * The quiet check of the rule editor's address field: the fragment's isValidHost.
 */
final class HostPredicate implements FieldPredicate<String> {
    private final PortForwardingRuleFragment fragment;

    HostPredicate(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isValid(String value) {
        return fragment.isValidHost(value);
    }
}
