package com.server.auditor.ssh.client.models;

/**
 * Signed in, and the last reading of the account's plan from the server failed. The drawer's
 * header uses it for a trial, with the days left and the team's name (null or "" for a personal
 * trial).
 */
public class EmailPendingAccount extends SyncState {
    private final long remainingDays;
    private final String teamName;

    public EmailPendingAccount() {
        super(true, false);
        remainingDays = 0;
        teamName = null;
    }

    public EmailPendingAccount(long remainingDays, String teamName) {
        super(true, remainingDays >= 0);
        this.remainingDays = remainingDays;
        this.teamName = teamName;
    }

    public long getRemainingDays() {
        return remainingDays;
    }

    public String getTeamName() {
        return teamName;
    }
}
