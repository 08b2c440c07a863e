/*
 * Builds the chain one hop at a time. connectHop opens a port-forwarding SSH client for the
 * current host, with a local rule pointing at the next host or the final target. When that client
 * connects, connectHop moves on to the next hop with the newly bound local port. Each opened
 * transport is kept in mHops so close() can tear the chain down in reverse order. A failure on any
 * hop closes every hop opened so far and reports through the listener. Success is reported once,
 * with the last hop's local port.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of jump hosts: the first host is reached directly, each next one through a local
 * forward opened on the one before, and the last forwards a local port to the target. The session
 * that needs the chain then connects to 127.0.0.1 at that port (onChainConnected).
 */
public class HostChainSession {

    public interface OnHostChainStateListener {
        void onChainConnected(int localPort);

        void onChainFailed(Exception e);
    }

    /**
     * Every hop's SshOptions is built with this same id.
     */
    private final int mId;
    private final List<Host> mHosts;
    private final String mTargetHost;
    private final int mTargetPort;
    private final LibTermiusInfoActivityController mInfoActivityController;
    /**
     * Transports in opening order: entry i belongs to mHosts.get(i), because each is added before
     * it connects.
     */
    private final List<PortForwardingSessionTransport> mHops = new ArrayList<>();

    public HostChainSession(int id, List<Host> hosts, String targetHost, int targetPort,
                            LibTermiusInfoActivityController infoActivityController) {
        mId = id;
        mHosts = hosts;
        mTargetHost = targetHost;
        mTargetPort = targetPort;
        mInfoActivityController = infoActivityController;
    }

    public void connect(OnHostChainStateListener listener) {
        // An empty list fails synchronously through the listener; without this check connectHop
        // would read index 0 of an empty list.
        if (mHosts.isEmpty()) {
            listener.onChainFailed(new IllegalArgumentException("Empty host chain"));
            return;
        }
        // previousPort is read only when index > 0, so the 0 passed here is never used.
        connectHop(0, 0, listener);
    }

    private void connectHop(final int index, int previousPort, final OnHostChainStateListener listener) {
        Connection hop = mHosts.get(index);
        if (index > 0) {
            // Every hop after the first is reached through the forward of the hop before it.
            hop = hop.cloneConnection();
            hop.setHost("127.0.0.1");
            hop.getOrCreateSshPropertiesIfNotExist().setPort(previousPort);
        }
        final boolean isLast = index + 1 == mHosts.size();
        // The next address comes from the unmodified host entry, not a rewritten hop. In the A, B,
        // T example, A forwards to B's host and SSH port, and B forwards to T's host and port.
        final String nextHost = isLast ? mTargetHost : mHosts.get(index + 1).getHost();
        final int nextPort = isLast ? mTargetPort
                : mHosts.get(index + 1).getSafeSshProperties().getPortOrDefaultValue();

        SshOptions sshOptions = new SshOptions(hop, null, mInfoActivityController, mId, false, false);
        final PortForwardingSessionTransport transport =
                new PortForwardingTransportCreator(sshOptions, new IPFRule() {
                    @Override
                    public String getType() {
                        return "Local Rule";
                    }

                    @Override
                    public String getBoundAddress() {
                        return "127.0.0.1";
                    }

                    @Override
                    public Integer getLocalPort() {
                        // Port 0 is requested here; the port in use is read back from the
                        // transport with getLocalPort once it has connected.
                        return 0;
                    }

                    @Override
                    public Integer getRemotePort() {
                        return nextPort;
                    }

                    @Override
                    public String getHost() {
                        return nextHost;
                    }
                }).create();
        transport.setOnClientStateChangedListener(new OnClientStateChangedListener() {
            @Override
            public void onConnected() {
                if (isLast) {
                    listener.onChainConnected(transport.getLocalPort());
                } else {
                    // The next hop starts only from this callback, so hops connect strictly one
                    // after another.
                    connectHop(index + 1, transport.getLocalPort(), listener);
                }
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onFailed(Exception e) {
                // close() tears down every hop opened so far, including this failed one, before
                // the listener is told.
                close();
                listener.onChainFailed(e);
            }
        });
        // Added before connect so that a failure callback from this hop finds it in mHops and
        // closes it too.
        mHops.add(transport);
        transport.connect();
    }

    /** Closes the hops, last first. */
    public void close() {
        // Going from the last hop back closes each forward before the connection it runs through.
        for (int i = mHops.size() - 1; i >= 0; i--) {
            PortForwardingSessionTransport hop = mHops.get(i);
            try {
                hop.disconnect();
            } catch (Exception ignored) {
                // already closed
            }
            // dispose runs even when disconnect threw.
            hop.dispose();
        }
        // Clearing means a later call to close() has no transports left to disconnect or dispose.
        mHops.clear();
    }
}
