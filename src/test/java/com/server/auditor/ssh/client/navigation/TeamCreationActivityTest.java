/*
 * Signs a user in on the test sync server before each test and builds TeamCreationActivity. send
 * types an address into the manager's email field and taps the invite button. One test waits for
 * the confirmation text and checks the address at its end; the other waits for the screen to close
 * after the server refuses the address.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import syncserver.SyncServerRule;

/**
 * Requesting team creation by email (TeamCreationActivity with TeamManagerEmailFragment): the manager's email goes
 * to the server, which mails the instructions; the confirmation names the email. An address the server refuses
 * closes the screen with the error toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class TeamCreationActivityTest {

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    /**
     * Rebuilt before each test by open, so state does not carry between tests.
     */
    private Activity activity;

    @Before
    public void open() throws Exception {
        // The request goes to the server under this signed-in session.
        sync.signInHere("user@example.com", "70617373");
        activity = Robolectric.buildActivity(TeamCreationActivity.class).setup().get();
    }

    /**
     * Fills the field before the click, since the click sends whatever the field holds.
     */
    private void send(String email) {
        ((EditText) activity.findViewById(R.id.managers_email_field)).setText(email);
        activity.findViewById(R.id.send_invite_button).performClick();
    }

    @Test
    public void managersEmailGetsTheInstructions() {
        send("boss@example.com");
        // The confirmation view exists only after the server has answered.
        waitFor(() -> activity.findViewById(R.id.we_ve_sent_instructions) != null);

        String shown = ((TextView) activity.findViewById(R.id.we_ve_sent_instructions)).getText().toString();
        // The confirmation ends with a newline followed by the typed address.
        assertTrue(shown, shown.endsWith("\nboss@example.com"));
        // A successful request leaves the screen open.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void addressTheServerRefusesClosesTheScreen() {
        send("not an email");
        waitFor(activity::isFinishing);

        // The server's refusal text reaches the user as the toast.
        assertEquals("Bad request", ShadowToast.getTextOfLatestToast());
        // The screen closes cancelled after a refusal.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
