/*
 * Drives the outdated-app path against the test sync server held by the SyncServerRule. A
 * signed-in account is put behind a minimum version of 999.0, and a direct login call shows the
 * server answering 490. The main screen, started with the VIEW_OUTDATE_ALERT action, is checked to
 * open UpdateInfoActivity. On that screen the install button ends in a link dialog. The logout
 * button, once its confirmation is accepted, clears the stored API key and sends the user to the
 * splash screen.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import syncserver.SyncServerRule;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoActivityTest {

    /**
     * The rule is public and annotated so JUnit runs it around the test; the server's state is
     * reached through sync.server().
     */
    @Rule
    public SyncServerRule sync = new SyncServerRule();

    @Test
    public void outdatedVersionGetsForcedUpdateScreenWithInstallAndLogout() throws Exception {
        sync.signInHere("old@example.com", "secret-pass-1");
        // A minimum version of 999.0 lies above the app's own version, so the server refuses the
        // login below; it has to be set before that call.
        sync.server().setMinVersion("999.0");
        // The login goes straight through the REST interface and runs synchronously with
        // execute(), so the status code is known before any screen is built.
        int code = RetrofitHelper.getSyncRestInterface()
                .login(new UserAuthModel("old@example.com", "secret-pass-1")).execute().code();
        assertEquals(490, code);

        // Sign-in hands a 490 to the main screen as VIEW_OUTDATE_ALERT.
        Intent outdated = new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                SshNavigationDrawerActivity.class).setAction("VIEW_OUTDATE_ALERT");
        // try-with-resources closes each controller as its block ends, the inner update screen
        // before the main screen.
        try (ActivityController<SshNavigationDrawerActivity> main =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class, outdated).setup()) {
            // The main screen starts the update screen during setup(), so its next started intent
            // is checked here and then reused to build UpdateInfoActivity.
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(UpdateInfoActivity.class.getName(), next.getComponent().getClassName());

            try (ActivityController<UpdateInfoActivity> controller =
                         Robolectric.buildActivity(UpdateInfoActivity.class, next).setup()) {
                UpdateInfoActivity activity = controller.get();
                activity.findViewById(R.id.install_update_button).performClick();
                // idle() runs the main looper so the dialog exists before it is looked up.
                idle();
                // No app here opens the store or site link, so the link is shown in a dialog.
                AlertDialog linkDialog = ShadowAlertDialog.getLatestAlertDialog();
                assertNotNull(linkDialog);
                linkDialog.dismiss();

                activity.findViewById(R.id.logout_button).performClick();
                // getLatestAlertDialog now returns the logout confirmation, because the link
                // dialog was already shown and dismissed.
                AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                // A null API key shows that the confirmed logout cleared the saved sign-in.
                assertNull(AppPreferences2.getInstance().getApiKey());
                assertEquals(SplashScreenActivity.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }
}
