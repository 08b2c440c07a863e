package com.server.auditor.ssh.client.models;

/**
 * The free Premium plan for students, with the days it has left (negative once it has expired).
 */
public class StudentPremiumState extends SyncState {
    private final long remainingDays;

    public StudentPremiumState(boolean signedIn, long remainingDays) {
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
