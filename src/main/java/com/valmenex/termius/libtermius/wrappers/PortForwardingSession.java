/*
 * Adapts a PortForwardingSessionTransport to a SessionStateChangedListener. The constructor hooks
 * the transport's callbacks: on disconnect or failure it disposes the transport, then forwards the
 * event. mDisconnectStarted records whether disconnect() was called here, so callers can tell a
 * requested close from a dropped connection.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;

import core.terminal.engine.transport.api.base.TransportLogger;
import termius.core.lib.session.base.listener.state.SessionStateChangedListener;

/**
 * A running port forwarding rule: its SSH connection and the state it reports.
 */
public class PortForwardingSession {

    private final PortForwardingSessionTransport mTransport;
    private SessionStateChangedListener mListener;
    /**
     * volatile so that a read from another thread sees the write made in disconnect().
     */
    private volatile boolean mDisconnectStarted;
    private String mNetwork;

    public PortForwardingSession(PortForwardingSessionTransport transport) {
        mTransport = transport;
        // mListener is read at event time, so the listener may be set after construction; events
        // arriving while it is null are dropped.
        mTransport.setOnClientStateChangedListener(new OnClientStateChangedListener() {
            @Override
            public void onConnected() {
                if (mListener != null) {
                    mListener.onConnect();
                }
            }

            @Override
            public void onDisconnected() {
                // The transport is disposed before the listener runs, so the listener sees an
                // already disposed transport.
                mTransport.dispose();
                if (mListener != null) {
                    mListener.onDisconnect();
                }
            }

            @Override
            public void onFailed(Exception e) {
                mTransport.dispose();
                if (mListener != null) {
                    mListener.onFailed(e);
                }
            }
        });
    }

    public void setOnSessionStateChangedListener(SessionStateChangedListener listener) {
        mListener = listener;
    }

    public void connect() {
        mTransport.connect();
    }

    public void disconnect() throws Exception {
        // Set before the transport call so it is true even if disconnect throws.
        mDisconnectStarted = true;
        mTransport.disconnect();
    }

    public boolean isDisconnectStarted() {
        return mDisconnectStarted;
    }

    public boolean isConnected() {
        return mTransport.isConnected();
    }

    public int getLocalPort() {
        return mTransport.getLocalPort();
    }

    public String getNetwork() {
        return mNetwork;
    }

    public void setNetwork(String network) {
        mNetwork = network;
    }

    public TransportLogger getSessionLogger() {
        return mTransport.getLogger();
    }
}
