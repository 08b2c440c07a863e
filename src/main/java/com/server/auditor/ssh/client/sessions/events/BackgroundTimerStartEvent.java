package com.server.auditor.ssh.client.sessions.events;

/**
 * Posted when the app's screens go to the background: the session service closes the sessions
 * after {@code timeoutMillis} (negative: never).
 */
public class BackgroundTimerStartEvent {

    public final long timeoutMillis;

    public BackgroundTimerStartEvent(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
