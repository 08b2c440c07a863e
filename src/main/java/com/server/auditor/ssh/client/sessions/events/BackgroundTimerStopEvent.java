package com.server.auditor.ssh.client.sessions.events;

/** Posted when a screen comes back: the session service stops its closing timer. */
public class BackgroundTimerStopEvent {
}
