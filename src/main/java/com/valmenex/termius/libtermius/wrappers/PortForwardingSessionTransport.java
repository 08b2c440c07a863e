package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import core.terminal.engine.transport.api.base.TransportLogger;

/**
 * Wraps a LibTermiusSshClient that opens no shell and forwards the ports of one rule. It counts
 * as connected once the client has authenticated and the forwarding is in place.
 */
public class PortForwardingSessionTransport {

    private final LibTermiusSshClient mClient;

    public PortForwardingSessionTransport(SshOptions sshOptions) {
        mClient = new LibTermiusSshClient(sshOptions);
    }

    public void setPortForwardingRule(IPFRule portForwardingRule) {
        mClient.setPortForwardingRule(portForwardingRule);
    }

    public void setOnClientStateChangedListener(OnClientStateChangedListener listener) {
        mClient.setOnClientStateChangedListener(listener);
    }

    public void connect() {
        mClient.connect();
    }

    public void disconnect() throws Exception {
        mClient.close();
    }

    public void dispose() {
        mClient.dispose();
    }

    public boolean isConnected() {
        return mClient.isConnected();
    }

    /** The port listened on here by a Local or Dynamic rule, once connected. */
    public int getLocalPort() {
        return mClient.getLocalForwardedPort();
    }

    public TransportLogger getLogger() {
        return mClient.getLogger();
    }
}
