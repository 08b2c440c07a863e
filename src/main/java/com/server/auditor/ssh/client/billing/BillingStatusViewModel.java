package com.server.auditor.ssh.client.billing;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Whether the app store reports an owned subscription, read when the view model is made.
 */
public class BillingStatusViewModel extends ViewModel {
    private final MutableLiveData<Boolean> subscriptionActive =
            new MutableLiveData<>(!TextUtils.isEmpty(BillingStore.getPurchaseToken()));

    public LiveData<Boolean> getSubscriptionActive() {
        return subscriptionActive;
    }
}
