/*
 * Drives SyncServiceHelper's sign-in requests against the sync server installed by SyncServerRule
 * and checks the status and bundle each request hands to its callback. Replies arrive
 * asynchronously, so each step clears data, sends the request and then blocks in await until
 * answer has stored the new reply. One test follows a username check and registration into a
 * two-factor login, another a password reset and a minimum-version refusal, and the last a request
 * sent after cancel.
 */
package com.server.auditor.ssh.client.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.waitFor;

import android.os.Bundle;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServerRule;

/**
 * The sign-in screens' requests as the service sends them (the screens themselves wait for classes of other
 * areas): each answer reaches the screen's SyncCallbackResultReceiver with its status and bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceHelperTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    /**
     * status and data hold the last reply, written by answer and read by the assertions; a
     * non-null data also marks that a reply has arrived.
     */
    private int status;
    private Bundle data;

    /**
     * Returns once answer has stored a bundle; data must be set back to null before each request,
     * or this returns at once on the previous reply.
     */
    private void await() {
        waitFor(() -> data != null);
    }

    private void answer(int statusCode, Bundle bundle) {
        status = statusCode;
        data = bundle;
    }

    @Test
    public void registrationThenLoginWithTwoFactorCode() {
        SyncServiceHelper helper = new SyncServiceHelper();

        helper.checkUsername("new@example.com", this::answer);
        await();
        assertEquals("action_check_username", data.getString("bundle_action"));
        assertTrue(data.getBoolean("bundle_result"));

        // Cleared so that the next await waits for the registration reply instead of returning on
        // the username check's bundle.
        data = null;
        helper.register(new User("new@example.com", "7077", "7077", "google_play", "", "", "", "test"), true, this::answer);
        await();
        assertEquals(201, status);
        assertEquals("action_registration_for_trial", data.getString("bundle_action"));

        // Setting a second-factor code on the new account makes the next login without a token
        // fail with 487.
        rule.server().getAccount("new@example.com").twoFactorCode = "123456";
        UserAuthModel user = new UserAuthModel("new@example.com", "7077");
        data = null;
        helper.login(user, this::answer);
        await();
        assertEquals(487, status);
        assertTrue(data.getString("bundle_error_body").contains("authy_code_required"));
        // A refused login leaves the app signed out.
        assertFalse(AppPreferences2.getInstance().isLoggedIn());

        // The same model, now carrying the code the server expects, so this login gets 200 and the
        // key is stored in preferences.
        user.setAuthyToken("123456");
        data = null;
        helper.login(user, this::answer);
        await();
        assertEquals(200, status);
        assertNotNull(data.getString(SyncServiceHelper.BUNDLE_API_KEY));
        assertEquals("new@example.com", AppPreferences2.getInstance().getApiKey().getUsername());
    }

    @Test
    public void tooOldAppAndPasswordReset() {
        SyncServiceHelper helper = new SyncServiceHelper();
        helper.resetPassword("someone@example.com", this::answer);
        await();
        assertEquals(201, status);

        // With the server's minimum version above the app's, login answers 490 and names the
        // required version in the error body.
        rule.server().setMinVersion("99.0");
        data = null;
        helper.login(new UserAuthModel("someone@example.com", "00"), this::answer);
        await();
        assertEquals(490, status);
        assertTrue(data.getString("bundle_error_body").contains("\"required\":\"99.0\""));
    }

    @Test
    public void requestSentAfterCancelIsAnswered() {
        SyncServiceHelper helper = new SyncServiceHelper();
        // A request sent after cancel is still answered.
        helper.cancel();
        helper.resetPassword("someone@example.com", this::answer);
        await();
        assertEquals(201, status);
    }
}
