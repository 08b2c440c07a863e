/*
 * Runs ChangePasswordActivity against the local sync server from SyncServerRule. The breach check
 * is pointed at that server through a system property that the first test sets and clear removes.
 * Each step types into the real views, and waitFor lets the background work finish before the
 * state is checked. The server's own sign-in then shows whether the change took effect.
 */
package com.server.auditor.ssh.client.app.changepassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.waitFor;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServerRule;

/**
 * Changing the master password: a weak new password is flagged and can't be sent, a strong one can
 * be checked against the breach service, an empty field is refused, and the change reaches the
 * server, which from then on takes only the new password.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @After
    public void clear() {
        // System properties are shared by the whole JVM, so the breach URL is removed after each
        // test and later tests do not inherit this server's pwned/ path.
        System.clearProperty(RetrofitHelper.PWNED_PASSWORDS_URL_SETTING);
    }

    @Test
    public void weakPasswordIsFlaggedAndStrongOneIsChangedOnTheServer() throws Exception {
        System.setProperty(RetrofitHelper.PWNED_PASSWORDS_URL_SETTING, rule.server().getBaseUrl() + "pwned/");
        // The account exists on the rule's server with the hash of "old secret" as its password.
        rule.signInHere("user@example.com", HexUtils.hash("old secret"));
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        MaterialEditText oldPassword = activity.findViewById(R.id.old_password);
        MaterialEditText newPassword = activity.findViewById(R.id.new_password);
        MaterialButton change = activity.findViewById(R.id.change_password_button);

        // The plain word "password" must show the strength warning and keep the change button
        // disabled.
        newPassword.setText("password");
        waitFor(() -> activity.findViewById(R.id.password_strength_warning).getVisibility() == View.VISIBLE);
        assertFalse(change.isEnabled());

        String strong = "violet tractor juggles 47 quiet lemons";
        newPassword.setText(strong);
        TextView checkLink = activity.findViewById(R.id.check_password_hibp_events);
        // A long passphrase enables the button and shows the link that checks it against the
        // breach service.
        waitFor(() -> change.isEnabled() && checkLink.getVisibility() == View.VISIBLE);
        checkLink.performClick();
        TextView info = activity.findViewById(R.id.hibp_info);
        waitFor(() -> info.getVisibility() == View.VISIBLE);
        // The breach service served by the rule's server does not list this passphrase, so the
        // not-pwned message is shown.
        assertEquals(activity.getString(R.string.password_is_not_pwned_message),
                ((TextView) activity.findViewById(R.id.password_strength_suggestion1)).getText().toString());

        // With the old-password field still empty, the click sets the required-field error on it
        // and the screen stays open.
        change.performClick();
        waitFor(() -> oldPassword.getError() != null);
        assertEquals(activity.getString(R.string.required_field), String.valueOf(oldPassword.getError()));
        assertFalse(activity.isFinishing());

        oldPassword.setText("old secret");
        change.performClick();
        // Finishing the activity is the sign that the change succeeded, after which the success
        // toast is checked.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.password_changed_successfully), ShadowToast.getTextOfLatestToast());
        // A non-null sign-in means the server accepts the new hash; the null on the next line
        // means it rejects the old one.
        assertTrue(rule.signIn("user@example.com", HexUtils.hash(strong)) != null);
        assertNull(rule.signIn("user@example.com", HexUtils.hash("old secret")));
    }

    @Test
    public void changeSentJustBeforeTheUserLeavesTheScreenStillReachesTheServer() throws Exception {
        // No breach URL is set in this test; only the change request is checked.
        rule.signInHere("user@example.com", HexUtils.hash("old secret"));
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        ChangePasswordActivity activity = controller.get();
        ((MaterialEditText) activity.findViewById(R.id.old_password)).setText("old secret");
        String strong = "violet tractor juggles 47 quiet lemons";
        ((MaterialEditText) activity.findViewById(R.id.new_password)).setText(strong);
        MaterialButton change = activity.findViewById(R.id.change_password_button);
        waitFor(change::isEnabled);

        // the online check answers only after the screen went to the background
        controller.pause().stop();
        // The click comes after pause and stop, yet the activity still finishes and the server
        // ends up with the new password.
        change.performClick();
        waitFor(activity::isFinishing);
        assertTrue(rule.signIn("user@example.com", HexUtils.hash(strong)) != null);
    }
}
