package com.server.auditor.ssh.client.billing;

/**
 * Store product ids of the subscriptions.
 */
public final class ProductConstants {

    public static final String MONTHLY_SUBSCRIPTION = "monthly_v5_9.99";

    private ProductConstants() {
    }
}
