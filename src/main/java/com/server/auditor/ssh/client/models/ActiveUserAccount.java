package com.server.auditor.ssh.client.models;

/**
 * Signed in, while the account's plan has not been read from the server yet. The drawer's header
 * uses it for a personal subscription, running or ended.
 */
public class ActiveUserAccount extends SyncState {
    public ActiveUserAccount() {
        super(true, false);
    }

    public ActiveUserAccount(boolean subscriptionActive) {
        super(true, subscriptionActive);
    }
}
