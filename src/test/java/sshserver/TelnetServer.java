/*
 * Accepts a single client on a daemon thread and drives the login, then the echo session, over its
 * streams. Any exception is swallowed, and the socket closes when the session ends. readLine feeds
 * every step and drops telnet command sequences, so a real telnet client's negotiation never
 * reaches the comparisons.
 */
package sshserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A small telnet server on a free port of 127.0.0.1 for one connection: asks for login and
 * password ("user", "secret"), then answers "echo X" with X until "exit"; telnet negotiation bytes
 * are skipped. Closing the returned socket stops it.
 */
public final class TelnetServer {

    private TelnetServer() {
    }

    public static ServerSocket start() throws Exception {
        // Port 0 lets the system pick a free port, which callers read from the returned socket;
        // the backlog of one fits the single accept.
        ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            try (Socket socket = serverSocket.accept()) {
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
                // Other lines get no reply and no new prompt; a null line (peer closed) ends the
                // session.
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
        // A daemon thread does not keep the JVM alive when a test never connects.
        server.setDaemon(true);
        server.start();
        return serverSocket;
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            // An escaped data byte 255 (IAC IAC) is taken as a command and dropped.
            if (b == 255) { // IAC: skip the command and its option byte
                int command = in.read();
                // Commands 251 to 254 (WILL, WONT, DO, DONT) carry one option byte; other commands
                // are two bytes long.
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
            // Lines end at LF; the CR and NUL bytes that telnet adds are dropped below.
            if (b == '\n') {
                return line.toString("US-ASCII").trim();
            }
            if (b != '\r' && b != 0) {
                line.write(b);
            }
        }
        // A partial line at end of stream is returned untrimmed; an empty one gives null.
        return line.size() > 0 ? line.toString("US-ASCII") : null;
    }
}
