/*
 * Adapts the fragment's isValidBoundAddress to FieldPredicate, so the rule editor's validation can
 * check the bound address field through it.
 */
package com.server.auditor.ssh.client.portforwarding;

import com.server.auditor.ssh.client.widget.validation.FieldPredicate;

/**
 * The rule editor's bound address check: the fragment's isValidBoundAddress.
 */
final class BoundAddressPredicate implements FieldPredicate<String> {
    private final PortForwardingRuleFragment fragment;

    BoundAddressPredicate(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean isValid(String value) {
        return fragment.isValidBoundAddress(value);
    }
}
