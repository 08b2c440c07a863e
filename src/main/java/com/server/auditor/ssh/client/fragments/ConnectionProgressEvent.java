package com.server.auditor.ssh.client.fragments;

/**
 * Posted on the event bus when the connection progress may show (true) or must stay hidden
 * (false, while an editor is open).
 */
public class ConnectionProgressEvent {
    private final boolean visible;

    public ConnectionProgressEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
