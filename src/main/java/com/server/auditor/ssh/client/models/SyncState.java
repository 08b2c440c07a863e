package com.server.auditor.ssh.client.models;

/**
 * The account's plan as the account screens show it; each subclass is one kind of plan. The
 * account read from the server gives it (see NavHeaderPresenterImpl).
 */
public abstract class SyncState {
    private final boolean signedIn;
    private final boolean subscriptionActive;

    protected SyncState(boolean signedIn, boolean subscriptionActive) {
        this.signedIn = signedIn;
        this.subscriptionActive = subscriptionActive;
    }

    /**
     * Whether the account is signed in on this device, so that its keys are here.
     */
    public boolean hasTeamKey() {
        return signedIn;
    }

    /**
     * Whether the plan still runs (its period has not ended).
     */
    public boolean isSubscriptionActive() {
        return subscriptionActive;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
