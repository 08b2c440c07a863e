package com.server.auditor.ssh.client.billing;

/**
 * The app store's product ids of the subscriptions.
 */
public final class ProductConstants {
    public static final String MONTHLY_SUBSCRIPTION = "monthly_v5_9.99";
    public static final String YEARLY_SUBSCRIPTION = "annual_v5_99.00";

    private ProductConstants() {
    }
}
