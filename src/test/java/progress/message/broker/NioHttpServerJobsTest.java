package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTP tunnelling acceptors as ConfigPropertiesPopulator builds them: one with
 * USE_LEGACY_HTTP_SERVER=false (the tunnelling default), served by the NIO HTTP tunnel server link
 * (EvsHTTPServerNetworkLink), and one with USE_LEGACY_HTTP_SERVER=true, served by the legacy HTTP
 * server. An http:// client sends and receives through each.
 */
@Tag("broker")
class NioHttpServerJobsTest
{
    /** A header only the NIO tunnel server puts in its answer to a new connection. */
    static final String NIO_MARK = "SonicTunnelingParams";

    @TempDir
    static File dir;

    static BrokerTestSupport broker = new BrokerTestSupport();
    static int nioPort, legacyPort;

    @BeforeAll
    static void start() throws Exception
    {
        int tcpPort = BrokerTestSupport.freePort();
        nioPort = BrokerTestSupport.freePort();
        // Three separate free ports are needed: TCP, NIO tunnel and legacy tunnel.
        legacyPort = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, tcpPort);
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
        // Both HTTP acceptors are in the holder before the broker is initialised and started,
        // alongside its TCP acceptor on tcpPort.
        holder.addAcceptor("NioAcceptor", "/Acceptors/NioAcceptor", tunnel("NioAcceptor", nioPort, false), false, false);
        holder.addAcceptor("LegacyAcceptor", "/Acceptors/LegacyAcceptor", tunnel("LegacyAcceptor", legacyPort, true), false, false);
        broker.initComponent(props);
        broker.component.start();
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    /** A TUNNELING acceptor on http://127.0.0.1:port with the properties processAcceptor gives it. */
    static HTTPAcceptor tunnel(String name, int port, boolean legacy) throws Exception
    {
        Properties p = AcceptorJobsTest.acceptorProps(128 * 1024, 128 * 1024);
        // This flag alone separates the two acceptors; every other property is the same.
        p.put("USE_LEGACY_HTTP_SERVER", Boolean.valueOf(legacy));
        p.put("ENABLE_HTTP_PIPELINING", Boolean.TRUE);
        p.put("HTTP_MIN_THREADS", Integer.valueOf(2));
        p.put("HTTP_MAX_THREADS", Integer.valueOf(64));
        p.put("HTTP_THREAD_IDLE_TIMEOUT", Long.valueOf(60000));
        p.put("HTTP_BROKER_READ_TIMEOUT", Long.valueOf(20000));
        p.setProperty("HTTP_DEBUG", "false");
        String url = "http://127.0.0.1:" + port;
        return new HTTPAcceptor(name, url + "#ONLY", url, p);
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    /** POSTs one byte to a tunnel path with the headers (name, value, ...); the connection, answered. */
    static HttpURLConnection post(int port, String path, String... headers) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Headers come as name/value pairs; an odd count would index past the end.
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        try (OutputStream o = c.getOutputStream())
        {
            // A POST with output enabled needs a body, so one byte is sent.
            o.write(1);
        }
        // This forces the request out and the answer in before returning, so callers can read
        // headers at once.
        c.getResponseCode();
        return c;
    }

    @Test
    @Timeout(120)
    void httpClientSendsAndReceivesThroughTheNioTunnelServer() throws Exception
    {
        // A full client round trip through the tunnel.
        assertEquals("over nio", AcceptorJobsTest.sendAndReceive("http://127.0.0.1:" + nioPort, "over nio"));
        HttpURLConnection c = post(nioPort, "/SC/New");
        assertEquals(200, c.getResponseCode());
        // Only the NIO server sets this header, so its presence proves which server answered.
        assertNotNull(c.getHeaderField(NIO_MARK));
        // Closes the tunnel connection just opened, using the ConnectionId from the answer.
        post(nioPort, "/SC/Close", "ConnectionId", c.getHeaderField("ConnectionId"), "SequenceNumber", "0");
    }

    /**
     * USE_LEGACY_HTTP_SERVER=true keeps the legacy server, which carries the client as well; on the
     * NIO server a client's ping (a POST to the connect path naming its connection) answers for that
     * connection and opens no new one, and a ping for an unknown connection is told it is closed.
     */
    @Test
    @Timeout(120)
    void theAcceptorSettingSelectsTheServerAndPingsOpenNoConnection() throws Exception
    {
        assertEquals("over legacy", AcceptorJobsTest.sendAndReceive("http://127.0.0.1:" + legacyPort, "over legacy"));
        HttpURLConnection legacy = post(legacyPort, "/SC/New");
        assertEquals(200, legacy.getResponseCode());
        // The header is absent, so the legacy server answered.
        assertNull(legacy.getHeaderField(NIO_MARK));
        post(legacyPort, "/SC/Close", "ConnectionId", legacy.getHeaderField("ConnectionId"), "SequenceNumber", "0");

        String id = post(nioPort, "/SC/New").getHeaderField("ConnectionId");
        HttpURLConnection ping = post(nioPort, "/SC/New", "SONIC_CLIENT_PING", id);
        assertEquals(200, ping.getResponseCode());
        // No ConnectionId in the answer means the ping opened no new connection.
        assertNull(ping.getHeaderField("ConnectionId"));
        // 410 is the answer for a ping naming a connection the server does not know.
        assertEquals(410, post(nioPort, "/SC/New", "SONIC_CLIENT_PING", "999999").getResponseCode());
        // Closes the connection the ping referred to.
        post(nioPort, "/SC/Close", "ConnectionId", id, "SequenceNumber", "0");
    }
}
