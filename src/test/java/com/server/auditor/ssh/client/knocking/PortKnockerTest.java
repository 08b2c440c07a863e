/*
 * Runs PortKnocker against real loopback sockets: a TCP server socket whose accept marks the
 * knock, and a UDP socket that receives the knock datagram. The listener records each knock as
 * type, one-based index and total, then start, into a list that tolerates concurrent appends. The
 * first test checks that order and the datagram's bytes. The second checks that no new pool thread
 * is left running after a sequence made of a single pause.
 */
package com.server.auditor.ssh.client.knocking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** A knock sequence reaches a TCP and a UDP port on this machine, then reports the start. */
@RunWith(RobolectricTestRunner.class)
public class PortKnockerTest {

    @Test
    public void knocksTcpPauseUdpThenStarts() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick free ports; a backlog of 1 suffices for the single knock.
        try (ServerSocket tcp = new ServerSocket(0, 1, local);
             DatagramSocket udp = new DatagramSocket(0, local)) {
            // The receive below gives up after ten seconds instead of blocking forever when no
            // datagram arrives.
            udp.setSoTimeout(10000);
            AtomicBoolean tcpKnocked = new AtomicBoolean();
            // accept blocks, so it runs on its own thread; the accepted socket is closed at once,
            // and any failure leaves the flag false.
            Thread acceptor = new Thread(() -> {
                try (Socket ignored = tcp.accept()) {
                    tcpKnocked.set(true);
                } catch (Exception ignored) {
                }
            });
            acceptor.start();

            List<String> events = new CopyOnWriteArrayList<>();
            // The three targets are knocked in the order given, so the listener sees indices 1, 2
            // and 3 of a total of 3.
            new PortKnocker("127.0.0.1").knockKnock(1000, new PortKnocker.KnockListener() {
                        @Override
                        public void onKnock(KnockType type, int index, int total) {
                            events.add(type + " " + index + "/" + total);
                        }

                        @Override
                        public void onStart() {
                            events.add("start");
                        }

                        @Override
                        public void onError(Throwable err) {
                            events.add("error " + err);
                        }
                    },
                    new KnockTarget(KnockType.TCP, tcp.getLocalPort()),
                    new KnockTarget(KnockType.Pause, 50),
                    new KnockTarget(KnockType.UDP, udp.getLocalPort()));

            // The listener is called on the main thread, so the main looper runs while waiting.
            waitFor(() -> events.contains("start"));
            // The acceptor may still be running when start is reported, so it is joined before its
            // flag is read.
            acceptor.join(10000);
            assertTrue(tcpKnocked.get());
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            udp.receive(packet);
            // The UDP knock arrives as three bytes of 0xFF; the 16-byte buffer is cut to the
            // received length before comparing.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF},
                    java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
            assertEquals(java.util.Arrays.asList("TCP 1/3", "Pause 2/3", "UDP 3/3", "start"), events);
        }
    }

    @Test
    public void aFinishedSequenceLeavesNoThreadBehind() {
        // Snapshot of the threads alive beforehand, so that only threads started after this point
        // are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AtomicBoolean started = new AtomicBoolean();
        // This overload takes no leading number; only onStart is overridden, so the other
        // callbacks keep whatever the listener type defines.
        new PortKnocker("127.0.0.1").knockKnock(new PortKnocker.KnockListener() {
            @Override
            public void onStart() {
                started.set(true);
            }
        }, new KnockTarget(KnockType.Pause, 10));

        // The thread check runs only after start, once the sequence has finished.
        waitFor(started::get);
        // the knocker's worker is a pool thread; it ends once the sequence is done
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
    }
}
