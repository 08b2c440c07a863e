/*
 * Builds the transport for a port forwarding session from the SSH options and the single
 * forwarding rule given at construction. Each create() call returns a new transport with that rule
 * attached.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.network.factory.transport.ssh.base.AbstractTransportCreator;

public final class PortForwardingTransportCreator extends AbstractTransportCreator<PortForwardingSessionTransport> {
    private IPFRule portForwardingRule;

    public PortForwardingTransportCreator(SshOptions sshOptions, IPFRule portForwardingRule) {
        super(sshOptions);
        this.portForwardingRule = portForwardingRule;
    }

    @Override
    public PortForwardingSessionTransport create() {
        // mSshOptions holds the options passed to the superclass constructor.
        PortForwardingSessionTransport portForwardingSessionTransport = new PortForwardingSessionTransport(mSshOptions);
        portForwardingSessionTransport.setPortForwardingRule(portForwardingRule);

        return portForwardingSessionTransport;
    }
}
