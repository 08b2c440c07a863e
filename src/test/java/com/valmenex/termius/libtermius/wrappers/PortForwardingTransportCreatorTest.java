/*
 * Checks that port forwarding rules built by PortForwardingTransportCreator carry real traffic.
 * connect() creates the transport from a rule and a host on the test server, starts it, and waits
 * on the main looper for the first state event. Each test then sends "ping" through the forwarded
 * local port and expects the echo service beside the SSH server to answer "echo: ping". Every test
 * ends with disconnect() followed by dispose().
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sshserver.SshServerRule.ask;
import static sshserver.SshServerRule.freePort;
import static testsupport.MainLooper.idle;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sshserver.SshServerRule;

/** Port forwarding rules set up through PortForwardingTransportCreator against an in-process MINA SSHD server. */
@RunWith(RobolectricTestRunner.class)
public class PortForwardingTransportCreatorTest {

    /**
     * The rule starts a fresh server before each test and stops it, with its echo service,
     * afterwards; forwarding() lets the server accept the tunnels these rules ask for.
     */
    @Rule
    public final SshServerRule mServer = new SshServerRule().forwarding().echoService();

    /**
     * Returns once the listener has recorded at least one event or 20 seconds have passed. Callers
     * pass a CopyOnWriteArrayList, so the listener can add events while the polling loop reads
     * them without locking.
     */
    private PortForwardingSessionTransport connect(RuleDBModel rule, List<String> events) throws Exception {
        SshOptions sshOptions = new SshOptions(mServer.host("test server"), null, new LibTermiusInfoActivityController(), 7, false, false);

        // The listener is registered before connect(), so the first state change cannot happen
        // before anyone is listening.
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
        // Each pass runs pending main-looper tasks with idle() and then sleeps 20 ms, so events
        // delivered through the main looper arrive. On timeout the list stays empty, and the
        // caller's events.get(0) throws rather than passing.
        long end = System.currentTimeMillis() + 20000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        return transport;
    }

    @Test
    public void dynamicRuleIsSocksProxyThroughServer() throws Exception {
        RuleDBModel rule = new RuleDBModel();
        // An empty bound address and a free local port are all a dynamic rule needs; freePort()
        // only shows the port was free when it was checked.
        rule.setType("Dynamic Rule");
        rule.setBoundAddress("");
        rule.setLocalPort(freePort());
        List<String> events = new CopyOnWriteArrayList<>();
        PortForwardingSessionTransport transport = connect(rule, events);
        assertEquals("connected", events.get(0));

        // java.net's SOCKS support hands the echo service's address to the listener on the rule's
        // port, and the SSH server makes the onward connection, so the reply "echo: ping" proves
        // the traffic went through the tunnel.
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", rule.getLocalPort()));
        try (Socket socket = new Socket(socks)) {
            socket.connect(new InetSocketAddress("127.0.0.1", mServer.echoPort()), 10000);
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
        rule.setRemotePort(mServer.echoPort());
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
