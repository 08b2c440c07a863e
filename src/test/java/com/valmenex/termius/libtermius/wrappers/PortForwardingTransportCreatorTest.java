package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Port forwarding rules set up through PortForwardingTransportCreator against an in-process MINA SSHD server. */
@RunWith(RobolectricTestRunner.class)
public class PortForwardingTransportCreatorTest {

    private SshServer mServer;
    private ServerSocket mEchoServer;

    @Before
    public void startServers() throws Exception {
        mServer = SshServer.setUpDefaultServer();
        mServer.setHost("127.0.0.1");
        mServer.setPort(0);
        mServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        mServer.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        mServer.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        mServer.start();

        // Answers each line with "echo: " and the line.
        mEchoServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            while (!mEchoServer.isClosed()) {
                try (Socket socket = mEchoServer.accept()) {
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
    }

    @After
    public void stopServers() throws Exception {
        mEchoServer.close();
        mServer.stop(true);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private PortForwardingSessionTransport connect(RuleDBModel rule, List<String> events) throws Exception {
        SshProperties properties = new SshProperties();
        properties.setPort(mServer.getPort());
        properties.setIdentity(new Identity("", "user", "secret", null, false));
        Host host = new Host("127.0.0.1", "test server", properties, null, null, null, false);
        SshOptions sshOptions = new SshOptions(host, null, new LibTermiusInfoActivityController(), 7, false, false);

        PortForwardingSessionTransport transport = new PortForwardingTransportCreator(sshOptions, rule).create();
        transport.setOnClientStateChangedListener(new OnClientStateChangedListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onFailed(Exception e) {
                events.add("failed: " + e.getMessage());
            }
        });
        transport.connect();
        long end = System.currentTimeMillis() + 20000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return transport;
    }

    private static String ask(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        out.write("ping\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    @Test
    public void dynamicRuleIsSocksProxyThroughServer() throws Exception {
        RuleDBModel rule = new RuleDBModel();
        rule.setType("Dynamic Rule");
        rule.setBoundAddress("");
        rule.setLocalPort(freePort());
        List<String> events = new CopyOnWriteArrayList<>();
        PortForwardingSessionTransport transport = connect(rule, events);
        assertEquals("connected", events.get(0));

        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", rule.getLocalPort()));
        try (Socket socket = new Socket(socks)) {
            socket.connect(new InetSocketAddress("127.0.0.1", mEchoServer.getLocalPort()), 10000);
            assertEquals("echo: ping", ask(socket));
        }
        transport.disconnect();
        transport.dispose();
    }

    @Test
    public void localRuleForwardsToHostFromServer() throws Exception {
        RuleDBModel rule = new RuleDBModel();
        rule.setType("Local Rule");
        rule.setBoundAddress("127.0.0.1");
        rule.setLocalPort(freePort());
        rule.setHost("127.0.0.1");
        rule.setRemotePort(mEchoServer.getLocalPort());
        List<String> events = new CopyOnWriteArrayList<>();
        PortForwardingSessionTransport transport = connect(rule, events);
        assertEquals("connected", events.get(0));
        assertTrue(transport.isConnected());

        try (Socket socket = new Socket("127.0.0.1", rule.getLocalPort())) {
            assertEquals("echo: ping", ask(socket));
        }
        transport.disconnect();
        transport.dispose();
    }
}
