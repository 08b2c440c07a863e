package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * The screens' access to the app store's subscriptions: prices of the monthly and yearly plans, the
 * owned purchase and the purchase flow. Plans are named by period ("monthly", "yearly").
 */
public class BillingHelper {

    private final Activity activity;
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private PlanView planView;

    /** Told when the store's answer may have changed the prices or the owned purchase. */
    public interface Listener {
        void updatePlanPrices();
    }

    /** A plan's price as an amount and an ISO currency code. */
    public static final class Price {
        private final double amount;
        private final String currency;

        Price(double amount, String currency) {
            this.amount = amount;
            this.currency = currency;
        }

        public double getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }
    }

    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    /** The store's product id for a plan period. */
    static String productIdFor(String plan) {
        if ("monthly".equals(plan)) {
            return ProductConstants.MONTHLY_SUBSCRIPTION;
        }
        if ("yearly".equals(plan)) {
            return ProductConstants.YEARLY_SUBSCRIPTION;
        }
        return plan;
    }

    public boolean isReady() {
        return true;
    }

    /** The token of the owned subscription, "" when nothing is owned. */
    public String getPurchaseToken() {
        return BillingStore.getPurchaseToken();
    }

    /** The product id of the owned subscription, "" when nothing is owned. */
    public String getPurchaseId() {
        return BillingStore.getPurchasedProductId();
    }

    /** The product id of the plan when the store sells it, else "". */
    public String getProductDetails(String plan) {
        BillingStore.Product product = BillingStore.queryProduct(productIdFor(plan));
        return product == null ? "" : product.productId;
    }

    /** The plan's price as the store shows it, e.g. "$9.99"; "" when the store does not sell it. */
    public String getPrice(String plan) {
        BillingStore.Product product = BillingStore.queryProduct(productIdFor(plan));
        if (product == null) {
            return "";
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(product.currency));
        return format.format(product.priceMicros / 1_000_000.0);
    }

    /** How much a year costs less when paid yearly than monthly, e.g. "Save 17%"; "" when it is not less. */
    public String getSavingsText(String monthlyPrice, String yearlyPrice) {
        double monthly = amountOf(monthlyPrice);
        double yearly = amountOf(yearlyPrice);
        if (monthly <= 0 || yearly <= 0 || yearly >= monthly * 12) {
            return "";
        }
        long percent = Math.round(100 * (1 - yearly / (monthly * 12)));
        return activity.getString(R.string.billing_save_percent, percent);
    }

    private static double amountOf(String price) {
        if (TextUtils.isEmpty(price)) {
            return 0;
        }
        try {
            return Double.parseDouble(price.replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Starts the store's purchase flow for a plan period. */
    public void purchase(String plan) {
        BillingStore.launchPurchase(productIdFor(plan));
    }

    /** Asks the store again for a subscription bought under an older product. */
    public void restoreLegacyPurchase() {
        String productId = getPurchaseId();
        if (!TextUtils.isEmpty(productId)) {
            BillingStore.launchPurchase(productId);
        }
    }

    public void attachView(PlanView planView) {
        this.planView = planView;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The plan's price, or null when the store does not sell it. */
    public Price getPriceForPeriod(String plan) {
        BillingStore.Product product = BillingStore.queryProduct(productIdFor(plan));
        return product == null ? null : new Price(product.priceMicros / 1_000_000.0, product.currency);
    }

    /** The store's answer to a purchase flow: the listeners read prices and the owned purchase again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.updatePlanPrices();
        }
    }
}
