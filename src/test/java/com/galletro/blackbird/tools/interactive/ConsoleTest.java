package com.galletro.blackbird.tools.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galletro.blackbird.Version;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.evs.IONetworkConnection;
import com.galletro.blackbird.pdu.PDUPacketData;
import com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager;
import com.galletro.blackbird.pdu.PDUPacketSerializer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConsoleTest {
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Binds port 0 on loopback to learn a free port, then closes the socket; another process can
     * take the port before the test binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private void console(InputStream input) {
        System.setIn(input);
        // Autoflush makes each println reach printed at once, so output from the console thread
        // can be polled.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void restore() {
        // System.in and System.out are process-wide, so every test puts the originals back.
        System.setIn(in);
        System.setOut(out);
    }

    private void awaitPrinted(String text) throws InterruptedException {
        // Polls up to 200 × 50 ms = 10 s; on failure the whole output is the assertion message.
        for (int i = 0; i < 200 && !printed.toString().contains(text); i++) Thread.sleep(50);
        assertTrue(printed.toString().contains(text), printed.toString());
    }

    /** The Connection console connects, its written packets reach the other end, and it prints what that end sends back. */
    @Test
    void connectionConsoleCarriesDataBothWays() throws Exception {
        String url = "tcp://127.0.0.1:" + freePort();
        // The server listens before the connect command is written, so the console finds it.
        IIOConnection server = IONetworkConnection.create(false, url, true, PDUPacketSerializer.create(),
                PDUPacketNetworkConnectionPingPacketManager.create(), null);
        // The pipe keeps the console's reads blocked between batches of commands instead of ending
        // its input.
        PipedOutputStream feed = new PipedOutputStream();
        console(new PipedInputStream(feed));
        Thread main = new Thread(() -> {
            try { Connection.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); }
        });
        main.start();
        feed.write(("connect " + url + "\nstart 0\nwrite 0 7 16 2 false\nflush 0\n").getBytes());
        feed.flush();
        IIOConnection peer = server.accept(10000);
        // Only the listener closes; the accepted peer stays open for the reply.
        server.close();

        PDUPacketData got = (PDUPacketData) peer.receive(10000).getNext();
        assertEquals(7, got.getHeader().getFlow());
        assertEquals(16, got.getDataLength());

        PDUPacketData reply = PDUPacketData.create(new byte[5]);
        reply.getHeader().setFlow(9);
        peer.write(reply, null, 0);
        peer.flush(null);
        awaitPrinted(",9,<zl=false sync=false>,255,0,DATA] body=[0,5]");

        feed.write("stop 0\nexit\n".getBytes());
        feed.flush();
        // join gives main up to 10 s and does not fail if it is still running; the Goodbye check
        // does.
        main.join(10000);
        awaitPrinted("Goodbye");
        peer.close();
    }

    /** Hname console: a table lookup, element wildcards in both directions, and a level wildcard over several levels. */
    @Test
    void hnameConsoleMatchesWildcards() throws Exception {
        console(new ByteArrayInputStream(("add a.b.c\nadd a.x.c\nadd a.b.d.e\nadd q.r\n"
                + "get a.b.c\nmatches a.*.c\nmatches *.r\nmatch a.# a.b.d.e\nmatch a.b.# a.b\nexit\n").getBytes()));
        Hname.main(new String[0]);
        // Carriage returns are dropped so the expected "\n" text matches on any platform.
        String s = printed.toString().replace("\r", "");
        assertTrue(s.contains("Found hname in table and associated object is correct"), s);
        // a.*.c stands for exactly one middle element, so a.b.d.e is not listed.
        assertTrue(s.contains("Match list:\n  .a.b.c\n  .a.x.c\nNumber of matches=2"), s);
        assertTrue(s.contains("Match list:\n  .q.r\nNumber of matches=1"), s);
        assertTrue(s.contains("'a.#' and 'a.b.d.e' match"), s);
        // The level wildcard needs at least one level after a.b.
        assertTrue(s.contains("'a.b.#' and 'a.b' do not match"), s);
    }

    @Test
    void versionPrints() {
        // Stdin stays as it was; only output is captured.
        console(in);
        Version.main(new String[0]);
        assertTrue(printed.toString().contains("MAJOR_VERSION=8"));
        assertTrue(printed.toString().contains("MINOR_VERSION=5.1"));
    }
}
