/*
 * Drives FetchingAccountActivity through an offline failure and a retry by switching the sync
 * server URL system property between an unreachable address and the rule's server. The account is
 * given an expired screen type, so the successful fetch finishes the screen with OK and stores
 * that type in preferences.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServerRule;

@RunWith(RobolectricTestRunner.class)
public class FetchingAccountActivityTest {

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    @Test
    public void offlineFetchOffersRetryAndExpiredAccountEndsOk() throws Exception {
        sync.signInHere("expired@example.com", "secret-pass-1");
        // This expired screen type is what the finished fetch must copy into preferences.
        sync.server().getAccount("expired@example.com").expiredScreenType = "TRIAL_PERSONAL";

        try (ActivityController<FetchingAccountActivity> controller =
                     Robolectric.buildActivity(FetchingAccountActivity.class).setup()) {
            FetchingAccountActivity activity = controller.get();
            // The rule's server URL is kept so that it can be restored before the retry.
            String serverUrl = System.getProperty(RetrofitHelper.SYNC_SERVER_URL_SETTING);

            // No answer from the server: the offline screen with its retry button.
            System.setProperty(RetrofitHelper.SYNC_SERVER_URL_SETTING, "http://localhost:1/");
            // The fetch is started by hand once the URL points nowhere.
            AppServices.getInstance().fetchAccount();
            waitFor(() -> current(activity) instanceof FetchingAccountOfflineErrorFragment);

            System.setProperty(RetrofitHelper.SYNC_SERVER_URL_SETTING, serverUrl);
            // Retry fetches again, this time from the restored server.
            activity.findViewById(R.id.retry_button).performClick();
            waitFor(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The empty default makes a missing preference fail the check.
            assertEquals("TRIAL_PERSONAL", AppPreferences2.getInstance().getPreferences()
                    .getString("expired_screen_type", ""));
        }
    }

    /**
     * Returns whichever fragment the activity currently shows in its container.
     */
    private static Fragment current(FetchingAccountActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
