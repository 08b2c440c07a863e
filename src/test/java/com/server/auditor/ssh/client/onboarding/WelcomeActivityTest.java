/*
 * Tests the three buttons of WelcomeActivity. Login starts LoginActivity for a result, and its
 * answer 1 finishes the welcome screen with RESULT_OK and sets the onboarding flag. Create account
 * starts trial registration, and its answer 2 with name and password extras starts
 * TrialLoginActivity while the welcome screen stays open. Finish sets the flag and ends without a
 * premium plan. The flag is read through onboarded().
 */
package com.server.auditor.ssh.client.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The welcome screen: sign in, create an account, or skip the onboarding. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Reads the onboarding flag from the app preferences, false when it was never written.
     */
    private boolean onboarded() {
        return AppPreferences2.getInstance().getPreferences().getBoolean(WelcomeActivity.ONBOARDING_KEY, false);
    }

    @Test
    public void loginOpensTheLoginScreenAndItsSignInEndsTheOnboarding() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());

        activity.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("sa_action_login", started.intent.getAction());
        // The flag stays unset until the login screen's result arrives.
        assertFalse(onboarded());

        // Result code 1 is the login screen's answer after a sign-in, which ends the onboarding.
        shadowOf(activity).receiveResult(started.intent, 1, new Intent());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(onboarded());
    }

    @Test
    public void createAccountOpensTrialRegistrationThenTheTrialSignIn() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        activity.findViewById(R.id.create_account_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("sa_action_registration_for_trial", started.intent.getAction());

        Intent registered = new Intent().putExtra(TrialLoginActivity.NAME_EXTRA, "new@example.com")
                .putExtra(TrialLoginActivity.PASSWORD_EXTRA, "secret");
        // Result code 2 carrying the name and password extras is answered by starting
        // TrialLoginActivity with the same name.
        shadowOf(activity).receiveResult(started.intent, 2, registered);

        Intent trialLogin = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrialLoginActivity.class.getName(), trialLogin.getComponent().getClassName());
        assertEquals("new@example.com", trialLogin.getStringExtra(TrialLoginActivity.NAME_EXTRA));
        // The welcome screen stays open here, unlike after a sign-in or a skip.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void skipEndsTheOnboardingOnTheFreePlan() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // Skipping finishes the screen and sets the flag without granting a premium plan.
        activity.findViewById(R.id.finish_button).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(onboarded());
        assertFalse(AppPreferences2.getInstance().isPremium());
    }
}
