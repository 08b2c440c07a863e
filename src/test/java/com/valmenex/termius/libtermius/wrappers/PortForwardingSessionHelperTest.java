package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sshserver.SshServerRule.ask;
import static sshserver.SshServerRule.freePort;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Notification;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import sshserver.SshServerRule;

/**
 * Saved port forwarding rules started and stopped the way the rules screen does it, through the
 * bound session service and PortForwardingSessionHelper, against the SSH server on this machine: a
 * local rule carries TCP to a service behind the server, a dynamic rule answers as a SOCKS proxy,
 * the service notification counts the running rules, and stopping a rule closes its port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class PortForwardingSessionHelperTest {

    @Rule
    public final SshServerRule server = new SshServerRule().forwarding().echoService().sessionService();
    private SessionStorageService service;

    @Before
    public void setUp() {
        service = server.service();
        SessionManager.getInstance().bindSessionStorageService(RuntimeEnvironment.getApplication(), () -> {
        });
        idle();
    }

    private Host serverHost() {
        return server.host("test server");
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
        RuleDBModel local = saveRule("Local Rule", "127.0.0.1", freePort(), server.echoPort());
        RuleDBModel dynamic = saveRule("Dynamic Rule", null, freePort(), 0);

        service.createPortForwardingSession(serverHost(), local, local.getIdInDatabase());
        service.createPortForwardingSession(serverHost(), dynamic, dynamic.getIdInDatabase());
        waitFor(() -> running(local) && running(dynamic));

        // A TCP client on the local port reaches the service behind the server.
        try (Socket socket = new Socket("127.0.0.1", local.getLocalPort())) {
            assertEquals("echo: ping", ask(socket));
        }
        // The dynamic rule answers as a SOCKS proxy.
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", dynamic.getLocalPort()));
        try (Socket socket = new Socket(socks)) {
            socket.connect(new InetSocketAddress("127.0.0.1", server.echoPort()), 10000);
            assertEquals("echo: ping", ask(socket));
        }
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertTrue(foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2 port forwarding rules"));

        // Stopping the local rule closes its port; the dynamic one goes on.
        SessionManager.getInstance().disconnectPFSession(local.getIdInDatabase());
        waitFor(() -> !SessionManager.getInstance().getPFSessionsIds().contains((int) local.getIdInDatabase()));
        try (Socket socket = new Socket("127.0.0.1", local.getLocalPort())) {
            throw new AssertionError("local port still open");
        } catch (ConnectException expected) {
        }
        assertEquals(1, SessionManager.getInstance().getPFSessionsIds().size());
        foreground = shadowOf(service).getLastForegroundNotification();
        assertTrue(foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1 port forwarding rule"));

        SessionManager.getInstance().portForwardingSessionHelper.disconnectAllPFRules("");
        waitFor(() -> SessionManager.getInstance().getPFSessionsIds().isEmpty());
    }
}
