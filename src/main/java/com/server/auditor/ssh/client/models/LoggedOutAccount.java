package com.server.auditor.ssh.client.models;

/**
 * A trial with its period, carried as ErrorAccount carries a subscription's; a team trial also
 * carries the team's name ("" for a personal trial).
 */
public class LoggedOutAccount extends SyncState {
    private final long remainingDays;
    private final long remainingHours;
    private final long remainingMinutes;
    private final int progress;
    private final String teamName;

    public LoggedOutAccount(boolean signedIn, long remainingDays, long remainingHours, long remainingMinutes,
                            int progress, String teamName) {
        super(signedIn, remainingDays >= 0);
        this.remainingDays = remainingDays;
        this.remainingHours = remainingHours;
        this.remainingMinutes = remainingMinutes;
        this.progress = progress;
        this.teamName = teamName;
    }

    /** Remaining whole days. */
    public long getLastSyncTime() {
        return remainingDays;
    }

    /** Remaining whole hours. */
    public long getSyncCount() {
        return remainingHours;
    }

    /** Remaining whole minutes. */
    public long getStorageUsed() {
        return remainingMinutes;
    }

    /** Share of the period left, 0 to 100. */
    public int getSyncStatus() {
        return progress;
    }

    /** The team's name, "" for a personal trial. */
    public String getEmail() {
        return teamName;
    }
}
