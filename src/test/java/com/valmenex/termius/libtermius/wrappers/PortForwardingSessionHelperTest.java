package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Saved port forwarding rules started and stopped the way the rules screen does it, through the
 * bound session service and PortForwardingSessionHelper, against the SSH server on this machine: a
 * local rule carries TCP to a service behind the server, a dynamic rule answers as a SOCKS proxy,
 * the service notification counts the running rules, and stopping a rule closes its port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class PortForwardingSessionHelperTest {

    private SshServer server;
    private ServerSocket echoServer;
    private Application app;
    private SessionStorageService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();

        // The service behind the server: answers each line with "echo: " and the line.
        echoServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            while (!echoServer.isClosed()) {
                try (Socket socket = echoServer.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    socket.getOutputStream().write(("echo: " + line + "\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                } catch (Exception ignored) {
                }
            }
        });
        echo.setDaemon(true);
        echo.start();

        service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(new Intent()));
        SessionManager.getInstance().bindSessionStorageService(app, () -> {
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().portForwardingSessionHelper.disconnectAllPFRules("");
        SessionManager.getInstance().clearSessionStorageServiceBinder();
        echoServer.close();
        server.stop(true);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static String ask(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        out.write("ping\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    private Host serverHost() {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity("", "user", "secret", null, false));
        return new Host("127.0.0.1", "test server", ssh, null, null, null, false);
    }

    private static RuleDBModel saveRule(String type, String host, int localPort, int remotePort) {
        RuleDBModel rule = new RuleDBModel();
        rule.setType(type);
        rule.setBoundAddress("127.0.0.1");
        rule.setLocalPort(localPort);
        rule.setHost(host);
        rule.setRemotePort(remotePort);
        App.getInstance().getRuleDBAdapter().putItem(rule);
        return rule;
    }

    private boolean running(RuleDBModel rule) {
        PortForwardingSession session = service.getBackgroundSession(rule.getIdInDatabase());
        return session != null && session.isConnected();
    }

    @Test
    public void localAndDynamicRulesForwardUntilStopped() throws Exception {
        RuleDBModel local = saveRule("Local Rule", "127.0.0.1", freePort(), echoServer.getLocalPort());
        RuleDBModel dynamic = saveRule("Dynamic Rule", null, freePort(), 0);

        service.createPortForwardingSession(serverHost(), local, local.getIdInDatabase());
        service.createPortForwardingSession(serverHost(), dynamic, dynamic.getIdInDatabase());
        await(() -> running(local) && running(dynamic));

        // A TCP client on the local port reaches the service behind the server.
        try (Socket socket = new Socket("127.0.0.1", local.getLocalPort())) {
            assertEquals("echo: ping", ask(socket));
        }
        // The dynamic rule answers as a SOCKS proxy.
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", dynamic.getLocalPort()));
        try (Socket socket = new Socket(socks)) {
            socket.connect(new InetSocketAddress("127.0.0.1", echoServer.getLocalPort()), 10000);
            assertEquals("echo: ping", ask(socket));
        }
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertTrue(foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2 port forwarding rules"));

        // Stopping the local rule closes its port; the dynamic one goes on.
        SessionManager.getInstance().disconnectPFSession(local.getIdInDatabase());
        await(() -> !SessionManager.getInstance().getPFSessionsIds().contains((int) local.getIdInDatabase()));
        try (Socket socket = new Socket("127.0.0.1", local.getLocalPort())) {
            throw new AssertionError("local port still open");
        } catch (ConnectException expected) {
        }
        assertEquals(1, SessionManager.getInstance().getPFSessionsIds().size());
        foreground = shadowOf(service).getLastForegroundNotification();
        assertTrue(foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1 port forwarding rule"));

        SessionManager.getInstance().portForwardingSessionHelper.disconnectAllPFRules("");
        await(() -> SessionManager.getInstance().getPFSessionsIds().isEmpty());
    }
}
