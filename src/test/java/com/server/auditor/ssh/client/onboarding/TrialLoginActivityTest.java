/*
 * Checks TrialLoginActivity, which receives an email and a password as extras and signs in with
 * them when its button is pressed. Each test first adds the account on the test sync server. With
 * a normal minimum version the screen finishes with result 1 and the app is logged in. With a
 * minimum version above the app's, it opens the main screen with VIEW_OUTDATE_ALERT and stays
 * logged out.
 */
package com.server.auditor.ssh.client.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.waitFor;

import android.content.Intent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServerRule;

/** Sign-in right after the trial registration, with the name and password the registration handed over. */
@RunWith(RobolectricTestRunner.class)
public class TrialLoginActivityTest {

    private static final String EMAIL = "trial@example.com";
    private static final String PASSWORD = "a long passphrase nobody has used";

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    /**
     * Kept in a field so the first test can drive the lifecycle after the screen has finished.
     */
    private ActivityController<TrialLoginActivity> controller;

    /**
     * Builds the screen with the two extras a finished trial registration passes on; the intent
     * needs no component because buildActivity sets it.
     */
    private TrialLoginActivity open() {
        Intent intent = new Intent()
                .putExtra(TrialLoginActivity.NAME_EXTRA, EMAIL)
                .putExtra(TrialLoginActivity.PASSWORD_EXTRA, PASSWORD);
        controller = Robolectric.buildActivity(TrialLoginActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void loginButtonSignsInTheNewAccount() {
        // addAccount is given the hashed password, the same form checkPassword compares in the
        // other tests.
        rule.server().addAccount(EMAIL, HexUtils.hash(PASSWORD));
        TrialLoginActivity activity = open();
        activity.findViewById(R.id.login_button).performClick();
        waitFor(activity::isFinishing);

        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(AppPreferences2.getInstance().isLoggedIn());
        // The account's sync runs on after the screen is gone.
        controller.pause().stop().destroy();
        assertEquals("success", SyncServerRule.syncEnd());
    }

    @Test
    public void tooOldAppOpensTheMainScreenWithTheUpdateAlert() {
        rule.server().addAccount(EMAIL, HexUtils.hash(PASSWORD));
        // 99.0 is above the app's version, so the login is refused and the outdated path is taken
        // instead of a sign-in.
        rule.server().setMinVersion("99.0");
        TrialLoginActivity activity = open();
        activity.findViewById(R.id.login_button).performClick();
        waitFor(activity::isFinishing);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SshNavigationDrawerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("VIEW_OUTDATE_ALERT", started.getAction());
        // The refused login leaves nothing stored, so the app reports it is not logged in.
        assertFalse(AppPreferences2.getInstance().isLoggedIn());
    }
}
