/*
 * Connects a TelnetClient, configured by TelnetOptions with user, password, host, port and
 * terminal type, to a TelnetServer. The server is started on a new server socket before each test
 * and closed after it. The TelnetChannelCallback set on the options records connect, disconnect
 * and error events and collects received bytes as text. Tests poll that text with waitFor for the
 * greeting, a command's output, or the refusal.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.waitFor;

import com.valmenex.termius.libtermius.TelnetClient;
import com.valmenex.termius.libtermius.wrappers.options.TelnetChannelCallback;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sshserver.TelnetServer;

/** A telnet session made with TelnetOptions logs in to a small telnet server on 127.0.0.1 and runs a command. */
@RunWith(RobolectricTestRunner.class)
public class TelnetOptionsTest {

    /**
     * Opened in startServer and closed in stopServer, so every test gets its own server and port.
     */
    private ServerSocket mServerSocket;

    @Before
    public void startServer() throws Exception {
        mServerSocket = TelnetServer.start();
    }

    @After
    public void stopServer() throws Exception {
        mServerSocket.close();
    }

    @Test
    public void logsInAndRunsCommand() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // StringBuffer's methods are synchronized, so appends from onData and reads inside waitFor
        // need no extra locking.
        StringBuffer received = new StringBuffer();
        TelnetOptions options = new TelnetOptions("user", "secret", "127.0.0.1", mServerSocket.getLocalPort(), "xterm");
        options.setTelnetChannelCallback(new TelnetChannelCallback() {
            @Override
            public void onConnect() {
                events.add("connect");
            }

            @Override
            public void onData(byte[] data) {
                received.append(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public void onDisconnect() {
                events.add("disconnect");
            }

            @Override
            public void onError(int errorType, int errorCode, String message) {
                events.add("error " + message);
            }
        });
        TelnetClient client = new TelnetClient(options);
        client.connect();

        waitFor(() -> received.toString().contains("Welcome user"));
        assertTrue(received.toString(), received.toString().contains("Welcome user"));
        // The connect event must be the first one recorded, ahead of any disconnect or error.
        assertEquals("connect", events.get(0));

        // Lines are sent with \r\n endings; the expected "telnet-ok\r\n$" is the command's output
        // line followed directly by "$" from the server.
        client.write("echo telnet-ok\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> received.toString().contains("telnet-ok\r\n$"));
        assertTrue(received.toString(), received.toString().contains("telnet-ok\r\n$"));

        // Sending exit ends the session, and the client reports that through onDisconnect.
        client.write("exit\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> events.contains("disconnect"));
        assertTrue(events.toString(), events.contains("disconnect"));
    }

    @Test
    public void wrongPasswordIsRefusedByServer() throws Exception {
        StringBuffer received = new StringBuffer();
        // Only the password differs from the first test; the refusal arrives as received data, so
        // the other callbacks do nothing.
        TelnetOptions options = new TelnetOptions("user", "wrong", "127.0.0.1", mServerSocket.getLocalPort(), "xterm");
        options.setTelnetChannelCallback(new TelnetChannelCallback() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onData(byte[] data) {
                received.append(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onError(int errorType, int errorCode, String message) {
            }
        });
        new TelnetClient(options).connect();
        waitFor(() -> received.toString().contains("Login incorrect"));
        assertTrue(received.toString(), received.toString().contains("Login incorrect"));
    }
}
