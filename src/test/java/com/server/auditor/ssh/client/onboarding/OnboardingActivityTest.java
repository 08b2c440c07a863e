/*
 * Covers the two exits from OnboardingActivity. Signing in through LoginActivity, whose result 1
 * makes the onboarding screen finish with RESULT_OK, leaves the user without a premium plan. The
 * finish button ends the screen with RESULT_CANCELED. The screen is started through its static
 * start method from a plain host activity, and the request code passes through unchanged.
 */
package com.server.auditor.ssh.client.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A pro-only feature's onboarding screen: sign in from it, or leave it; no plan is granted. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Test
    public void signingInFromTheFeatureScreenAnswersOkWithoutAPlan() {
        // A bare Activity serves as the caller; only the intent it records is used.
        Activity feature = Robolectric.buildActivity(Activity.class).setup().get();
        OnboardingActivity.start(feature, 112);
        ShadowActivity.IntentForResult opened = shadowOf(feature).getNextStartedActivityForResult();
        // The request code given to start comes back on the recorded intent, so the caller can
        // match the result to it.
        assertEquals(112, opened.requestCode);

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, opened.intent).setup().get();
        activity.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals("sa_action_login", login.intent.getAction());

        // receiveResult hands the login intent back with result code 1, the value the login screen
        // sets after a sign-in in the other tests.
        shadowOf(activity).receiveResult(login.intent, 1, new Intent());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Signing in finishes the screen but leaves the account off the premium plan.
        assertFalse(AppPreferences2.getInstance().isPremium());
    }

    @Test
    public void notNowLeavesWithoutSigningIn() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();

        activity.findViewById(R.id.finish_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
