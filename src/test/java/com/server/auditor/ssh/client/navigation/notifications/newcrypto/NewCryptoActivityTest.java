/*
 * Exercises the NewCryptoActivity migration wizard against the test sync server. The main test
 * signs in with keys and steps through two screens with the same enable_button. It waits for the
 * server to record a mailed verification code and shows that a wrong code is refused and the form
 * reopened. It then migrates with the mailed code and proves a fresh device signs in with the new
 * password. The other tests check that the next step still appears after the activity is
 * recreated, and that the second password-strength suggestion shows or hides as the typed password
 * changes.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServerRule;

@RunWith(RobolectricTestRunner.class)
public class NewCryptoActivityTest {

    /**
     * Account name shared by the two tests that sign in through signInWithKeys.
     */
    private static final String USER = "crypto@example.com";
    private static final String NEW_PASSWORD = "violet-harbour-engine-71";

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    @Test
    public void wizardRefusesWrongCodeAndMigratesWithTheMailedOneAfterWhichTheNewPasswordSignsIn() throws Exception {
        // Signs this device in to an account with keys under the old password, so the later
        // checkPassword calls and the fresh-device login test a real change.
        sync.signInWithKeys(USER, "old-pass-1");

        try (ActivityController<NewCryptoActivity> controller =
                     Robolectric.buildActivity(NewCryptoActivity.class).setup()) {
            NewCryptoActivity activity = controller.get();
            idle();
            // enable_button is the id on both the landing and the before-you-proceed screens, so
            // it is looked up again after each idle().
            activity.findViewById(R.id.enable_button).performClick();   // landing
            idle();
            activity.findViewById(R.id.enable_button).performClick();   // before you proceed
            idle();

            // The code goes out by email as soon as the code screen opens.
            waitFor(() -> sync.server().getVerificationCode(USER) != null);
            String mailed = sync.server().getVerificationCode(USER);

            EditText code = activity.findViewById(R.id.enter_verification_code_field);
            EditText password = activity.findViewById(R.id.enter_new_password_field);
            // Lowercase text is typed to show that the field turns it to upper case, as asserted
            // just below.
            code.setText("zzzzzz");
            password.setText(NEW_PASSWORD);
            // The click waits until continue turns enabled once both fields are set.
            waitFor(() -> activity.findViewById(R.id.continue_button).isEnabled());
            assertEquals("ZZZZZZ", code.getText().toString());
            activity.findViewById(R.id.continue_button).performClick();
            // The server refuses the code: the form comes back for another try.
            waitFor(() -> activity.findViewById(R.id.enter_verification_code_layout).isEnabled());
            idle();
            // With no done_button in the view tree the wizard has not reached its last screen, and
            // checkPassword confirms the server still lacks the new password.
            assertNull(activity.findViewById(R.id.done_button));
            assertFalse(sync.server().checkPassword(USER, HexUtils.hash(NEW_PASSWORD)));

            // Only the code changes; the new password stays in its field from the first try.
            code.setText(mailed);
            waitFor(() -> activity.findViewById(R.id.continue_button).isEnabled());
            activity.findViewById(R.id.continue_button).performClick();
            waitFor(() -> activity.findViewById(R.id.done_button) != null);
            assertTrue(sync.server().checkPassword(USER, HexUtils.hash(NEW_PASSWORD)));
            // The local flag is checked as well as the server password, since both change on a
            // successful migration.
            assertTrue(AppPreferences2.getInstance().isNewCryptoEnabled());

            activity.findViewById(R.id.done_button).performClick();
            idle();
            assertTrue(activity.isFinishing());
            // RESULT_OK is what a caller of the wizard receives after done is pressed.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }

        // A fresh device signs in with the new password and reads the account's keys with it.
        SyncServerRule.freshDevice(null);
        AppPreferences2.getInstance().getSecureStorage().getPreferences().edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setAction("sa_action_login")).setup().get();
        ((EditText) login.findViewById(R.id.editTextLogin)).setText(USER);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(NEW_PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // Result code 1 is the answer the login screen gives after signing in, as the other tests
        // here also expect.
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void afterRotationTheNextStepShowsInTheNewActivity() {
        try (ActivityController<NewCryptoActivity> controller =
                     Robolectric.buildActivity(NewCryptoActivity.class).setup()) {
            idle();
            // recreate() rebuilds the activity as a rotation would, so controller.get() has to be
            // read after it to reach the new instance.
            controller.recreate();
            idle();
            NewCryptoActivity activity = controller.get();
            activity.findViewById(R.id.enable_button).performClick();   // landing
            idle();
            // A view from the before-you-proceed screen proves the click acted on the recreated
            // instance.
            assertNotNull(activity.findViewById(R.id.before_proceed_message_2));
        }
    }

    @Test
    public void oneSuggestionHidesTheSecondLeftByTheLastPassword() throws Exception {
        sync.signInWithKeys(USER, "old-pass-1");

        try (ActivityController<NewCryptoActivity> controller =
                     Robolectric.buildActivity(NewCryptoActivity.class).setup()) {
            NewCryptoActivity activity = controller.get();
            idle();
            activity.findViewById(R.id.enable_button).performClick();   // landing
            idle();
            activity.findViewById(R.id.enable_button).performClick();   // before you proceed
            idle();

            EditText password = activity.findViewById(R.id.enter_new_password_field);
            View second = activity.findViewById(R.id.password_strength_suggestion2);
            // "Password" and "password" differ only in case: the first leaves the second
            // suggestion visible, the second hides it.
            password.setText("Password");
            waitFor(() -> second.getVisibility() == View.VISIBLE);
            password.setText("password");
            waitFor(() -> second.getVisibility() == View.GONE);
        }
    }
}
