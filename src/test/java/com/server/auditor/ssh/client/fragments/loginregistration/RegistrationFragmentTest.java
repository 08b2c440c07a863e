/*
 * Drives the registration mode of LoginActivity against the test sync server. open() builds the
 * activity with the registration action, and each test types an email and password and taps the
 * same login button that the sign-in screen uses. A new email creates the server account and
 * stores the login state. An email the server already knows brings up the existing-account dialog,
 * whose positive button switches to LoginFragment with the email kept.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static com.server.auditor.ssh.client.fragments.loginregistration.SignInScreens.tap;
import static com.server.auditor.ssh.client.fragments.loginregistration.SignInScreens.type;
import static testsupport.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import syncserver.SyncServerRule;

/** Create an account from the registration screen against the replacement sync server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {

    private static final String EMAIL = "new@example.com";
    private static final String PASSWORD = "a long passphrase nobody has used";

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    /**
     * The intent names no component; Robolectric's buildActivity sets LoginActivity as its target,
     * and the action alone chooses registration.
     */
    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent().setAction("sa_action_registration"))
                .setup().get();
    }

    @Test
    public void newUserRegistersAndIsSignedIn() {
        LoginActivity activity = open();
        type(activity, R.id.editTextLogin, EMAIL);
        type(activity, R.id.editTextPassword, PASSWORD);
        tap(activity, R.id.login_button);
        // The activity finishes only after the server has answered, which is why the account and
        // login state are checked after this wait.
        waitFor(activity::isFinishing);

        assertEquals(1, shadowOf(activity).getResultCode());
        assertNotNull(rule.server().getAccount(EMAIL));
        assertTrue(AppPreferences2.getInstance().isLoggedIn());
        assertEquals(EMAIL, AppPreferences2.getInstance().getApiKey().getUsername());
    }

    @Test
    public void usedEmailSwitchesToLoginWithTheEmail() {
        // The account already exists, so registering with this email cannot create a new one.
        rule.server().addAccount(EMAIL, HexUtils.hash(PASSWORD));
        LoginActivity activity = open();
        type(activity, R.id.editTextLogin, EMAIL);
        type(activity, R.id.editTextPassword, PASSWORD);
        tap(activity, R.id.login_button);
        String title = activity.getString(R.string.existing_account);
        // Waits for the dialog with the existing-account title, not just any dialog, before
        // pressing its button.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The switch to LoginFragment happens through the fragment manager, so the container is
        // polled until that fragment is there.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        // After the switch, the screen shows the already-have-an-account view, keeps the typed
        // email, and uses the login screen's title.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alreadyHaveAnAccountView).getVisibility());
        assertEquals(EMAIL, ((MaterialEditText) activity.findViewById(R.id.editTextLogin)).getText().toString());
        assertEquals(activity.getString(R.string.login_screen), activity.getSupportActionBar().getTitle().toString());
    }
}
