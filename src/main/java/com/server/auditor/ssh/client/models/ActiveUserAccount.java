package com.server.auditor.ssh.client.models;

/**
 * Signed in, while the account's plan has not been read from the server yet.
 */
public class ActiveUserAccount extends SyncState {
    public ActiveUserAccount() {
        super(true, false);
    }
}
