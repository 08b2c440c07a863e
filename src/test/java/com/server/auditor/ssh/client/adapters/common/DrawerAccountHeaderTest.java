/*
 * Drives the main screen's drawer header through the account states it can show. signIn stores the
 * API key and the plan fields in preferences, and the header views are then checked in place. As
 * the tests use them, header view 1 is the profile row, 2 is the sign-in promo and 3 is the trial
 * row. Clicks are checked through the next started activity, the latest alert dialog or the
 * purchase requests BillingStore records.
 */
package com.server.auditor.ssh.client.adapters.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.billing.BillingStore;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.navigation.TermiusTrialExpiredActivity;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;

/**
 * The main screen's drawer header: it shows the account's plan as the last account fetch stored it,
 * and its rows lead to sign-in, the store, the plan screen or the account page.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerAccountHeaderTest {

    /**
     * BillingStore is reached through static methods, so without this reset the purchase requests
     * recorded by one test would still be there in the next.
     */
    @After
    public void clearStore() {
        BillingStore.resetForTest();
    }

    @Test
    public void signedOutHeaderOffersSignInAndASignedInOneOpensTheAccount() {
        // The screen starts signed out, which is why only the promo header is expected to be
        // visible.
        SshNavigationDrawerActivity activity = mainScreen().get();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        View promo = navigation.getHeaderView(2);
        assertEquals(View.VISIBLE, promo.getVisibility());
        promo.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Besides the target class, the sign-in intent must carry this action.
        assertEquals("sa_action_login", login.getAction());

        // A Free plan with no team and 0 days left switches the header from the promo to the
        // profile row; for this plan the sync line stays hidden.
        signIn("Free", null, 0);
        View profile = navigation.getHeaderView(1);
        assertEquals(View.VISIBLE, profile.getVisibility());
        assertEquals(View.GONE, promo.getVisibility());
        assertEquals("user@example.com", text(profile, R.id.title));
        assertEquals(View.GONE, profile.findViewById(R.id.sync_title).getVisibility());
        profile.performClick();
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialHeaderCountsTheDaysLeftAndATeamTrialLeadsToTheAccountPage() {
        SshNavigationDrawerActivity activity = mainScreen().get();
        View trial = ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(3);

        // Ten days left uses the long-trial subtitle and two days the expiring one; both format
        // the day count into their string.
        signIn("Trial", null, 10);
        assertEquals(View.VISIBLE, trial.getVisibility());
        assertEquals(activity.getString(R.string.header_premium_subtitle_long_trial, 10), text(trial, R.id.trial_header_subtitle));
        signIn("Trial", null, 2);
        assertEquals(activity.getString(R.string.header_premium_subtitle_expiring_days, 2), text(trial, R.id.trial_header_subtitle));
        // The shown flag is set to false before the click so the trial-expired screen is expected
        // to start, and set to false again after it.
        TermiusTrialExpiredActivity.Companion.setShown(false);
        trial.findViewById(R.id.trial_header_learn_more).performClick();
        assertEquals(TermiusTrialExpiredActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TermiusTrialExpiredActivity.Companion.setShown(false);

        // A team trial one day past its end changes both texts, and the learn-more click then
        // opens a dialog naming the account e-mail instead of starting an activity.
        signIn("Trial", "Ops", -1);
        assertEquals(activity.getString(R.string.header_premium_subtitle_your_team_trial_has_expired), text(trial, R.id.trial_header_subtitle));
        assertEquals(activity.getString(R.string.header_trial_subtitle_learn_more_about_teams), text(trial, R.id.trial_header_learn_more));
        trial.findViewById(R.id.trial_header_learn_more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("user@example.com"));
    }

    @Test
    public void endedSubscriptionOffersToReactivateAndARunningOneShowsTheSync() {
        SshNavigationDrawerActivity activity = mainScreen().get();
        View profile = ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(1);

        // A Premium period that ended three days ago shows the expired subtitle and a reactivate
        // row, and clicking that row records a purchase request for the annual_v5_99.00 product.
        signIn("Premium", null, -3);
        assertEquals(View.VISIBLE, profile.getVisibility());
        assertEquals(activity.getString(R.string.header_premium_subtitle_subscription_expired), text(profile, R.id.subtitle));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.reactivate_title).getVisibility());
        profile.findViewById(R.id.reactivate_title).performClick();
        assertEquals(Collections.singletonList("annual_v5_99.00"), BillingStore.getPurchaseRequests());

        // Thirty days left hides both the reactivate row and the subtitle, and the sync line shows
        // the no-sync text.
        signIn("Premium", null, 30);
        assertEquals(View.GONE, profile.findViewById(R.id.reactivate_title).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.subtitle).getVisibility());
        assertEquals(activity.getString(R.string.no_sync), text(profile, R.id.sync_title));
    }

    /** Signs in and stores the plan as the account fetch does: its type, team and period. */
    private static void signIn(String planType, String teamName, int daysLeft) {
        // The API key's user name is the e-mail the header and the team-trial dialog are checked
        // for.
        AppPreferences2.getInstance().setApiKey(new ApiKey("user@example.com", "key", "", "", null));
        // The extra hour puts the end past the whole number of days, so time spent during the test
        // does not drop the count; for example, daysLeft 2 gives now plus 2 days and 1 hour, and
        // -3 gives a time 71 hours in the past.
        Instant until = Instant.now().plus(daysLeft, ChronoUnit.DAYS).plus(1, ChronoUnit.HOURS);
        // The period always spans 60 days ending at until, and commit writes synchronously before
        // idle lets the screen react.
        AppPreferences2.getInstance().getPreferences().edit()
                .putString("key_account_plan_type", planType)
                .putString("key_account_team_name", teamName)
                .putString("key_account_period_from", until.minus(60, ChronoUnit.DAYS).toString())
                .putString("key_account_period_until", until.toString())
                .commit();
        idle();
    }

    private static String text(View header, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) header.findViewById(id)).getText().toString();
    }
}
