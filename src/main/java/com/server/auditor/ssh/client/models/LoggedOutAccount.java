package com.server.auditor.ssh.client.models;

/**
 * A trial with its period, as ErrorAccount has it; a team trial also carries the team's name
 * ("" for a personal trial).
 */
public class LoggedOutAccount extends ErrorAccount {
    private final String teamName;

    public LoggedOutAccount(boolean signedIn, long remainingDays, long remainingHours, long remainingMinutes,
                            int progress, String teamName) {
        super(signedIn, remainingDays, remainingHours, remainingMinutes, progress);
        this.teamName = teamName;
    }

    /** The team's name, "" for a personal trial. */
    public String getEmail() {
        return teamName;
    }
}
