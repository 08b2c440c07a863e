package com.server.auditor.ssh.client.history;

/**
 * The state of an open connection.
 */
public enum ConnectionStatus {
    connecting,
    connected,
    disconnected
}
