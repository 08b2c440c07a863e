package com.server.auditor.ssh.client.crypto;

/**
 * The key set-up's status listener under the name the registration screen uses.
 */
public interface StatusListener extends StatusCallbacks.StatusListener {
}
