/*
 * Opens a Host that has both SshProperties and TelnetProperties through TerminalConnectionManager.
 * TerminalActivity must then show a choice dialog before any session exists. Picking item 1 must
 * start a Telnet session to a one-shot local server. The SessionStorageService is bound through
 * Robolectric's shadow so that SessionManager can reach it. tearDown disconnects all sessions and
 * drops the binder, because the SessionManager singleton would otherwise carry them into later
 * tests. lastId and screen read the newest active connection, returning −1 and an empty string
 * while there is none.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import terminal.emulator.core.session.TerminalSession;

/** A host with both SSH and Telnet asks on the terminal screen which one to open, and opens that one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class ConnectionTypeChoiceTest {

    @After
    public void tearDown() {
        // SessionManager is reached through getInstance(), so its sessions outlive a single test
        // unless they are cleared here.
        SessionManager.getInstance().disconnectAllSessions();
        SessionManager.getInstance().clearSessionStorageServiceBinder();
    }

    @Test
    public void hostWithSshAndTelnetOpensTheProtocolTheUserPicks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionStorageService service = Robolectric.setupService(SessionStorageService.class);
        // Robolectric answers bindService for this component with the binder of the service built
        // above, so the app binds to that same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(new Intent()));

        // Port 0 picks a free port, and binding to loopback keeps the server local to this
        // machine.
        ServerSocket telnetServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            // The server accepts one connection and sends a banner and a prompt. It then blocks on
            // a single read so the socket stays open while the test checks the screen.
            try (Socket socket = telnetServer.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write("Welcome to the telnet side\r\n$ ".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                socket.getInputStream().read();
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the thread cannot keep the JVM running if accept or read never returns.
        server.setDaemon(true);
        server.start();

        SshProperties ssh = new SshProperties();
        // SSH points at port 1, so the Telnet banner can only appear if Telnet was chosen.
        ssh.setPort(1);
        ssh.setIdentity(new Identity(null, "user", "secret", null, false));
        TelnetProperties telnet = new TelnetProperties();
        telnet.setPort(telnetServer.getLocalPort());
        Host host = new Host("127.0.0.1", "both", ssh, telnet, null, null, false);
        TerminalConnectionManager.startTerminalSession(app, host);
        // Running the queued main-looper work lets the app record the activity start that the next
        // line picks up.
        idle();
        Robolectric.buildActivity(TerminalActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // While the dialog waits for a choice, no terminal session exists for the newest
        // connection id.
        assertNull(SessionManager.getInstance().getTerminalSession(lastId()));
        // This clicks list position 1. The check on the connection type below expects this to be
        // Telnet.
        dialog.getListView().performItemClick(null, 1, 1);

        // screen() returns an empty string until the session exists, so waitFor keeps polling
        // through that gap.
        waitFor(() -> screen().contains("Welcome to the telnet side"));
        assertTrue(screen(), screen().contains("Welcome to the telnet side"));
        List<com.server.auditor.ssh.client.models.ActiveConnection> open =
                SessionManager.getInstance().getActiveTerminalConnection();
        assertTrue(open.get(open.size() - 1).getType() == ConnectionType.telnet);
        telnetServer.close();
    }

    private static int lastId() {
        List<com.server.auditor.ssh.client.models.ActiveConnection> connections =
                SessionManager.getInstance().getActiveTerminalConnection();
        // A connection id is narrowed to int for getTerminalSession, and −1 stands for no
        // connection.
        return connections.isEmpty() ? -1 : (int) connections.get(connections.size() - 1).getId();
    }

    private static String screen() {
        TerminalSession session = SessionManager.getInstance().getTerminalSession(lastId());
        return session == null ? "" : session.getTerminal().getScreen().toString();
    }
}
