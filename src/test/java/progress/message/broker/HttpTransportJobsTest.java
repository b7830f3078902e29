package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.tunnel.HttpConnectionSocket;

/**
 * The broker's HTTP transports beyond those of AcceptorJobsTest, each built as
 * ConfigPropertiesPopulator builds it: an HTTPS tunnelling acceptor (key and certificate made by
 * keytool), an HTTP direct acceptor with a JMS protocol (X-JMS-* headers) and an HTTP direct
 * route whose messages are posted to a web server of the test's own. One broker, on 127.0.0.1.
 */
@Tag("broker")
class HttpTransportJobsTest
{
    /**
     * The tests post to these paths, and setup registers the two entries under the same constants;
     * they must stay equal.
     */
    static final String JMS_SEND_URL = "/jms/send";
    static final String JMS_RECEIVE_URL = "/jms/receive";
    static final String WEB_NODE = "WebNode";

    @TempDir
    static File dir;

    static BrokerTestSupport broker = new BrokerTestSupport();
    static int tcpPort, httpsPort, directPort;
    static HttpServer web;
    /** What the web server got: method, path, content type and body of each request. */
    static BlockingQueue<String> posted = new LinkedBlockingQueue<String>();

    @BeforeAll
    static void start() throws Exception
    {
        tcpPort = BrokerTestSupport.freePort();
        httpsPort = BrokerTestSupport.freePort();
        directPort = BrokerTestSupport.freePort();
        // Port 0 lets the system pick a free port; the route URL later reads it back through
        // web.getAddress().getPort().
        web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        web.createContext("/", ex -> {
            // Each entry is "METHOD path content-type body", with "null" for a missing
            // Content-Type; the route tests match on the "POST /web/in " prefix and the " body"
            // suffix.
            posted.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                       + ex.getRequestHeaders().getFirst("Content-Type") + " "
                       + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends the 200 with no response body, so the broker's post is answered at
            // once.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        web.start();

        Properties props = BrokerTestSupport.startProperties(dir, tcpPort);
        BrokerLicenseMgr lm = BrokerTestSupport.mockLicence();
        lm.m_enableHTTPDirect = true;
        when(lm.isRoutingAllowed()).thenReturn(true);
        props.put("LICENSE_MANAGER", lm);
        props.put("ROUTING_NODE_NAME", "TestNode");
        // the broker's SSL provider, as getBrokerSSLAttributes puts it (the default: JSSE)
        props.put("SSL_PROVIDER_CLASS", "progress.message.net.ssl.jsse.jsseSSLImpl");

        // the broker's key: its certificate names 127.0.0.1, so that an https:// client verifies it
        File keys = new File(dir, "https.p12");
        String kt = System.getProperty("java.home") + "/bin/keytool";
        assertEquals(0, new ProcessBuilder(kt, "-genkeypair", "-alias", "broker", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(),
            "-storepass", "changeit").redirectErrorStream(true).start().waitFor());

        AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
        // TUNNELING acceptor on https://: the SSL settings (getSSLAttributes) and the HTTP ones
        Properties tunnel = AcceptorJobsTest.acceptorProps(8192, 8192);
        tunnel.put("USE_LEGACY_HTTP_SERVER", Boolean.FALSE);
        tunnel.put("ENABLE_HTTP_PIPELINING", Boolean.TRUE);
        tunnel.put("SSL_PROVIDER_CLASS", "progress.message.net.ssl.jsse.jsseSSLImpl");
        tunnel.put("SSL_CERTIFICATE_CHAIN", keys.getPath());
        tunnel.put("SSL_CERTIFICATE_CHAIN_FORM", "PKCS12");
        // keytool gives a PKCS12 key the store password, so the same "changeit" opens the key here
        // and the store at ks.load below.
        tunnel.put("SSL_PRIVATE_KEY_PASSWORD", "changeit");
        tunnel.put("SSL_CLIENT_AUTHENTICATION", "false");
        tunnel.put("HTTP_MIN_THREADS", Integer.valueOf(2));
        tunnel.put("HTTP_MAX_THREADS", Integer.valueOf(64));
        tunnel.put("HTTP_THREAD_IDLE_TIMEOUT", Long.valueOf(60000));
        tunnel.put("HTTP_BROKER_READ_TIMEOUT", Long.valueOf(20000));
        String httpsUrl = "https://127.0.0.1:" + httpsPort;
        holder.addAcceptor("HttpsAcceptor", "/Acceptors/HttpsAcceptor",
                           new HTTPSAcceptor("HttpsAcceptor", httpsUrl + "#ONLY", httpsUrl, tunnel), false, false);

        // DIRECT acceptor on http:// with one JMS protocol: a oneway send URL with duplicate
        // detection and a receive URL, as processJMSURLEntry makes them
        Properties direct = AcceptorJobsTest.acceptorProps(Config.MAX_SEND_IO_BUFFER_SIZE, Config.MAX_RCV_IO_BUFFER_SIZE);
        direct.put("USE_LEGACY_HTTP_SERVER", Boolean.TRUE);
        String directUrl = "http://127.0.0.1:" + directPort;
        HTTPAcceptor directAcceptor = new HTTPAcceptor("JmsAcceptor", directUrl + "#ONLY", directUrl, direct);
        // The config ID must be set before the inbound holders below are built from
        // getAcceptorConfigID().
        directAcceptor.setAcceptorConfigID("/Acceptors/JmsAcceptor");
        holder.addAcceptor("JmsAcceptor", "/Acceptors/JmsAcceptor", directAcceptor, false, false);
        HTTPDirectInboundHolder inbound = new HTTPDirectInboundHolder(directAcceptor.getAcceptorConfigID());
        HTTPDirectInboundProtocolHolder jms = new HTTPDirectInboundProtocolHolder(directAcceptor.getAcceptorConfigID());
        // The first push to this URL is taken and a second with the same X-JMS-SonicMQ_UniqueID is
        // refused; the JMS test relies on both.
        jms.addHTTPDirectInboundEntry(new HTTPDirectInboundEntry(JMS_SEND_URL, null, null, null, null, null, "Administrator",
            null, "Oneway", null, null, null, Boolean.TRUE, null, null, null, Boolean.TRUE));
        jms.addHTTPDirectInboundEntry(new HTTPDirectInboundEntry(JMS_RECEIVE_URL, null, null, null, null, null, "Administrator",
            null, "Receive", null, null, null, null, null, null, null, Boolean.TRUE));
        jms.setInboundProps("JmsProtocol", "JMS", "com.bradetec.net.http.jms.JmsHttpProtocolHandlerFactory");
        inbound.addHTTPDirectInboundProtocolHolder(jms);
        directAcceptor.setHTTPDirectInboundHolder(inbound);

        // an HTTP direct route (MQ_ROUTE_DIRECT, oneway) to the web server, as getRoutingConfig makes it
        RoutingConnectionInfo route = new RoutingConnectionInfo(WEB_NODE, RoutingConnectionInfo.ROUTE_TYPE_DIRECT);
        // aUrlDestinationGoesToTheRouteItStartsWith sends to a URL under this one, so the two must
        // share this prefix.
        route.setConnectionURLs("http://127.0.0.1:" + web.getAddress().getPort() + "/web/in");
        route.setUserName("");
        route.setPassword("");
        route.setGroupByUrl(true);
        Vector routes = new Vector();
        routes.add(route);
        props.put("ROUTES_VECTOR", routes);
        HTTPDirectOutboundProtocolHolder directRoutes = new HTTPDirectOutboundProtocolHolder();
        directRoutes.setOutboundProps("DIRECT", "com.bradetec.net.http.direct.DirectHttpRemoteBrokerFactory");
        directRoutes.addHTTPDirectOutboundEntry(new HTTPDirectOutboundEntry(WEB_NODE, "DIRECT", "Oneway", Integer.valueOf(30),
            Integer.valueOf(0), Integer.valueOf(3), null, null, null, null));
        HTTPDirectOutboundHolder outbound = new HTTPDirectOutboundHolder();
        outbound.addHTTPDirectOutboundProtocolHolder(directRoutes);
        props.put("HTTP_OUTBOUND_HOLDER", outbound);

        broker.initComponent(props);
        broker.component.start();
        // The broker log is the failure message, so a broker that does not start shows why.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());

        // the client trusts the broker's certificate
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The self-signed certificate is its own trust anchor, so the broker's key store also
        // serves as the client's trust store.
        try (InputStream in = new java.io.FileInputStream(keys))
        {
            ks.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        // This is the JVM-wide default, so it applies to every HttpsURLConnection created after
        // this point in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
        // web is still null if setup failed before the server was created.
        if (web != null)
            web.stop(0);
    }

    @Test
    @Timeout(120)
    void httpsTunnellingClientSendsAndReceives() throws Exception
    {
        assertEquals("over https", AcceptorJobsTest.sendAndReceive("https://127.0.0.1:" + httpsPort, "over https"));
    }

    /** POSTs body with the headers (name, value, ...) to the JMS acceptor: status, X-JMS-* reply headers and body. */
    static String jms(String path, String body, String... headers) throws Exception
    {
        // headers is read in name and value pairs; an odd count throws at headers[i + 1].
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + directPort + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain");
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        try (OutputStream o = c.getOutputStream())
        {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The result reads "status X-JMS-name=value ... | body"; " | " is added whenever a stream
        // comes back, even an empty one, so "204 " still matches an empty reply.
        StringBuilder sb = new StringBuilder().append(c.getResponseCode());
        // HttpURLConnection reports the status line under a null key, hence the null check; only
        // the first value of each header is kept.
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
            if (h.getKey() != null && h.getKey().startsWith("X-JMS-"))
                sb.append(' ').append(h.getKey()).append('=').append(h.getValue().get(0));
        // getInputStream throws for a status of 400 or more, so error replies such as the
        // duplicate refusal are read from getErrorStream, which may be null.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
        {
            if (in != null)
                sb.append(" | ").append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * JMS over HTTP: a push with a unique id is sent to the queue and a second push with the same
     * id is refused as a duplicate; the confirmation echoes the id; a pull from the receive URL
     * returns the message, and the next pull finds the queue empty.
     */
    @Test
    @Timeout(120)
    void jmsOverHttpSendsPollsAndConfirmsWithDuplicateDetection() throws Exception
    {
        // The same array is sent twice, so the second push repeats id 4711 and must be refused as
        // a duplicate.
        String[] push = { "X-JMS-Version", "jmshttp/1.0", "X-JMS-Action", "push-msg", "X-JMS-DestinationQueue",
                          BrokerTestSupport.QUEUE, "X-JMS-SonicMQ_UniqueID", "4711" };
        String sent = jms(JMS_SEND_URL, "jms over http", push);
        assertTrue(sent.startsWith("200 ") && sent.contains("X-JMS-MessageID=") && sent.contains("X-JMS-SonicMQ_ReferenceUniqueID=4711"),
                   sent);
        String again = jms(JMS_SEND_URL, "jms over http", push);
        assertTrue(again.startsWith("400 ") && again.contains("Duplicate id"), again);
        // The confirmation names the push it confirms by ReferenceUniqueID, the 4711 given by the
        // first push.
        String confirmed = jms(JMS_SEND_URL, "", "X-JMS-Action", "confirm-push", "X-JMS-SonicMQ_ReferenceUniqueID", "4711");
        assertTrue(confirmed.startsWith("200 ") && confirmed.contains("X-JMS-SonicMQ_ReferenceUniqueID=4711"), confirmed);

        // This pull gives a timeout so it can wait for the message; the next gives none and, with
        // the one message taken, expects 204.
        String polled = jms(JMS_RECEIVE_URL, "", "X-JMS-Action", "pull-msg", "X-JMS-ReceiveQueue", BrokerTestSupport.QUEUE,
                            "X-JMS-Timeout", "5000");
        assertTrue(polled.startsWith("200 ") && polled.endsWith("| jms over http"), polled);
        String empty = jms(JMS_RECEIVE_URL, "", "X-JMS-Action", "pull-msg", "X-JMS-ReceiveQueue", BrokerTestSupport.QUEUE);
        assertTrue(empty.startsWith("204 "), empty);
    }

    /** A request to the receive URL without X-JMS-Action polls, as that URL is configured to receive. */
    @Test
    @Timeout(120)
    void aRequestWithoutActionToTheReceiveUrlPolls() throws Exception
    {
        send(BrokerTestSupport.QUEUE, "polled as configured");
        String polled = jms(JMS_RECEIVE_URL, "", "X-JMS-ReceiveQueue", BrokerTestSupport.QUEUE, "X-JMS-Timeout", "5000");
        assertTrue(polled.startsWith("200 ") && polled.endsWith("| polled as configured"), polled);
    }

    /** Sends a text message to the queue named dest over tcp://. */
    static void send(String dest, String text) throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + tcpPort)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qs.createSender(qs.createQueue(dest)).send(qs.createTextMessage(text));
        }
        finally
        {
            qc.close();
        }
    }

    /** A message for a queue on the HTTP direct route's node is posted to the route's URL. */
    @Test
    @Timeout(120)
    void messageRoutedToAnHttpNodeIsPostedToItsUrl() throws Exception
    {
        // The "node::queue" name targets a queue on WebNode, which only the HTTP direct route
        // reaches.
        send(WEB_NODE + "::SomeQueue", "to the web");
        // posted is shared with the URL-destination test; each test takes one entry and waits up
        // to 20 seconds for it.
        String got = posted.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, broker.log.toString());
        assertTrue(got.startsWith("POST /web/in ") && got.endsWith(" to the web"), got);
    }

    /**
     * A URL destination goes, through the HTTP pseudo node, to the route whose URL leads it, and
     * is posted to the URL itself.
     */
    @Test
    @Timeout(120)
    void aUrlDestinationGoesToTheRouteItStartsWith() throws Exception
    {
        send("http://127.0.0.1:" + web.getAddress().getPort() + "/web/in/deeper", "to a url");
        String got = posted.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, broker.log.toString());
        assertTrue(got.startsWith("POST /web/in/deeper ") && got.endsWith(" to a url"), got);
    }

    /**
     * The tunnel server takes each client batch once, in order: a batch whose sequence number is
     * not the next one (a resend) is acknowledged but not passed on.
     */
    @Test
    void aTunnelBatchIsTakenOnlyWithTheNextSequenceNumber() throws Exception
    {
        HttpConnectionSocket s = new HttpConnectionSocket(new ProgressInetAddress(InetAddress.getLoopbackAddress()), 1);
        InputStream in = s.getInputStream();
        // Batch 0 "ab" is taken: 2 bytes.
        assertEquals(2, s.clientWrite(new ByteArrayInputStream("ab".getBytes()), 0));
        // Batch 0 again is a resend: its 2 bytes are acknowledged, but "xy" is never passed on.
        assertEquals(2, s.clientWrite(new ByteArrayInputStream("xy".getBytes()), 0));
        byte[] b = new byte[4];
        // Asking for 4 returns only 2, "ab", as "xy" was dropped.
        assertEquals(2, in.read(b, 0, 4));
        // Batch 1 is the next number, so "c" is taken and read into b[2], giving "abc".
        assertEquals(1, s.clientWrite(new ByteArrayInputStream("c".getBytes()), 1));
        assertEquals(1, in.read(b, 2, 2));
        assertEquals("abc", new String(b, 0, 3));
    }

    /** A client closing while the broker has not yet read its last two batches is not kept waiting. */
    @Test
    void aClientCloseDoesNotWaitForTheBrokerToRead() throws Exception
    {
        HttpConnectionSocket s = new HttpConnectionSocket(new ProgressInetAddress(InetAddress.getLoopbackAddress()), 2);
        s.clientWrite(new ByteArrayInputStream("ab".getBytes()), 0);
        s.clientWrite(new ByteArrayInputStream("cd".getBytes()), 1);
        // This runs clientClose on another thread and fails after 10 seconds if it has not
        // returned, rather than hanging the test run.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), s::clientClose);
    }
}
