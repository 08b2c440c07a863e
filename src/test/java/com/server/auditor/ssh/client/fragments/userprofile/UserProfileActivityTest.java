/*
 * Drives the account screen of a signed-in user through Robolectric against the sync server held
 * by SyncServerRule. Each test signs in through the rule before building UserProfileActivity, so
 * the screen starts with a signed-in user. It then clicks the screen's controls and waits on the
 * main looper with waitFor until the asynchronous result shows. Each result is checked against the
 * views, AppPreferences2 and the server's accounts. BillingStore keeps its recorded purchase
 * requests between tests, so it is reset after each one.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.billing.BillingStore;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.navigation.SplashScreenActivity;
import com.server.auditor.ssh.client.utils.DateFormatter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import syncserver.SyncServerRule;
import testsupport.Hosts;

/**
 * The account screen of a signed-in user: the free plan with the store's prices, buying and restoring
 * answer unpaid, sync now reaches the server and shows the time of the last sync, the email changes
 * through the dialog, the password change opens, and logout signs out and goes back to the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    /**
     * Gives each test its own sync server; the rule's sign-in has to run before the activity is
     * built so the screen reads a signed-in account.
     */
    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @After
    public void clearStore() {
        // Clears BillingStore's recorded purchase requests after each test; the singletonList
        // check in the first test would fail if requests from another test were still kept.
        BillingStore.resetForTest();
    }

    @Test
    public void freeAccountSubscriptionButtonsAnswerUnpaidAndSyncNowSyncs() throws Exception {
        rule.signInHere("user@example.com", HexUtils.hash("secret"));
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.premium_title);
        // The plan title fills in asynchronously, so the test waits for "Free" before reading the
        // price views.
        waitFor(() -> "Free".contentEquals(title.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_subscription_layout).getVisibility());
        assertEquals("$9.99", ((TextView) activity.findViewById(R.id.monthly_price_value_title)).getText().toString());
        assertEquals("$99.00", ((TextView) activity.findViewById(R.id.yearly_price_value_title)).getText().toString());
        // 17% matches the yearly $99.00 against twelve monthly payments of $9.99 ($119.88): 99.00
        // / 119.88 is about 0.826, a saving of about 17.4%.
        assertEquals("Save 17%", ((TextView) activity.findViewById(R.id.save_title)).getText().toString());

        activity.findViewById(R.id.monthly_subscription_button).performClick();
        // Exactly one purchase request, carrying the monthly product id, proves the click asked
        // the store to buy that product and nothing else.
        assertEquals(Collections.singletonList("monthly_v5_9.99"), BillingStore.getPurchaseRequests());
        activity.findViewById(R.id.restore_subscription).performClick();
        // Lets the restore request finish; afterwards the button must be enabled again and the
        // user must still not be premium.
        idle();
        assertTrue(activity.findViewById(R.id.restore_subscription).isEnabled());
        assertTrue(!AppPreferences2.getInstance().isPremium());

        // One second of slack: a sync stamped up to a second before the click still counts as this
        // one.
        long before = System.currentTimeMillis() - 1000;
        activity.findViewById(R.id.syncLinLay).performClick();
        // Both conditions are needed: a success status alone could be left over, and the stored
        // time must be at or after the click to belong to this sync.
        waitFor(() -> "success".equals(App.getInstance().getSyncStatus().getValue())
                && DateFormatter.toMillis(AppPreferences2.getInstance().getPreferences().getString("last_sync_datetime", null)) >= before);
        String lastSync = AppPreferences2.getInstance().getPreferences().getString("last_sync_datetime", null);
        TextView syncTime = activity.findViewById(R.id.syncTimeTextView);
        // The label is compared with the stored time run through DateFormatter, so the check does
        // not depend on a fixed date format.
        waitFor(() -> ("Last synced " + DateFormatter.formatDateTime(lastSync)).contentEquals(syncTime.getText()));
    }

    @Test
    public void emailChangesThroughTheDialogPasswordChangeOpensAndLogoutSignsOut() throws Exception {
        rule.signInHere("old@example.com", HexUtils.hash("secret"));
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // Runs the queued main-looper work so the screen has settled before the first click.
        idle();

        activity.findViewById(R.id.buttonChangeUsername).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The latest alert dialog is the email change dialog that the click opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((MaterialEditText) dialog.findViewById(R.id.emailEditTextDialog)).setText("new@example.com");
        ((MaterialEditText) dialog.findViewById(R.id.passwordEditTextDialog)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast marks the end of the server round trip; only then are the new username
        // and the removed old account checked.
        waitFor(() -> activity.getString(R.string.username_change_succes).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new@example.com", AppPreferences2.getInstance().getApiKey().getUsername());
        assertNull(rule.server().getAccount("old@example.com"));

        activity.findViewById(R.id.buttonChangePassword).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the check after
        // logout sees the splash screen intent rather than this one.
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.buttonLogout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes asynchronously after the logout confirmation, so the test waits
        // before reading the started intent.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // A null API key means the app is signed out.
        assertNull(AppPreferences2.getInstance().getApiKey());
    }

    @Test
    public void afterLogoutTheNextAccountSeesNoneOfTheFirstOnesData() throws Exception {
        // The first account saves a host and syncs it, so there is account data that logout must
        // remove.
        rule.signInWithKeys("first@example.com", "secret");
        Hosts.saveHost("first.example.com", null);
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        SyncServerRule.sync();

        activity.findViewById(R.id.buttonLogout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // Logout also clears the crypto seed held in AppPreferences2.cryptoConfig.
        assertNull(AppPreferences2.cryptoConfig.getSeed());

        rule.signInHere("second@example.com", HexUtils.hash("other"));
        // The second account's host list must not show the first account's host; a null row means
        // no host with that alias is listed.
        assertNull(Hosts.row(Hosts.mainScreen().get(), "first.example.com"));
    }
}
