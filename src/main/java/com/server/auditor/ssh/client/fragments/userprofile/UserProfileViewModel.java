/*
 * Drives the user profile screen in two directions: it turns account states from a data provider
 * into calls on the attached Callbacks, and it turns screen actions into calls on an action
 * service. loadUserAccount and reloadUserAccount both subscribe again to the provider's LiveData
 * under the view's lifecycle, and each first drops the earlier subscription. Results come back
 * through the listener methods onDelete through onSave, which map to error, progress, dialog and
 * navigation calls on the view. attachView must come before any call that goes through
 * requireView. When the ViewModel is cleared, it calls refresh on the provider.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.passwordstrength.ChangeEmailInteractorImpl;
import com.server.auditor.ssh.client.app.passwordstrength.DataProvider;
import com.server.auditor.ssh.client.app.passwordstrength.HostCallback;
import com.server.auditor.ssh.client.app.passwordstrength.NavHeaderPresenterImpl;
import com.server.auditor.ssh.client.models.ActiveUserAccount;
import com.server.auditor.ssh.client.models.AnonymousUserAccount;
import com.server.auditor.ssh.client.models.EmailPendingAccount;
import com.server.auditor.ssh.client.models.EmptyState;
import com.server.auditor.ssh.client.models.ErrorAccount;
import com.server.auditor.ssh.client.models.ErrorState;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.LoggedOutAccount;
import com.server.auditor.ssh.client.models.StudentPremiumState;
import com.server.auditor.ssh.client.models.SyncState;

public final class UserProfileViewModel extends ViewModel implements UserProfileView, DataProvider.Listener, HostCallback.SessionCallback {
    /**
     * Both collaborators receive this instance as their listener, so their results arrive through
     * the on methods below; both are built from the AppPreferences singleton.
     */
    private final DataProvider accountRepository = new NavHeaderPresenterImpl(AppPreferences.getInstance().getAccountStorage(), AppPreferences.getInstance().getServiceHelper(), this);
    private final HostCallback actionService = new ChangeEmailInteractorImpl(AppPreferences.getInstance().getServiceHelper(), this);
    /**
     * Set by attachView and never cleared in this class; it is read only through requireView.
     */
    private UserProfileView.Callbacks view;
    /**
     * Holds the LiveData observed last, so the next observeUserAccount can remove its observers
     * before subscribing again.
     */
    private LiveData<SyncState> userAccountLiveData;

    public static final UserProfileView.Callbacks requireView(UserProfileViewModel userProfileViewModel) {
        UserProfileView.Callbacks callbacks = userProfileViewModel.view;
        if (callbacks == null) {
            // With no view attached, throw null raises a NullPointerException, so attachView must
            // run before any method that uses requireView.
            throw null;
        }
        return callbacks;
    }

    private final void observeUserAccount() {
        LiveData<SyncState> liveData = this.userAccountLiveData;
        if (liveData != null) {
            // Without this removal, each reload would add one more observer, and every state would
            // be handled once per earlier subscription that used the same owner.
            liveData.removeObservers(requireView(this).getLifecycleOwner());
        }
        // getData is called again on every load, and whatever it returns becomes the tracked
        // LiveData.
        LiveData<SyncState> data = this.accountRepository.getData();
        data.observe(requireView(this).getLifecycleOwner(), new Observer<SyncState>() {
            @Override
            public final void onChanged(SyncState state) {
                // Null states are ignored. Each non-null state first resets the view and then is
                // sent to one branch, chosen by the first instanceof check it matches; a state
                // that matches none gets only the reset.
                if (state != null) {
                    String message = "on observe useraccount is " + state;
                    requireView(UserProfileViewModel.this).resetView();
                    // EmailPendingAccount gets only resetStatus, and ActiveUserAccount gets
                    // nothing beyond resetView.
                    if (state instanceof EmailPendingAccount) {
                        requireView(UserProfileViewModel.this).resetStatus();
                    } else if (!(state instanceof ActiveUserAccount)) {
                        if (state instanceof ErrorAccount) {
                            requireView(UserProfileViewModel.this).resetStatus();
                            UserProfileView.Callbacks callbacks = requireView(UserProfileViewModel.this);
                            boolean hasTeamKey = state.hasTeamKey();
                            ErrorAccount account = (ErrorAccount) state;
                            // ErrorAccount shows full account details, with the team-key flag
                            // taken from the state's hasTeamKey.
                            callbacks.showUserAccount(hasTeamKey, account.getLastSyncTime(), account.getSyncCount(), account.getStorageUsed(), account.getSyncStatus());
                        } else if (state instanceof LoggedOutAccount) {
                            requireView(UserProfileViewModel.this).resetStatus();
                            UserProfileView.Callbacks callbacks = requireView(UserProfileViewModel.this);
                            boolean hasTeamKey = state.hasTeamKey();
                            LoggedOutAccount account = (LoggedOutAccount) state;
                            callbacks.showSyncStatus(hasTeamKey, account.getLastSyncTime(), account.getSyncCount(), account.getStorageUsed(), account.getSyncStatus());
                            if (account.getEmail().length() > 0) {
                                requireView(UserProfileViewModel.this).showEmail(account.getEmail());
                                requireView(UserProfileViewModel.this).showEmptyState();
                            }
                        } else if (state instanceof ExpiredState) {
                            // ExpiredState, EmptyState and ErrorState skip resetStatus and only
                            // pass the state to their matching show method.
                            requireView(UserProfileViewModel.this).showLoadingState((ExpiredState) state);
                        } else if (state instanceof StudentPremiumState) {
                            requireView(UserProfileViewModel.this).resetStatus();
                            requireView(UserProfileViewModel.this).showTeamKeyState((StudentPremiumState) state);
                        } else if (state instanceof EmptyState) {
                            requireView(UserProfileViewModel.this).showEmptyListState((EmptyState) state);
                        } else if (state instanceof ErrorState) {
                            requireView(UserProfileViewModel.this).showErrorState((ErrorState) state);
                        } else if (state instanceof AnonymousUserAccount) {
                            // resetView runs a second time here, after resetStatus and before the
                            // unknown state is shown.
                            requireView(UserProfileViewModel.this).resetStatus();
                            requireView(UserProfileViewModel.this).resetView();
                            requireView(UserProfileViewModel.this).showUnknownState();
                        }
                    }
                }
            }
        });
        // Stored only after observe has been registered, so the next call removes this
        // subscription.
        this.userAccountLiveData = data;
    }

    @Override
    public void attachView(UserProfileView.Callbacks view) {
        this.view = view;
    }

    @Override
    public void deleteAccount(String password) {
        requireView(this).showProgress();
        // Progress is shown before the password is passed on; in this class, only onDismiss calls
        // hideProgress.
        this.actionService.onSelected(password);
    }

    @Override
    public void loadUserAccount() {
        observeUserAccount();
    }

    @Override
    public void onDelete(String str) {
        requireView(this).showError(str);
    }

    @Override
    public void onDismiss() {
        requireView(this).hideProgress();
    }

    @Override
    public void onOpen() {
        requireView(this).showChangePassword();
    }

    @Override
    public void onRefresh() {
        requireView(this).onEmailSubmitted();
    }

    @Override
    public void onRename(String str) {
        // The text becomes the dialog title, and the message and tag are left empty.
        requireView(this).showDialog(str, "", "");
    }

    @Override
    public void onSave(String str, String str2, String str3) {
        requireView(this).showDialog(str, str2, str3);
    }

    @Override
    public void onServiceCallback(int i2, Bundle bundle) {
        // An action other than the two checked below, including a missing one, leaves the callback
        // unhandled.
        String string = bundle.getString("bundle_action", "");
        if (kotlin.jvm.internal.Intrinsics.areEqual((Object) string, (Object) "action_logout")) {
            requireView(this).logout();
        } else if (kotlin.jvm.internal.Intrinsics.areEqual((Object) string, (Object) "action_change_email")) {
            requireView(this).onEmailChanged();
            // Only the change-email result goes to the action service, after the view is told the
            // email changed; logout is handled by the view alone.
            this.actionService.onResult(i2, bundle);
        }
    }

    @Override
    public void reloadUserAccount() {
        observeUserAccount();
    }

    @Override
    public void startSync() {
        // Makes no view call, so unlike the other actions it does not need an attached view.
        this.actionService.onClose();
    }

    @Override
    public void updateCredentials(String newPassword, String confirmation) {
        // The progress text is shown before both strings are passed to the service; this method
        // does not compare them.
        requireView(this).showProgressMessage("Loading… Please wait.");
        this.actionService.onConfirm(newPassword, confirmation);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Calls refresh on the provider after super.onCleared and does not touch the view, so it
        // runs even when no view is attached.
        this.accountRepository.refresh();
    }
}
