/*
 * Builds the JSON body of a registration request. The constructor sets all eight fields at once,
 * and Gson sends each one under its snake_case name. Only the email can be read back, because the
 * other fields have no getters and are set only through the constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Registration request: email, password twice, the store the purchase came from with its token and
 * subscription SKU, a promo code and the device name.
 */
public class User {

    @SerializedName("email")
    @Expose
    private String mEmail;

    @SerializedName("password")
    @Expose
    private String mPassword;

    @SerializedName("password2")
    @Expose
    private String mPassword2;

    @SerializedName("market")
    @Expose
    private String mMarket;

    @SerializedName("purchase_token")
    @Expose
    private String mPurchaseToken;

    @SerializedName("subscription_sku")
    @Expose
    private String mSubscriptionSku;

    @SerializedName("promo_code")
    @Expose
    private String mPromoCode;

    @SerializedName("device_name")
    @Expose
    private String mDeviceName;

    /**
     * Nothing is checked here; each argument, null included, is stored as given.
     */
    public User(String email, String password, String password2, String market, String purchaseToken,
                String subscriptionSku, String promoCode, String deviceName) {
        mEmail = email;
        mPassword = password;
        mPassword2 = password2;
        mMarket = market;
        mPurchaseToken = purchaseToken;
        mSubscriptionSku = subscriptionSku;
        mPromoCode = promoCode;
        mDeviceName = deviceName;
    }

    /**
     * Returns the email exactly as it was passed to the constructor.
     */
    public String getEmail() {
        return mEmail;
    }
}
