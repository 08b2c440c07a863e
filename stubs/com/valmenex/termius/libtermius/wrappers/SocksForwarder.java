// Part of the LibTermiusSshClient stand-in: dynamic ("Dynamic Rule", ssh -D) forwarding, which
// JSch lacks. A SOCKS4/4a/5 server (no authentication, CONNECT only) on the bound address whose
// connections are opened from the SSH server through direct-tcpip channels.
package com.valmenex.termius.libtermius.wrappers;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

class SocksForwarder {
    private final Session mSession;
    private final ServerSocket mServerSocket;
    private volatile boolean mClosed;

    SocksForwarder(Session session, String boundAddress, int port) throws IOException {
        mSession = session;
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        InetSocketAddress address = "*".equals(boundAddress) || "0.0.0.0".equals(boundAddress)
                ? new InetSocketAddress(port) : new InetSocketAddress(boundAddress, port);
        mServerSocket.bind(address);
        Thread acceptor = new Thread(this::accept, "socks-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int getPort() {
        return mServerSocket.getLocalPort();
    }

    void close() {
        mClosed = true;
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!mClosed) {
            try {
                Socket socket = mServerSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "socks-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int version = in.readUnsignedByte();
            String host;
            int port;
            if (version == 5) {
                int methods = in.readUnsignedByte();
                in.readFully(new byte[methods]);
                out.write(new byte[]{5, 0}); // no authentication
                in.readUnsignedByte(); // version
                int command = in.readUnsignedByte();
                in.readUnsignedByte(); // reserved
                int addressType = in.readUnsignedByte();
                if (addressType == 1) {
                    byte[] ip = new byte[4];
                    in.readFully(ip);
                    host = InetAddress.getByAddress(ip).getHostAddress();
                } else if (addressType == 3) {
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    host = new String(name, StandardCharsets.US_ASCII);
                } else if (addressType == 4) {
                    byte[] ip = new byte[16];
                    in.readFully(ip);
                    host = InetAddress.getByAddress(ip).getHostAddress();
                } else {
                    socket.close();
                    return;
                }
                port = in.readUnsignedShort();
                if (command != 1) { // only CONNECT
                    out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                    socket.close();
                    return;
                }
            } else if (version == 4) {
                int command = in.readUnsignedByte();
                port = in.readUnsignedShort();
                byte[] ip = new byte[4];
                in.readFully(ip);
                readNullTerminated(in); // user id
                if (ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] != 0) { // SOCKS4a: name follows
                    host = readNullTerminated(in);
                } else {
                    host = InetAddress.getByAddress(ip).getHostAddress();
                }
                if (command != 1) {
                    out.write(new byte[]{0, 91, 0, 0, 0, 0, 0, 0});
                    socket.close();
                    return;
                }
            } else {
                socket.close();
                return;
            }

            final CountDownLatch replied = new CountDownLatch(1);
            OutputStream gated = new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    awaitReply(replied);
                    out.write(b, off, len);
                    out.flush();
                }

                @Override
                public void write(int b) throws IOException {
                    awaitReply(replied);
                    out.write(b);
                    out.flush();
                }
            };
            ChannelDirectTCPIP channel;
            OutputStream toRemote;
            try {
                channel = (ChannelDirectTCPIP) mSession.openChannel("direct-tcpip");
                channel.setHost(host);
                channel.setPort(port);
                channel.setOutputStream(gated);
                toRemote = channel.getOutputStream();
                // Without an input stream set, connect waits until the server has opened the channel.
                channel.connect(30000);
            } catch (Exception e) {
                out.write(version == 5 ? new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0} : new byte[]{0, 91, 0, 0, 0, 0, 0, 0});
                socket.close();
                return;
            }
            // The reply goes out before any data from the far end (held back by the gate).
            out.write(version == 5 ? new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0} : new byte[]{0, 90, 0, 0, 0, 0, 0, 0});
            out.flush();
            replied.countDown();
            byte[] buffer = new byte[32768];
            int read;
            try {
                while ((read = in.read(buffer)) != -1) {
                    toRemote.write(buffer, 0, read);
                    toRemote.flush();
                }
            } catch (IOException ignored) {
                // the far end or the client closed
            }
            channel.disconnect();
            socket.close();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void awaitReply(CountDownLatch replied) throws IOException {
        try {
            replied.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String readNullTerminated(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0) {
            bytes.write(b);
        }
        return bytes.toString("US-ASCII");
    }
}
