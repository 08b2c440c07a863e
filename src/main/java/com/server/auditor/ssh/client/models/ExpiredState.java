/*
 * Holds the owner's view of the team plan, with fixed values set once in the constructor.
 */
package com.server.auditor.ssh.client.models;

/**
 * The team plan as its owner sees it: the team's name and the period of its subscription.
 */
public class ExpiredState extends SyncState {
    private final String teamName;
    private final long remainingDays;
    private final long remainingHours;
    private final int progress;

    public ExpiredState(boolean signedIn, String teamName, long remainingDays, long remainingHours, int progress) {
        // Counts as active while remainingDays is 0 or more; for example, 0 is still active and -1
        // is expired.
        super(signedIn, remainingDays >= 0);
        this.teamName = teamName;
        this.remainingDays = remainingDays;
        this.remainingHours = remainingHours;
        this.progress = progress;
    }

    public String getTeamName() {
        return teamName;
    }

    public long getRemainingDays() {
        return remainingDays;
    }

    public long getRemainingHours() {
        return remainingHours;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Reports SyncState's hasTeamKey(), not the signedIn flag given to the constructor.
     */
    public boolean isLoggedIn() {
        return hasTeamKey();
    }
}
