package com.server.auditor.ssh.client.models;

/**
 * No paid plan and no trial: the free plan, signed in or not.
 */
public class AnonymousUserAccount extends SyncState {
    public AnonymousUserAccount(boolean signedIn) {
        super(signedIn, false);
    }
}
