/*
 * Both tests open a host on the rule's server, build TerminalActivity from the queued intent, and
 * read the session at the end of SessionManager's active connection list. The server's script
 * sleeps two seconds, prints "ring", a BEL and "done", then sleeps again. The bell test turns on
 * vibrate-on-bell in preferences and reads the vibrator's shadow. The colour test sets a scheme on
 * the host's SSH properties before the session starts.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import sshserver.SshServerRule;
import terminal.emulator.core.session.TerminalSession;

/** The terminal bell of a session on screen, and the colour scheme saved with a host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class TerminalBellAndColorsTest {

    /**
     * The final 30-second sleep keeps the script running after its output, so the session stays
     * open while the screen is read.
     */
    @Rule
    public final SshServerRule server = new SshServerRule().script("sleep 2; printf 'ring\\007done'; sleep 30").sessionService();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bellOfTheSessionOnScreenVibratesWhenTheSettingsAskForIt() throws Exception {
        // commit() writes synchronously, so the preference is set before the session starts.
        AppPreferences2.getInstance().getPreferences().edit().putBoolean("bell_vibrate", true).commit();
        openHost(null);

        waitFor(() -> screen().contains("done"));
        idle();
        // The BEL draws nothing, so "ring" and "done" sit side by side on screen.
        assertTrue(screen(), screen().contains("ringdone"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // One bell must produce a 200 ms vibration.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void hostSessionOpensInTheHostsColourScheme() throws Exception {
        // The scheme is given as "Monokai", while the terminal state id read back is lowercase
        // "monokai".
        openHost("Monokai");

        waitFor(() -> SessionManager.getInstance().getTerminalSession(lastId()) != null);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(lastId());
        assertEquals("monokai", session.getTerminal().getState().getId());
    }

    /**
     * colorScheme is written to the host's SSH properties as given, null included.
     */
    private void openHost(String colorScheme) {
        Host host = server.host("bell");
        host.getSafeSshProperties().setColorScheme(colorScheme);
        TerminalConnectionManager.startTerminalSession(app, host);
        idle();
        Robolectric.buildActivity(TerminalActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
    }

    /**
     * Id of the newest active connection, or -1 when the list is empty.
     */
    private static int lastId() {
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveTerminalConnection();
        return connections.isEmpty() ? -1 : (int) connections.get(connections.size() - 1).getId();
    }

    /**
     * Returns an empty string until a session exists, so waitFor can poll it from the start
     * without a null check.
     */
    private static String screen() {
        TerminalSession session = SessionManager.getInstance().getTerminalSession(lastId());
        return session == null ? "" : session.getTerminal().getScreen().toString();
    }
}
