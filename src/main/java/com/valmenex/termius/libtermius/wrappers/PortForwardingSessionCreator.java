package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.network.factory.session.base.SessionCreator;

/**
 * Makes the session of a port forwarding rule and stores it in the session service under the
 * rule's id.
 */
public class PortForwardingSessionCreator implements SessionCreator<PortForwardingSession, PortForwardingSessionTransport> {

    private final long mId;
    private final SessionStorageService mStorage;
    private final PortForwardingTransportCreator mTransportCreator;

    public PortForwardingSessionCreator(long id, SessionStorageService storage,
                                        PortForwardingTransportCreator transportCreator) {
        mId = id;
        mStorage = storage;
        mTransportCreator = transportCreator;
    }

    @Override
    public PortForwardingSession create() throws Exception {
        PortForwardingSession session = new PortForwardingSession(mTransportCreator.create());
        mStorage.savePFSession(mId, session);
        return session;
    }
}
