package com.server.auditor.ssh.client.synchronization;

/**
 * Posted when a subscription bought earlier has been restored to the account.
 */
public final class SubscriptionRestoredEvent {
}
