package com.server.auditor.ssh.client.models;

/**
 * The team plan as a member sees it: the team's name and the email of the team's manager.
 */
public class ErrorState extends SyncState {
    private final String teamName;
    private final String managerEmail;
    private final long remainingDays;

    public ErrorState(boolean signedIn, String teamName, String managerEmail, long remainingDays) {
        super(signedIn, remainingDays >= 0);
        this.teamName = teamName;
        this.managerEmail = managerEmail;
        this.remainingDays = remainingDays;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getManagerEmail() {
        return managerEmail;
    }

    public long getRemainingDays() {
        return remainingDays;
    }
}
