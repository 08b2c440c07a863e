package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.terminal.session.creator.base.SessionCreator;

/**
 * Builds the session of one port forwarding rule on a new transport and keeps it in the session
 * storage service under the rule's id, where the rules list and the notification find it.
 */
public class PortForwardingSessionCreator implements SessionCreator<PortForwardingSession, PortForwardingSessionTransport> {

    private final long mId;
    private final SessionStorageService mSessionStorageService;
    private final PortForwardingTransportCreator mTransportCreator;

    public PortForwardingSessionCreator(long id, SessionStorageService sessionStorageService,
                                        PortForwardingTransportCreator transportCreator) {
        mId = id;
        mSessionStorageService = sessionStorageService;
        mTransportCreator = transportCreator;
    }

    @Override
    public PortForwardingSession create() throws Exception {
        PortForwardingSession session = new PortForwardingSession(mTransportCreator.create());
        mSessionStorageService.savePFSession(mId, session);
        return session;
    }
}
