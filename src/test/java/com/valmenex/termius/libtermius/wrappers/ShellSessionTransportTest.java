/*
 * Opens shells over SSH through ShellTransportCreator and checks the transport's events, output
 * and OS detection against a test server running /bin/sh -i. openShell configures the creator with
 * an xterm pty of 80 by 24, the environment GREETING=hi, optional OS detection and an optional
 * proxy. It then registers a listener that records events into mEvents, sends remote output into
 * mOutput and calls connect(). Tests poll both with waitFor. JUnit builds a new instance for each
 * test, so these fields start empty every time.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.waitFor;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sshserver.SshServerRule;

import core.terminal.engine.transport.api.base.SessionTransport;
import core.terminal.engine.transport.api.types.OsType;

/** Opens SSH shells through ShellTransportCreator/ShellSessionTransport against an in-process MINA SSHD server. */
@RunWith(RobolectricTestRunner.class)
public class ShellSessionTransportTest {

    /**
     * Besides the interactive shell, ProcessShellCommandFactory lets the server run exec-channel
     * commands as processes. userKey() adds key login beside the password "secret", and
     * forwarding() lets a dynamic rule serve as a proxy.
     */
    @Rule
    public final SshServerRule mServer = new SshServerRule().userKey().shell("/bin/sh", "-i").forwarding()
            .with(server -> server.setCommandFactory(ProcessShellCommandFactory.INSTANCE));

    /** A saved host pointed at the test server. */
    private Connection connection(String password, SshKeyDBModel key) {
        SshProperties properties = new SshProperties();
        properties.setPort(mServer.getPort());
        // The first Identity argument is empty, the user comes next, and only one of password or
        // key is given; the other is null.
        properties.setIdentity(new Identity("", "user", password, key, false));
        return new Host("127.0.0.1", "test server", properties, null, null, null, false);
    }

    private static SshKeyDBModel key(String privateKey) {
        SshKeyDBModel key = new SshKeyDBModel();
        key.setLabel("key");
        key.setPrivateKey(privateKey);
        return key;
    }

    /**
     * A copy-on-write list lets listener callbacks add events while waitFor conditions read them,
     * without locks.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    /**
     * ByteArrayOutputStream's methods lock the stream itself, so output() synchronizes on the same
     * object to read a consistent snapshot while the transport may still be writing.
     */
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();

    private SessionTransport openShell(Connection connection, boolean detectOs) throws Exception {
        return openShell(connection, detectOs, null);
    }

    private SessionTransport openShell(Connection connection, boolean detectOs, ProxyOptions proxyOptions) throws Exception {
        SshOptions sshOptions = new SshOptions(connection, null, new LibTermiusInfoActivityController(), 1, false, false);
        sshOptions.setProxyOptions(proxyOptions);
        ShellTransportCreator creator = new ShellTransportCreator(sshOptions);
        // Terminal type xterm with a size of 80 by 24.
        creator.setPtyOptions(new PtyOptions("xterm", 80, 24));
        creator.setEnvVariables(Collections.singletonMap("GREETING", "hi"));
        creator.setCanGetOsType(detectOs);
        SessionTransport transport = creator.create();
        // The listener is set before connect(), so events from the very start of the connection,
        // such as metadata, are recorded.
        transport.setOnSessionTransportStateChanged(new SessionTransport.OnSessionTransportStateChanged() {
            @Override
            public void onConnected() {
                mEvents.add("connected");
            }

            @Override
            public void onMetadata() {
                mEvents.add("metadata");
            }

            @Override
            public void onDisconnected() {
                mEvents.add("disconnected");
            }

            @Override
            public void onFail(Exception e) {
                mEvents.add("failed: " + e.getMessage());
            }
        });
        transport.setOutputStream(mOutput);
        transport.connect();
        return transport;
    }

    private String output() {
        synchronized (mOutput) {
            return new String(mOutput.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void passwordLoginRunsCommandInShell() throws Exception {
        SessionTransport transport = openShell(connection("secret", null), true);
        waitFor(() -> mEvents.contains("connected"));
        // With OS detection on, metadata arrives before connected, and nothing else has been
        // recorded by the time connected appears.
        assertEquals(Arrays.asList("metadata", "connected"), mEvents);
        assertTrue(transport.isConnected());

        // The shell expands $GREETING to hi and $((6*7)) to 42, so "hi-42" appears only if the
        // environment variable reached the shell and the command actually ran.
        transport.write("echo $GREETING-$((6*7))\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> output().contains("hi-42"));
        assertTrue(output(), output().contains("hi-42"));

        // The OS type may be set after connecting, so the test waits until it leaves Unknown and
        // then expects Linux from the server's shell.
        waitFor(() -> transport.getOSType() != OsType.Unknown);
        assertEquals(OsType.Linux, transport.getOSType());

        transport.disconnect();
        waitFor(() -> mEvents.contains("disconnected"));
        assertTrue(mEvents.contains("disconnected"));
        transport.dispose();
    }

    @Test
    public void keyLoginRunsCommandInShell() throws Exception {
        // Key login with OS detection off; the failure message includes mEvents so that any
        // failure event shows up.
        SessionTransport transport = openShell(connection(null, key(mServer.privateKey(null))), false);
        waitFor(() -> mEvents.contains("connected"));
        transport.write("echo key-$((2+3))\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> output().contains("key-5"));
        assertTrue(mEvents + output(), output().contains("key-5"));
        transport.disconnect();
        transport.dispose();
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        SessionTransport transport = openShell(connection("wrong", null), false);
        // A wrong password yields exactly one event, a failure whose message starts with "Auth
        // fail", and the transport never reports being connected.
        waitFor(() -> !mEvents.isEmpty());
        assertEquals(1, mEvents.size());
        assertTrue(mEvents.get(0), mEvents.get(0).startsWith("failed: Auth fail"));
        assertTrue(!transport.isConnected());
        transport.dispose();
    }

    @Test
    public void passwordLoginThroughSocks5Proxy() throws Exception {
        // A dynamic forwarding rule on the same server serves as the SOCKS5 proxy.
        RuleDBModel rule = new RuleDBModel();
        rule.setType("Dynamic Rule");
        // Local port 0 leaves the choice of port to the listener; proxy.getLocalPort() later
        // supplies the port actually used.
        rule.setLocalPort(0);
        PortForwardingSessionTransport proxy = new PortForwardingTransportCreator(
                new SshOptions(connection("secret", null), null, null, 2, false, false), rule).create();
        List<String> proxyEvents = new CopyOnWriteArrayList<>();
        proxy.setOnClientStateChangedListener(new com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener() {
            @Override
            public void onConnected() {
                proxyEvents.add("connected");
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onFailed(Exception e) {
                proxyEvents.add("failed");
            }
        });
        proxy.connect();
        waitFor(() -> !proxyEvents.isEmpty());
        assertEquals(Collections.singletonList("connected"), proxyEvents);

        ProxyOptions proxyOptions = new ProxyOptions();
        proxyOptions.setHost("127.0.0.1");
        // The shell connection goes to the proxy transport's local listener, which reaches the
        // same server through a forwarded channel.
        proxyOptions.setPort(proxy.getLocalPort());
        proxyOptions.setType(3);
        SessionTransport transport = openShell(connection("secret", null), false, proxyOptions);
        waitFor(() -> mEvents.contains("connected"));
        transport.write("echo proxied-$((3*3))\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> output().contains("proxied-9"));
        assertTrue(mEvents + output(), output().contains("proxied-9"));
        transport.disconnect();
        transport.dispose();
        // The shell transport is closed first, then the proxy whose tunnel it ran through.
        proxy.disconnect();
        proxy.dispose();
    }
}
