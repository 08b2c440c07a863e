package com.server.auditor.ssh.client.models;

/**
 * A personal paid subscription with its period: remaining days, hours and minutes (negative days once
 * it has expired) and the share of the period left, in percent.
 */
public class ErrorAccount extends SyncState {
    private final long remainingDays;
    private final long remainingHours;
    private final long remainingMinutes;
    private final int progress;

    public ErrorAccount(boolean signedIn, long remainingDays, long remainingHours, long remainingMinutes, int progress) {
        super(signedIn, remainingDays >= 0);
        this.remainingDays = remainingDays;
        this.remainingHours = remainingHours;
        this.remainingMinutes = remainingMinutes;
        this.progress = progress;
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
}
