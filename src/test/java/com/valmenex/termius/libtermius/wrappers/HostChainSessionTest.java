package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import core.terminal.engine.transport.api.base.SessionTransport;

/** A shell reached through two jump hosts (three in-process MINA SSHD servers on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class HostChainSessionTest {

    private final List<SshServer> mServers = new CopyOnWriteArrayList<>();

    private SshServer startServer(String user, String password, boolean withShell) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        if (withShell) {
            server.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-i"));
        }
        server.start();
        mServers.add(server);
        return server;
    }

    @After
    public void stopServers() throws Exception {
        for (SshServer server : mServers) {
            server.stop(true);
        }
    }

    private static Host host(SshServer server, String user, String password) {
        SshProperties properties = new SshProperties();
        properties.setPort(server.getPort());
        properties.setIdentity(new Identity("", user, password, null, false));
        return new Host("127.0.0.1", user, properties, null, null, null, false);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void shellThroughTwoJumpHosts() throws Exception {
        SshServer first = startServer("jump1", "one", false);
        SshServer second = startServer("jump2", "two", false);
        SshServer target = startServer("user", "secret", true);

        LibTermiusInfoActivityController controller = new LibTermiusInfoActivityController();
        HostChainSession chain = new HostChainSession(3,
                Arrays.asList(host(first, "jump1", "one"), host(second, "jump2", "two")),
                "127.0.0.1", target.getPort(), controller);
        AtomicInteger localPort = new AtomicInteger();
        chain.connect(new HostChainSession.OnHostChainStateListener() {
            @Override
            public void onChainConnected(int port) {
                localPort.set(port);
            }

            @Override
            public void onChainFailed(Exception e) {
                localPort.set(-1);
            }
        });
        await(() -> localPort.get() != 0);
        assertTrue(localPort.get() > 0);

        // The session itself connects to the chain's local port with the target's credentials.
        Host targetHost = host(target, "user", "secret");
        targetHost.getSafeSshProperties().setPort(localPort.get());
        ShellTransportCreator creator = new ShellTransportCreator(new SshOptions(targetHost, null, controller, 3, false, false));
        creator.setPtyOptions(new PtyOptions("xterm", 80, 24));
        SessionTransport transport = creator.create();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        transport.setOutputStream(output);
        transport.connect();
        await(transport::isConnected);
        transport.write("echo chained-$((40+2))\n".getBytes(StandardCharsets.UTF_8));
        await(() -> new String(output.toByteArray(), StandardCharsets.UTF_8).contains("chained-42"));
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("chained-42"));

        transport.disconnect();
        transport.dispose();
        chain.close();
    }
}
