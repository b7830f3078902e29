package com.bradetec.blackbird.evs.nio.nwlink.http;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.ssl.EvsSSLNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;
import com.bradetec.security.ssl.KeyStoreHelper;

import progress.message.net.ProgressInetAddress;
import progress.message.net.evs.EVSNetworkLinkConfig;

/** A client link (non-blocking) and the server link of the HTTP tunnel (plain and over SSL), made by the link factory. */
class HttpTunnelLinkTest {
    final SelectableNetworkLinkResult r = new SelectableNetworkLinkResult();

    /** Calls op until it is done, selecting for what the link waits on in between. */
    <T> T drive(Selector sel, Callable<T> op) throws Exception {
        // Gives up after ten seconds, so a link that never finishes fails the test instead of
        // hanging it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Cleared before every attempt so whatever one call leaves in r does not carry into
            // the next select.
            r.blockingOps = 0;
            r.maxMsBeforeRetry = 200;
            T v = op.call();
            // Null, false and 0 all count as not done yet, so a read of no bytes is retried; any
            // other value, such as 5 from a read, ends the loop.
            if (v != null && !Boolean.FALSE.equals(v) && !Integer.valueOf(0).equals(v)) return v;
            // Waits for the link to become ready before the next attempt instead of spinning.
            r.select(sel, false);
        }
        throw new AssertionError("timed out");
    }

    @Test
    void dataGoesBothWaysThroughTheTunnel() throws Exception {
        exchange("http");
    }

    @Test
    void httpsTunnelRunsOverSsl() throws Exception {
        // the server's certificate names 127.0.0.1, the host the client connects to and verifies
        java.io.File p12 = java.io.File.createTempFile("https", ".p12");
        // Only the unique path is kept; keytool creates the keystore file itself.
        p12.delete();
        p12.deleteOnExit();
        // keytool must exit with 0, otherwise the keystore is missing and loading it below fails
        // with a less clear error.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", p12.getPath(), "-storepass", "changeit").redirectErrorStream(true).start().waitFor());
        java.security.KeyStore keys = KeyStoreHelper.keyStoreFromPKCS12(p12.getPath(), "changeit", "k");
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, "changeit".toCharArray());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        // The client trusts exactly the server's own self-signed certificate, so the handshake
        // succeeds without any CA.
        tmf.init(KeyStoreHelper.trustStoreFromCertificates(new java.security.cert.X509Certificate[] { (java.security.cert.X509Certificate) keys.getCertificate("k") }, null));
        javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // A static field shared by every SSL link; it is reset in finally so other tests do not
        // inherit this context.
        EvsSSLNetworkLink.CONTEXT = ctx;
        try {
            exchange("https");
        } finally {
            EvsSSLNetworkLink.CONTEXT = null;
        }
    }

    /**
     * One ping and one pong over a fresh server, then the client's close must reach the peer as
     * end of stream.
     */
    void exchange(String type) throws Exception {
        // The client connects to whatever port getLocalPort reports, so the server needs no fixed
        // port.
        IEvsNetworkLink server = EvsNetworkLinkFactory.create(type, 0, null,
            new EVSNetworkLinkConfig(type, new ProgressInetAddress(InetAddress.getLoopbackAddress()), 0, 5, new Properties()));
        // Server-side calls below run directly rather than through drive; this timeout bounds how
        // long they may block.
        server.setSOTimeout(10000);
        try (Selector sel = Selector.open()) {
            IEvsNetworkLink client = EvsNetworkLinkFactory.create(type, 1, null,
                new EVSNetworkLinkConfig(type, "127.0.0.1", server.getLocalPort(), new Hashtable(), null));
            // The client side must be non-blocking, which is why its calls go through drive.
            assertFalse(client.isBlocking());
            drive(sel, () -> client.connect(r));
            IEvsNetworkLink peer = server.accept(r);
            assertNotNull(peer);

            java.util.List<ByteBuffer> sent = new java.util.ArrayList<>();
            client.addWrite(ByteBuffer.wrap("ping".getBytes()), sent::add);
            // sent collects the buffers handed back to the callback; one entry means the ping was
            // handed back.
            drive(sel, () -> client.write(r));
            assertEquals(1, sent.size());
            ByteBuffer in = ByteBuffer.allocate(16);
            assertEquals(4, peer.read(in, r));
            assertEquals("ping", new String(in.array(), 0, 4));

            peer.addWrite(ByteBuffer.wrap("pong!".getBytes()), sent::add);
            ByteBuffer back = ByteBuffer.allocate(16);
            assertEquals(5, (int) drive(sel, () -> client.read(back, r)));
            assertEquals("pong!", new String(back.array(), 0, 5));
            // Called after the client has already read the pong; afterwards sent must hold both
            // buffers.
            peer.write(r);
            assertEquals(2, sent.size());

            // Closing is driven too, as the non-blocking client may need several rounds; the peer
            // then reads -1.
            drive(sel, () -> client.close(r, false));
            assertEquals(-1, peer.read(ByteBuffer.allocate(4), r));
        } finally {
            // Closes the listening link even when an assertion fails.
            server.close(r, true);
        }
    }

    /**
     * Sends one tunnel request by hand: connection id (if any) and sequence number as headers, and
     * a one-byte body.
     */
    static java.net.HttpURLConnection post(int port, String path, String id, int seq) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (id != null) c.setRequestProperty("ConnectionId", id);
        c.setRequestProperty("SequenceNumber", "" + seq);
        // Writing the body does not send it yet; the request goes out when the response code or a
        // header is asked for.
        c.getOutputStream().write(new byte[] { 1 });
        return c;
    }

    @Test
    void tunnelRequestsAreNumberedAndUnknownConnectionsClosed() throws Exception {
        IEvsNetworkLink server = EvsNetworkLinkFactory.create("http", 0, null,
            new EVSNetworkLinkConfig("http", new ProgressInetAddress(InetAddress.getLoopbackAddress()), 0, 5, new Properties()));
        try {
            int port = server.getLocalPort();
            // A new tunnel has no id yet; the server assigns one in the ConnectionId response
            // header.
            java.net.HttpURLConnection c = post(port, "/SC/New", null, 0);
            assertEquals(200, c.getResponseCode());
            String id = c.getHeaderField("ConnectionId");
            assertTrue(c.getHeaderField("SonicTunnelingParams").contains("idle-timeout="));
            // A request on an existing connection gets its own sequence number echoed back.
            assertEquals("7", post(port, "/SC/Exist", id, 7).getHeaderField("SequenceNumber"));
            // Queues one byte on the server side of the tunnel; the empty callback ignores the
            // hand-back.
            server.accept(r).addWrite(ByteBuffer.wrap(new byte[] { 9 }), b -> { });
            c = post(port, "/SC/ReqData", id, 1);
            // The data request numbered 1 is answered as 2 and carries the queued byte.
            assertEquals("2", c.getHeaderField("SequenceNumber"));
            assertEquals(9, c.getInputStream().read());
            // An unknown id gets 410 and a header saying the connection is closed.
            c = post(port, "/SC/Exist", "nope", 8);
            assertEquals(410, c.getResponseCode());
            assertEquals("closed", c.getHeaderField("SonicConnection"));
        } finally {
            server.close(r, true);
        }
    }
}
