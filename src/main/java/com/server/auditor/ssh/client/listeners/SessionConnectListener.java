package com.server.auditor.ssh.client.listeners;

/**
 * Hears when a terminal session started for a caller has connected.
 */
public interface SessionConnectListener {

    void onConnected(int connectionId);
}
