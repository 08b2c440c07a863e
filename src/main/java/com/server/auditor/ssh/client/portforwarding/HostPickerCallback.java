package com.server.auditor.ssh.client.portforwarding;

import com.server.auditor.ssh.client.fragments.hostngroups.picker.HostPicker;
import com.server.auditor.ssh.client.models.Host;

/**
 * The host chosen in the rule editor's host picker becomes the rule's host.
 */
final class HostPickerCallback implements HostPicker.HostSelectionListener {
    private final PortForwardingRuleFragment fragment;

    HostPickerCallback(PortForwardingRuleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onHostSelected(Host host) {
        fragment.setHost(host);
    }
}
