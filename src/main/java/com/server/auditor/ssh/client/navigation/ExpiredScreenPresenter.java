/*
 * Turns account fetch status strings into screen states on a FetchingAccountView, and lives as a
 * ViewModel. attachView stores the view and hands it the fetch status LiveData from AppServices.
 * setEmail maps each status string to one view call; on "success", the stored expired-screen type
 * picks between error and success. Every branch uses the stored view, so attachView must run
 * before setEmail. retry asks AppServices to fetch the account again.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.ViewModel;

import androidx.lifecycle.LiveData;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.AppServices;

public final class ExpiredScreenPresenter extends ViewModel implements FetchingAccountPresenter {

    private com.server.auditor.ssh.client.navigation.FetchingAccountPresenter.FetchingAccountView view;

    /**
     * A null or empty "expired_screen_type" preference leads to showError; "" is also the default
     * when the key is unset. Any other value leads to showSuccess.
     */
    private void applyExpiredScreenType() {
        CharSequence screenType = AppPreferences2.getInstance().getPreferences().getString("expired_screen_type", "");
        boolean isEmpty;
        if (screenType != null && screenType.length() != 0) {
            isEmpty = false;
        } else {
            isEmpty = true;
        }

        if (isEmpty) {
            this.view.showError();
        } else {
            this.view.showSuccess();
        }

    }

    @Override
    public void load() {
    }

    @Override
    public void attachView(FetchingAccountView view) {
        this.view = view;
        LiveData<String> email = AppServices.getInstance().getAccountFetchStatus();
        this.view.bindEmail(email);
    }

    public void handleOfflineError(OfflineErrorListener listener) {
        listener.onRetry();
    }

    public void handleOopsError(OopsErrorListener listener) {
        listener.onRetry();
    }

    // Dispatches on the account fetching status.
    @Override
    public void setEmail(String email) {
        // Hash codes only narrow the choice, and each case re-checks with equals, so an unrelated
        // string with the same hash does nothing. Unknown statuses fall through silently, and both
        // "" and "processing" show loading.
        switch(email.hashCode()) {
            case -1867169789:
                if (!email.equals("success")) {
                    return;
                }
                applyExpiredScreenType();
                break;
            case -1548612125:
                if (email.equals("offline")) {
                    view.onAccountReady();
                }
                break;
            case -1281977283:
                if (email.equals("failed")) {
                    view.showOffline();
                }
                break;
            case 0:
                if (email.equals("")) {
                    view.showLoading();
                }
                break;
            case 422194963:
                if (email.equals("processing")) {
                    view.showLoading();
                }
        }

    }

    @Override
    public void retry() {
        AppServices.getInstance().fetchAccount();
    }
}
