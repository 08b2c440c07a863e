package com.server.auditor.ssh.client.sessions.events;

import terminal.core.model.sessions.info.types.SessionType;

/** Posted on the event bus when a session of the given kind and id has closed or failed. */
public class SessionDisconnectedEvent {

    private final SessionType mSessionType;
    private final int mId;

    public SessionDisconnectedEvent(SessionType sessionType, int id) {
        mSessionType = sessionType;
        mId = id;
    }

    public SessionType getSessionType() {
        return mSessionType;
    }

    public int getId() {
        return mId;
    }
}
