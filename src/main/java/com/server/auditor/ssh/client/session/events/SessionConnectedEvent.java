package com.server.auditor.ssh.client.session.events;

/**
 * Posted on the app's EventBus when a terminal session has connected; carries the session's id.
 */
public final class SessionConnectedEvent {

    private final long connectionId;

    public SessionConnectedEvent(long connectionId) {
        this.connectionId = connectionId;
    }

    public long getConnectionId() {
        return connectionId;
    }
}
