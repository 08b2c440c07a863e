/*
 * Stands in for the app store's billing service (Google Play Billing, not available here). It offers the two
 * subscription products with their prices and never completes a purchase: every query answers unpaid (no purchase
 * token, no purchased product); nothing in it sets a purchase.
 */
package com.server.auditor.ssh.client.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingStore {

    /** A product the store sells: its id, its price in micros and the currency code. */
    public static final class Product {
        public final String productId;
        public final long priceMicros;
        public final String currency;

        Product(String productId, long priceMicros, String currency) {
            this.productId = productId;
            this.priceMicros = priceMicros;
            this.currency = currency;
        }
    }

    private static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();
    private static final List<String> purchaseRequests = new ArrayList<>();
    private static final String purchaseToken = "";
    private static final String purchasedProductId = "";

    static {
        PRODUCTS.put("monthly_v5_9.99", new Product("monthly_v5_9.99", 9_990_000L, "USD"));
        PRODUCTS.put("annual_v5_99.00", new Product("annual_v5_99.00", 99_000_000L, "USD"));
    }

    private BillingStore() {
    }

    /** The product with that id, or null when the store sells none. */
    public static synchronized Product queryProduct(String productId) {
        return PRODUCTS.get(productId);
    }

    /**
     * A purchase flow: the store records the request and answers that nothing was bought (false).
     */
    public static synchronized boolean launchPurchase(String productId) {
        purchaseRequests.add(productId);
        return false;
    }

    /** The token of the owned subscription; "" when none is owned. */
    public static synchronized String getPurchaseToken() {
        return purchaseToken;
    }

    /** The product id of the owned subscription; "" when none is owned. */
    public static synchronized String getPurchasedProductId() {
        return purchasedProductId;
    }

    /** The products a purchase was asked for, in order. */
    public static synchronized List<String> getPurchaseRequests() {
        return new ArrayList<>(purchaseRequests);
    }

    /** For tests only: no purchase requests. */
    public static synchronized void resetForTest() {
        purchaseRequests.clear();
    }
}
