/*
 * Drives terminal sessions the way the app starts them, through
 * TerminalConnectionManager.startTerminalSession, against an SSH server that accepts a generated
 * RSA key and runs a shell showing "prompt$ ". Tests find the newest session through
 * SessionManager with lastId(), read its text with screen(), and wait on the main looper until the
 * prompt or a command's output appears. Passphrase entry goes through the dialog of a
 * TerminalActivity built from the started intent. The closing timer is driven by posting
 * BackgroundTimerStartEvent and advancing the main looper's clock.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.sessions.events.BackgroundTimerStartEvent;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.utils.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sshserver.SshServerRule;
import terminal.emulator.core.session.TerminalSession;

/**
 * Sessions opened the way the screens open them (TerminalConnectionManager → SessionManager → the
 * bound SessionStorageService): SSH with a key, with an encrypted key whose passphrase the terminal
 * screen asks for, and the background timer that closes them all (host chains and Telnet: HostsListSessionsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class SessionConnectTest {

    /**
     * sessionService() binds the service before each test and closes every session and unbinds it
     * afterwards, so each test begins with no active connections even though ids keep counting.
     */
    @Rule
    public final SshServerRule server = new SshServerRule().userKey().promptShell().sessionService();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The id of the newest terminal session (ids go on counting from one test to the next). */
    private static int lastId() {
        // The id of the last entry in the active connection list is narrowed to int; -1 stands for
        // an empty list.
        java.util.List<com.server.auditor.ssh.client.models.ActiveConnection> connections =
                SessionManager.getInstance().getActiveTerminalConnection();
        return connections.isEmpty() ? -1 : (int) connections.get(connections.size() - 1).getId();
    }

    private static String screen() {
        // Gives an empty string while no session exists for that id, so waitFor conditions stay
        // false until the session is up instead of throwing.
        TerminalSession session = SessionManager.getInstance().getTerminalSession(lastId());
        return session == null ? "" : session.getTerminal().getScreen().toString();
    }

    private Host keyHost(String passphrase) throws Exception {
        SshKeyDBModel key = new SshKeyDBModel();
        key.setLabel("key");
        // A null passphrase gives an unencrypted PEM key; any other value encrypts the key with
        // that passphrase.
        key.setPrivateKey(server.privateKey(passphrase));
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        // The identity carries the key and no password, so sign-in has to use the key.
        ssh.setIdentity(new Identity(null, "user", null, key, false));
        return new Host("127.0.0.1", "keyed", ssh, null, null, null, false);
    }

    @Test
    public void keyAuthenticatedSessionRunsACommand() throws Exception {
        TerminalConnectionManager.startTerminalSession(app, keyHost(null));
        waitFor(() -> screen().contains("prompt$"));
        // The shell expands $((2+3)) to 5. The echoed input line still shows $((2+3)), so
        // "\nkey-5" can only come from the command's output.
        SessionManager.getInstance().getTerminalSession(lastId()).sendInput("echo key-$((2+3))\n");
        waitFor(() -> screen().contains("\nkey-5"));
        assertTrue(screen(), screen().contains("\nkey-5"));
        assertEquals(1, SessionManager.getInstance().getActiveTerminalConnection().size());
    }

    @Test
    public void hostEnvironmentVariablesReachTheShell() throws Exception {
        Host host = keyHost(null);
        // Environment variables are given as a JSON object string on the host's SSH properties;
        // "got-hello-env" appears only if GREETING reached the remote shell.
        host.getSafeSshProperties().setEnvironmentVariables("{\"GREETING\":\"hello-env\"}");
        TerminalConnectionManager.startTerminalSession(app, host);
        waitFor(() -> screen().contains("prompt$"));
        SessionManager.getInstance().getTerminalSession(lastId()).sendInput("echo got-$GREETING\n");
        waitFor(() -> screen().contains("\ngot-hello-env"));
        assertTrue(screen(), screen().contains("\ngot-hello-env"));
    }

    @Test
    public void encryptedKeyAsksForItsPassphraseOnTheTerminalScreen() throws Exception {
        TerminalConnectionManager.startTerminalSession(app, keyHost("pass-phrase"));
        // idle() lets startTerminalSession post its activity start. The terminal screen is then
        // built from that intent, because the passphrase dialog is shown by that screen.
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(TerminalActivity.class, intent).setup();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // While the dialog is open no terminal session exists yet; the connection waits for the
        // passphrase.
        assertNull(SessionManager.getInstance().getTerminalSession(lastId()));
        // The dialog's text field is found by walking its view tree.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("pass-phrase");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> screen().contains("prompt$"));
        assertTrue(screen(), screen().contains("prompt$"));
    }

    @Test
    public void backgroundTimerClosesTheSessions() throws Exception {
        TerminalConnectionManager.startTerminalSession(app, keyHost(null));
        waitFor(() -> screen().contains("prompt$"));

        EventBus.getInstance().post(new BackgroundTimerStartEvent(60_000));
        // With a 60_000 timer, advancing 30 s leaves the one session open. Another 31 s, 61 s in
        // all, passes the limit, and every session is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, SessionManager.getInstance().getActiveTerminalConnection().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(SessionManager.getInstance().getActiveTerminalConnection().isEmpty());
    }

    @Test
    public void anotherAppScreenOverTheTerminalStartsNoClosingTimer() throws Exception {
        // The closing time preference is set to "60", so a timer started here would fire within
        // the 61 s the looper is advanced below; one remaining connection shows that none was
        // started.
        AppPreferences2.getInstance().getPreferences().edit().putString("timeClosing", "60").commit();
        TerminalConnectionManager.startTerminalSession(app, keyHost(null));
        waitFor(() -> screen().contains("prompt$"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The screen is on and the app stays in the foreground while another of its screens opens.
        Robolectric.buildActivity(TerminalActivity.class, intent).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, SessionManager.getInstance().getActiveTerminalConnection().size());
    }

    /**
     * Depth-first search of the view tree that returns the first EditText it meets, or null when
     * the tree has none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
