/*
 * Contract between the account-fetching presenter and its screens. The presenter accepts an
 * attached view, an email, and load and retry requests, and FetchingAccountView offers loading,
 * offline, error, success and ready callbacks. Each of the two error screens has its own
 * single-method onRetry listener.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.LiveData;

public interface FetchingAccountPresenter {
    void attachView(FetchingAccountView fetchingAccountView);

    void load();

    void retry();

    void setEmail(String str);

    public interface FetchingAccountView {
        void bindEmail(LiveData<String> liveData);

        void onAccountReady();

        void showError();

        void showLoading();

        void showOffline();

        void showSuccess();
    }

    public interface OfflineErrorListener {
        void onRetry();
    }

    public interface OopsErrorListener {
        void onRetry();
    }
}
