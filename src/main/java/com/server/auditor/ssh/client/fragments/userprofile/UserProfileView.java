/*
 * The contract between the profile screen and the object that drives it. The driver side covers
 * attaching a view, loading and reloading the account, starting sync, updating credentials and
 * deleting the account. Callbacks is what the screen implements so it can be told what to show. A
 * view must be attached before the other calls, because UserProfileViewModel looks the view up on
 * each of them. onServiceCallback takes a result code and a Bundle from a background action and
 * routes them by the action named in the Bundle.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;

import com.server.auditor.ssh.client.models.EmptyState;
import com.server.auditor.ssh.client.models.ErrorState;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.StudentPremiumState;

public interface UserProfileView {

    /**
     * The screen also supplies its LifecycleOwner here, and the driver uses it to scope its
     * LiveData observation to the screen's lifecycle.
     */
    interface Callbacks {
        LifecycleOwner getLifecycleOwner();

        void hideProgress();

        void logout();

        void onEmailChanged();

        void onEmailSubmitted();

        void resetStatus();

        void resetView();

        void showChangePassword();

        void showDialog(String title, String message, String tag);

        void showEmail(String email);

        void showEmptyListState(EmptyState state);

        void showEmptyState();

        void showError(String message);

        void showErrorState(ErrorState errorState);

        void showLoadingState(ExpiredState expiredState);

        void showProgress();

        void showProgressMessage(String message);

        void showSyncStatus(boolean hasTeamKey, long lastSyncTime, long syncCount, long storageUsed, int syncStatus);

        void showTeamKeyState(StudentPremiumState state);

        void showUnknownState();

        void showUserAccount(boolean hasTeamKey, long lastSyncTime, long syncCount, long storageUsed, int syncStatus);
    }

    void attachView(Callbacks view);

    void deleteAccount(String passwordInput);

    void loadUserAccount();

    void onServiceCallback(int resultCode, Bundle resultData);

    void reloadUserAccount();

    void startSync();

    void updateCredentials(String passwordInput, String passwordConfirmationInput);
}
