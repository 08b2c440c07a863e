package com.server.auditor.ssh.client.history;

/** Marks a listener of the connection-history actions. */
public interface HistoryActionListener {
}
