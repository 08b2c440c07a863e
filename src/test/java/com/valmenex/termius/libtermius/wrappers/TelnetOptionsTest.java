package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valmenex.termius.libtermius.TelnetClient;
import com.valmenex.termius.libtermius.wrappers.options.TelnetChannelCallback;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A telnet session made with TelnetOptions logs in to a small telnet server on 127.0.0.1 and runs a command. */
@RunWith(RobolectricTestRunner.class)
public class TelnetOptionsTest {

    private ServerSocket mServerSocket;

    /** Asks for login and password, then answers "echo X" with X; telnet negotiation bytes are skipped. */
    @Before
    public void startServer() throws Exception {
        mServerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            try (Socket socket = mServerSocket.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                out.write("login: ".getBytes(StandardCharsets.US_ASCII));
                String user = readLine(in);
                out.write("Password: ".getBytes(StandardCharsets.US_ASCII));
                String password = readLine(in);
                if (!"user".equals(user) || !"secret".equals(password)) {
                    out.write("Login incorrect\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write(("Welcome " + user + "\r\n$ ").getBytes(StandardCharsets.US_ASCII));
                String line;
                while ((line = readLine(in)) != null) {
                    if (line.startsWith("echo ")) {
                        out.write((line.substring(5) + "\r\n$ ").getBytes(StandardCharsets.US_ASCII));
                    } else if (line.equals("exit")) {
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        });
        server.setDaemon(true);
        server.start();
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == 255) { // IAC: skip the command and its option byte
                int command = in.read();
                if (command >= 251 && command <= 254) {
                    in.read();
                } else if (command == 250) { // subnegotiation up to IAC SE
                    int previous = 0;
                    while ((b = in.read()) != -1 && !(previous == 255 && b == 240)) {
                        previous = b;
                    }
                }
                continue;
            }
            if (b == '\n') {
                return line.toString("US-ASCII").trim();
            }
            if (b != '\r' && b != 0) {
                line.write(b);
            }
        }
        return line.size() > 0 ? line.toString("US-ASCII") : null;
    }

    @After
    public void stopServer() throws Exception {
        mServerSocket.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInAndRunsCommand() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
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

        await(() -> received.toString().contains("Welcome user"));
        assertTrue(received.toString(), received.toString().contains("Welcome user"));
        assertEquals("connect", events.get(0));

        client.write("echo telnet-ok\r\n".getBytes(StandardCharsets.UTF_8));
        await(() -> received.toString().contains("telnet-ok\r\n$"));
        assertTrue(received.toString(), received.toString().contains("telnet-ok\r\n$"));

        client.write("exit\r\n".getBytes(StandardCharsets.UTF_8));
        await(() -> events.contains("disconnect"));
        assertTrue(events.toString(), events.contains("disconnect"));
    }

    @Test
    public void wrongPasswordIsRefusedByServer() throws Exception {
        StringBuffer received = new StringBuffer();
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
        await(() -> received.toString().contains("Login incorrect"));
        assertTrue(received.toString(), received.toString().contains("Login incorrect"));
    }
}
