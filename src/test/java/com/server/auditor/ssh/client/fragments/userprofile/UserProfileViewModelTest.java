/*
 * Tests UserProfileViewModel on its own, with a recording Screen in place of the real account
 * screen. Screen builds a bare AppCompatActivity, takes the view model from that activity's
 * ViewModelProvider and attaches itself. Every callback the view model makes then lands as a
 * string in Screen.calls. The tests drive the view model, or write the shared preferences, and
 * wait on the main looper until an expected entry appears. For the email change they also check
 * the sync server's accounts and the stored API key.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.waitFor;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.models.EmptyState;
import com.server.auditor.ssh.client.models.ErrorState;
import com.server.auditor.ssh.client.models.ExpiredState;
import com.server.auditor.ssh.client.models.StudentPremiumState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import syncserver.SyncServerRule;

/**
 * The account screen's view model: the plan read from the server reaches the screen as its state,
 * and a change of email goes to the server and, once accepted, becomes the signed-in username.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileViewModelTest {

    /**
     * Provides the sync server the view model talks to; its sign-in runs first in each test.
     */
    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @Test
    public void planFromTheAccountFetchIsShown() throws Exception {
        rule.signInHere("free@example.com", HexUtils.hash("secret"));
        Screen screen = new Screen();
        UserProfileViewModel viewModel = screen.viewModel();
        viewModel.loadUserAccount();
        // Waiting for resetView confirms the load has started before the sync is triggered.
        waitFor(() -> screen.calls.contains("resetView"));

        // The app reads the account as it syncs (asked here rather than left to the foreground
        // tracker, whose cold-start flag outlives one test); the server keeps every account on the free plan.
        App.getInstance().startFullSync();
        // Both must hold: the view model has shown the unknown state, and the app's account fetch
        // has finished successfully.
        waitFor(() -> screen.calls.contains("showUnknownState")
                && "success".equals(AppServices.INSTANCE.getAccountFetchStatus().getValue()));

        // A personal trial with five days left, as the fetch stores it.
        AppPreferences2.getInstance().getPreferences().edit()
                .putString("key_account_period_from", Instant.now().minus(9, ChronoUnit.DAYS).toString())
                .putString("key_account_period_until", Instant.now().plus(5, ChronoUnit.DAYS).plus(1, ChronoUnit.HOURS).toString())
                .putString("key_account_plan_type", "Trial").commit();
        // The 5 sits in the lastSyncTime slot of the recorded string, because Screen keeps only
        // the first two arguments of showSyncStatus; the trial written above ends five days and an
        // hour from now.
        waitFor(() -> screen.calls.contains("showSyncStatus true 5"));
        // No showEmail entry may appear at any point; the whole call log becomes the failure
        // message.
        assertTrue(screen.calls.toString(), !screen.calls.contains("showEmail"));
    }

    @Test
    public void changedEmailReachesTheServerAndBecomesTheUsername() throws Exception {
        rule.signInHere("old@example.com", HexUtils.hash("secret"));
        Screen screen = new Screen();
        UserProfileViewModel viewModel = screen.viewModel();
        // Routes the app's service callbacks to the view model, so the server's answer to the
        // email change reaches it.
        App.getInstance().setServiceCallbackReceiver(viewModel::onServiceCallback);

        // A wrong password is refused; the view model reports it through showDialog instead of
        // changing the email.
        viewModel.updateCredentials("taken@example", "wrong");
        waitFor(() -> screen.calls.stream().anyMatch(c -> c.startsWith("showDialog")));
        // The expected string follows Screen's format: the title, then " | ", then the message
        // with the tag appended directly.
        assertEquals("showDialog taken@example | Wrong password.", screen.last("showDialog"));

        viewModel.updateCredentials("new@example.com", "secret");
        // onEmailSubmitted is the view model's signal that the server accepted the change. After
        // it, the server knows only the new email and the stored API key carries it.
        waitFor(() -> screen.calls.contains("onEmailSubmitted"));
        assertNotNull(rule.server().getAccount("new@example.com"));
        assertNull(rule.server().getAccount("old@example.com"));
        assertEquals("new@example.com", AppPreferences2.getInstance().getApiKey().getUsername());
    }

    /** Stands for the account screen: records what the view model asks of it. */
    private static final class Screen implements UserProfileView.Callbacks {
        /**
         * Callback names in call order, some with arguments, matched by the tests with contains,
         * startsWith and last.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * A real activity gives the view model a lifecycle owner and a ViewModelStore.
         */
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        UserProfileViewModel viewModel() {
            // ViewModelProvider keyed on this activity returns the same view model on every call
            // for it.
            UserProfileViewModel viewModel = new ViewModelProvider(activity).get(UserProfileViewModel.class);
            // Attaching this Screen is what makes the view model's callbacks land in calls.
            viewModel.attachView(this);
            return viewModel;
        }

        /**
         * Scans the whole log and keeps the last match, so the newest entry with the prefix wins;
         * returns null when none matches.
         */
        String last(String prefix) {
            String found = null;
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    found = call;
                }
            }
            return found;
        }

        @Override public LifecycleOwner getLifecycleOwner() { return activity; }
        @Override public void hideProgress() { calls.add("hideProgress"); }
        @Override public void logout() { calls.add("logout"); }
        @Override public void onEmailChanged() { calls.add("onEmailChanged"); }
        @Override public void onEmailSubmitted() { calls.add("onEmailSubmitted"); }
        @Override public void resetStatus() { calls.add("resetStatus"); }
        @Override public void resetView() { calls.add("resetView"); }
        @Override public void showChangePassword() { calls.add("showChangePassword"); }
        @Override public void showDialog(String title, String message, String tag) {
            // Title and message are split by " | ", while the tag follows the message with no
            // separator.
            calls.add("showDialog " + title + " | " + message + tag);
        }
        @Override public void showEmail(String email) { calls.add("showEmail"); }
        @Override public void showEmptyListState(EmptyState state) { calls.add("showEmptyListState"); }
        @Override public void showEmptyState() { calls.add("showEmptyState"); }
        @Override public void showError(String message) { calls.add("showError " + message); }
        @Override public void showErrorState(ErrorState errorState) { calls.add("showErrorState"); }
        @Override public void showLoadingState(ExpiredState expiredState) { calls.add("showLoadingState"); }
        @Override public void showProgress() { calls.add("showProgress"); }
        @Override public void showProgressMessage(String message) { calls.add("showProgressMessage"); }
        @Override public void showSyncStatus(boolean hasTeamKey, long lastSyncTime, long syncCount, long storageUsed, int syncStatus) {
            // Records only hasTeamKey and lastSyncTime; the other counters are left out of the
            // string the tests match.
            calls.add("showSyncStatus " + hasTeamKey + " " + lastSyncTime);
        }
        @Override public void showTeamKeyState(StudentPremiumState state) { calls.add("showTeamKeyState"); }
        @Override public void showUnknownState() { calls.add("showUnknownState"); }
        @Override public void showUserAccount(boolean hasTeamKey, long lastSyncTime, long syncCount, long storageUsed, int syncStatus) {
            calls.add("showUserAccount " + hasTeamKey + " " + lastSyncTime);
        }
    }
}
