package com.server.auditor.ssh.client.models;

/**
 * The free Premium plan for teachers, with the days it has left (negative once it has expired).
 */
public class EmptyState extends SyncState {
    private final long remainingDays;

    public EmptyState(boolean signedIn, long remainingDays) {
        super(signedIn, remainingDays >= 0);
        this.remainingDays = remainingDays;
    }

    public long getRemainingDays() {
        return remainingDays;
    }

    public boolean isLoggedIn() {
        return hasTeamKey();
    }
}
