package com.server.auditor.ssh.client.history;

/**
 * Posted on the app's EventBus when the connection history changed (a connection was added to it
 * or removed from it).
 */
public final class HistoryUpdateEvent {
}
