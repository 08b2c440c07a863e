package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.settle;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServerRule;

@RunWith(RobolectricTestRunner.class)
public class NewCryptoActivityTest {

    private static final String USER = "crypto@example.com";
    private static final String NEW_PASSWORD = "violet-harbour-engine-71";

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    @Test
    public void wizardRefusesWrongCodeAndMigratesWithTheMailedOne() throws Exception {
        sync.signInHere(USER, "old-pass-1");

        try (ActivityController<NewCryptoActivity> controller =
                     Robolectric.buildActivity(NewCryptoActivity.class).setup()) {
            NewCryptoActivity activity = controller.get();
            idle();
            activity.findViewById(R.id.enable_button).performClick();   // landing
            idle();
            activity.findViewById(R.id.enable_button).performClick();   // before you proceed
            idle();

            // The code goes out by email as soon as the code screen opens.
            waitFor(() -> sync.server().getVerificationCode(USER) != null);
            String mailed = sync.server().getVerificationCode(USER);

            EditText code = activity.findViewById(R.id.enter_verification_code_field);
            EditText password = activity.findViewById(R.id.enter_new_password_field);
            code.setText("zzzzzz");
            password.setText(NEW_PASSWORD);
            waitFor(() -> activity.findViewById(R.id.continue_button).isEnabled());
            assertEquals("ZZZZZZ", code.getText().toString());
            activity.findViewById(R.id.continue_button).performClick();
            // The server refuses the code: the form comes back for another try.
            settle();
            assertTrue(activity.findViewById(R.id.enter_verification_code_layout).isEnabled());
            idle();
            assertNull(activity.findViewById(R.id.done_button));
            assertFalse(sync.server().checkPassword(USER, NEW_PASSWORD));

            code.setText(mailed);
            waitFor(() -> activity.findViewById(R.id.continue_button).isEnabled());
            activity.findViewById(R.id.continue_button).performClick();
            waitFor(() -> activity.findViewById(R.id.done_button) != null);
            assertTrue(sync.server().checkPassword(USER, NEW_PASSWORD));
            assertTrue(AppPreferences2.getInstance().isNewCryptoEnabled());

            activity.findViewById(R.id.done_button).performClick();
            idle();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
    }
}
