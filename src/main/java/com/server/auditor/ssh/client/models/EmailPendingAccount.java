package com.server.auditor.ssh.client.models;

/**
 * Signed in, and the last reading of the account's plan from the server failed.
 */
public class EmailPendingAccount extends SyncState {
    public EmailPendingAccount() {
        super(true, false);
    }
}
