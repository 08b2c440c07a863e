/*
 * Builds a HostChainSession through two forwarding SshServerRule jump hosts to a third server that
 * runs an interactive /bin/sh. It then opens an ordinary SSH shell transport to the local port the
 * chain reports. The chain's listener records a positive port on success or −1 on failure, and the
 * test waits until either one replaces the initial zero. Shell output collects in a byte stream,
 * and at the end the transport is closed before the chain.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.waitFor;

import com.server.auditor.ssh.client.models.Host;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import sshserver.SshServerRule;
import core.terminal.engine.transport.api.base.SessionTransport;

/** A shell reached through two jump hosts (three in-process MINA SSHD servers on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class HostChainSessionTest {

    /**
     * Each hop allows forwarding so that traffic can pass through it to the next server.
     */
    @Rule
    public final SshServerRule first = new SshServerRule("jump1", "one").forwarding();
    @Rule
    public final SshServerRule second = new SshServerRule("jump2", "two").forwarding();
    @Rule
    public final SshServerRule target = new SshServerRule().forwarding().shell("/bin/sh", "-i");

    @Test
    public void shellThroughTwoJumpHosts() throws Exception {
        LibTermiusInfoActivityController controller = new LibTermiusInfoActivityController();
        // The jump hosts are listed in connection order, followed by the target's address and port
        // as seen from the last hop.
        HostChainSession chain = new HostChainSession(3,
                Arrays.asList(first.host("jump1"), second.host("jump2")),
                "127.0.0.1", target.getPort(), controller);
        // Zero means no answer yet, so waitFor below ends on either success or failure.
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
        waitFor(() -> localPort.get() != 0);
        assertTrue(localPort.get() > 0);

        // The session itself connects to the chain's local port with the target's credentials.
        Host targetHost = target.host("user");
        // The target host is pointed at the chain's local port instead of the server's own port,
        // so the session runs through both jump hosts.
        targetHost.getSafeSshProperties().setPort(localPort.get());
        ShellTransportCreator creator = new ShellTransportCreator(new SshOptions(targetHost, null, controller, 3, false, false));
        creator.setPtyOptions(new PtyOptions("xterm", 80, 24));
        SessionTransport transport = creator.create();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        transport.setOutputStream(output);
        transport.connect();
        waitFor(transport::isConnected);
        // The arithmetic makes "chained-42" appear only after the remote shell has evaluated it,
        // not in echoed input.
        transport.write("echo chained-$((40+2))\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> new String(output.toByteArray(), StandardCharsets.UTF_8).contains("chained-42"));
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("chained-42"));

        // The shell transport is closed before the chain that carries it.
        transport.disconnect();
        transport.dispose();
        chain.close();
    }
}
