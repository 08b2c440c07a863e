package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;

import terminal.emulator.core.session.TerminalSession;

/** The terminal bell of a session on screen, and the colour scheme saved with a host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class TerminalBellAndColorsTest {

    private SshServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        String shell = "sleep 2; printf 'ring\\007done'; sleep 30";
        server.setShellFactory(new ProcessShellFactory(shell, "/bin/sh", "-c", shell));
        server.start();
        SessionStorageService service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().disconnectAllSessions();
        SessionManager.getInstance().clearSessionStorageServiceBinder();
        server.stop(true);
    }

    @Test
    public void bellOfTheSessionOnScreenVibratesWhenTheSettingsAskForIt() throws Exception {
        AppPreferences2.getInstance().getPreferences().edit().putBoolean("bell_vibrate", true).commit();
        openHost(null);

        await(() -> screen().contains("done"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(), screen().contains("ringdone"));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void hostSessionOpensInTheHostsColourScheme() throws Exception {
        openHost("Monokai");

        await(() -> SessionManager.getInstance().getTerminalSession(lastId()) != null);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(lastId());
        assertEquals("monokai", session.getTerminal().getState().getId());
    }

    private void openHost(String colorScheme) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity(null, "user", "secret", null, false));
        ssh.setColorScheme(colorScheme);
        TerminalConnectionManager.startTerminalSession(app, new Host("127.0.0.1", "bell", ssh, null, null, null, false));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(TerminalActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int lastId() {
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveTerminalConnection();
        return connections.isEmpty() ? -1 : (int) connections.get(connections.size() - 1).getId();
    }

    private static String screen() {
        TerminalSession session = SessionManager.getInstance().getTerminalSession(lastId());
        return session == null ? "" : session.getTerminal().getScreen().toString();
    }
}
