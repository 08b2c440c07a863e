/*
 * Drives TermiusTrialExpiredActivity, the plan choice shown when an account is marked expired,
 * through the test sync server or the expired_screen_type preference. The shown flag is cleared
 * before each test and the billing store reset after, so no state carries over. One test walks
 * from a server-side expired trial to the screen and through its pages: the premium purchase stays
 * on screen, while the basic plan closes it and records IS_TRIAL_PROMO_SHOWED. The others check
 * the tab strip after a page change, and that clearing the preference closes the screen.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.billing.BillingStore;
import com.server.auditor.ssh.client.billing.ProductConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServerRule;

@RunWith(RobolectricTestRunner.class)
public class TermiusTrialExpiredActivityTest {

    /**
     * Supplies the test sync server whose account settings decide whether the trial counts as
     * expired.
     */
    @Rule
    public SyncServerRule sync = new SyncServerRule();

    /** The shown flag is process-wide: each test starts as a fresh process does. */
    @Before
    public void setUp() {
        TermiusTrialExpiredActivity.Companion.setShown(false);
    }

    @After
    public void tearDown() {
        // Clears the purchase requests the billing store recorded, so the next test's get(0) sees
        // only its own requests.
        BillingStore.resetForTest();
    }

    @Test
    public void expiredTrialOpensChoosePlanWhoseBuyAnswersUnpaidAndBasicCloses() throws Exception {
        sync.signInHere("trial@example.com", "secret-pass-1");
        // The server will answer the account request with a trial-expired screen type.
        sync.server().getAccount("trial@example.com").expiredScreenType = "TRIAL";

        // The account is fetched as the app comes to the foreground (asked here, since the process-wide
        // lifecycle that starts it outlives one test); the server says the trial has expired.
        Intent[] choosePlan = new Intent[1];
        try (ActivityController<SshNavigationDrawerActivity> main = mainScreen()) {
            com.server.auditor.ssh.client.app.AppServices.INSTANCE.fetchAccount();
            // Other activities started meanwhile are skipped; polling ends at the first intent for
            // the plan screen.
            waitFor(() -> {
                Intent next = shadowOf(main.get()).getNextStartedActivity();
                if (next != null && TermiusTrialExpiredActivity.class.getName().equals(next.getComponent().getClassName())) {
                    choosePlan[0] = next;
                }
                return choosePlan[0] != null;
            });
        }
        
        // The plan screen is rebuilt from the captured intent so it gets the extras the app sent.
        try (ActivityController<TermiusTrialExpiredActivity> controller =
                     Robolectric.buildActivity(TermiusTrialExpiredActivity.class, choosePlan[0]).setup()) {
            TermiusTrialExpiredActivity activity = controller.get();
            idle();
            ChoosePlansViewPager pager = activity.findViewById(R.id.view_pager);
            // Three plan pages; page 0 is Basic and page 1 Premium.
            assertEquals(3, pager.getAdapter().getCount());

            // Premium: the monthly button goes to the store, which answers unpaid; the screen stays.
            pager.setCurrentItem(1, false);
            idle();
            View monthly = activity.findViewById(R.id.monthly_subscription);
            assertTrue(monthly.isShown());
            monthly.performClick();
            // The first purchase request recorded is the monthly product.
            assertEquals(ProductConstants.MONTHLY_SUBSCRIPTION, BillingStore.getPurchaseRequests().get(0));
            assertFalse(activity.isFinishing());
            // An unpaid purchase does not mark the promo as shown.
            assertFalse(AppPreferences2.getInstance().getPreferences().getBoolean("IS_TRIAL_PROMO_SHOWED", false));

            // Basic: the free plan closes the screen, which is not offered again.
            pager.setCurrentItem(0, false);
            idle();
            View basic = activity.findViewById(R.id.basic_plan_button);
            assertTrue(basic.isShown());
            basic.performClick();
            assertTrue(activity.isFinishing());
            // Choosing Basic closes the screen as cancelled and marks the promo as shown.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(AppPreferences2.getInstance().getPreferences().getBoolean("IS_TRIAL_PROMO_SHOWED", false));
        }
    }

    @Test
    public void tabStripStillLaysOutAfterThePagerScrolled() {
        // Seeding the preference opens the screen as expired without any server.
        AppPreferences2.getInstance().getPreferences().edit().putString("expired_screen_type", "TRIAL").commit();
        try (ActivityController<TermiusTrialExpiredActivity> controller =
                     Robolectric.buildActivity(TermiusTrialExpiredActivity.class).setup()) {
            TermiusTrialExpiredActivity activity = controller.get();
            idle();
            ChoosePlansViewPager pager = activity.findViewById(R.id.view_pager);
            pager.setCurrentItem(0, false);
            idle();
            TermiusTabStrip strip = activity.findViewById(R.id.tab_strip);
            // After the page change, a new layout request must still register on the strip.
            strip.requestLayout();
            assertTrue(strip.isLayoutRequested());
        }
    }

    @Test
    public void screenClosesWhenTheAccountNoLongerExpires() {
        // The screen starts as a trial-expired one from this stored value.
        AppPreferences2.getInstance().getPreferences().edit().putString("expired_screen_type", "TRIAL").commit();
        try (ActivityController<TermiusTrialExpiredActivity> controller =
                     Robolectric.buildActivity(TermiusTrialExpiredActivity.class).setup()) {
            TermiusTrialExpiredActivity activity = controller.get();
            // Paused and resumed again: the listener must still be the one that hears the change.
            controller.pause().resume();
            // Garbage collection here would drop a preference listener held only weakly, since
            // SharedPreferences keeps its listeners in a weak map.
            Runtime.getRuntime().gc();
            // Removing the key means the account no longer expires, which the screen must hear and
            // act on.
            AppPreferences2.getInstance().getPreferences().edit().remove("expired_screen_type").commit();
            idle();
            assertTrue(activity.isFinishing());
            // Closing this way answers RESULT_OK and marks the promo as shown.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(AppPreferences2.getInstance().getPreferences().getBoolean("IS_TRIAL_PROMO_SHOWED", false));
        }
    }
}
