package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.net.ssl.SslTestKeys;

/**
 * The broker's acceptors other than plain TCP, each built as ConfigPropertiesPopulator builds it
 * from its acceptor element: an SSL acceptor on the JSSE provider, an HTTP tunnelling acceptor and
 * an HTTP direct acceptor with a DIRECT protocol (URLs that post to queues) and a WS protocol (a
 * web-service endpoint with its WSDL). One broker, on 127.0.0.1, with its key and certificate made
 * by keytool.
 */
@Tag("broker")
class AcceptorJobsTest
{
    static final String DIRECT_URL = "/direct/in";
    static final String WS_URL = "/ws/echo";
    static final String DEEPER_QUEUE = "TestQ2";
    static final String WS_QUEUE = "TestWSQ";
    static final String NS = "urn:test:echo";
    /**
     * The echo operation has an input and no output, so requests to it are one-way; its
     * soap:address is a placeholder the served WSDL replaces.
     */
    static final String WSDL =
        "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
        + " xmlns:tns='" + NS + "' targetNamespace='" + NS + "' name='Echo'>"
        + "<message name='EchoRequest'><part name='text' type='xsd:string' xmlns:xsd='http://www.w3.org/2001/XMLSchema'/></message>"
        + "<portType name='EchoPort'><operation name='echo'><input message='tns:EchoRequest'/></operation></portType>"
        + "<binding name='EchoBinding' type='tns:EchoPort'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
        + "<operation name='echo'><soap:operation soapAction='" + NS + "#echo'/>"
        + "<input><soap:body use='literal' namespace='" + NS + "'/></input></operation></binding>"
        + "<service name='EchoService'><port name='EchoPort' binding='tns:EchoBinding'>"
        + "<soap:address location='http://example.invalid/echo'/></port></service></definitions>";

    /**
     * Static, because one broker serves every test and is started once in start.
     */
    @TempDir
    static File dir;

    static BrokerTestSupport broker = new BrokerTestSupport();
    static int tcpPort, sslPort, httpPort, directPort;

    @BeforeAll
    static void start() throws Exception
    {
        // Each port is free when looked up but can be taken before the broker binds it.
        tcpPort = BrokerTestSupport.freePort();
        sslPort = BrokerTestSupport.freePort();
        httpPort = BrokerTestSupport.freePort();
        directPort = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, tcpPort);
        BrokerLicenseMgr lm = BrokerTestSupport.mockLicence();
        lm.m_enableHTTPDirect = true;
        props.put("LICENSE_MANAGER", lm);

        // the broker's SSL parameters, as getBrokerSSLAttributes puts them (default provider: JSSE)
        props.put("SSL_PROVIDER_CLASS", "progress.message.net.ssl.jsse.jsseSSLImpl");
        // The PKCS12 key store made by SslTestKeys for "broker".
        props.put("SSL_CERTIFICATE_CHAIN", SslTestKeys.keyStore("broker").getPath());
        props.put("SSL_CERTIFICATE_CHAIN_FORM", "PKCS12");
        props.put("SSL_PRIVATE_KEY_PASSWORD", "changeit");

        AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
        // TCPS acceptor on ssl://: getSSLAttributes without an SSL_PARAMETERS set copies the broker's
        Properties ssl = acceptorProps(8192, 8192);
        for (String key : new String[] { "SSL_PROVIDER_CLASS", "SSL_CERTIFICATE_CHAIN", "SSL_CERTIFICATE_CHAIN_FORM",
                                         "SSL_PRIVATE_KEY_PASSWORD" })
            ssl.put(key, props.get(key));
        // Clients show no certificate of their own; they only have to trust the broker's.
        ssl.put("SSL_CLIENT_AUTHENTICATION", "false");
        ssl.put("SSL_DEBUG", "false");
        String sslUrl = "ssl://127.0.0.1:" + sslPort;
        holder.addAcceptor("SslAcceptor", "/Acceptors/SslAcceptor", new SSLAcceptor("SslAcceptor", sslUrl + "#ONLY", sslUrl, ssl),
                           false, false);

        // TUNNELING acceptor on http://
        Properties tunnel = acceptorProps(128 * 1024, 128 * 1024);
        tunnel.put("USE_LEGACY_HTTP_SERVER", Boolean.FALSE);
        tunnel.put("ENABLE_HTTP_PIPELINING", Boolean.TRUE);
        // the broker's HTTP settings, typed as getHTTPAttributes copies them
        tunnel.put("HTTP_MIN_THREADS", Integer.valueOf(2));
        tunnel.put("HTTP_MAX_THREADS", Integer.valueOf(64));
        tunnel.put("HTTP_THREAD_IDLE_TIMEOUT", Long.valueOf(60000));
        tunnel.put("HTTP_BROKER_READ_TIMEOUT", Long.valueOf(20000));
        tunnel.setProperty("HTTP_DEBUG", "false");
        String httpUrl = "http://127.0.0.1:" + httpPort;
        holder.addAcceptor("HttpAcceptor", "/Acceptors/HttpAcceptor",
                           new HTTPAcceptor("HttpAcceptor", httpUrl + "#ONLY", httpUrl, tunnel), false, false);

        // DIRECT acceptor on http:// with one DIRECT protocol: a oneway URL that sends to the queue
        Properties direct = acceptorProps(Config.MAX_SEND_IO_BUFFER_SIZE, Config.MAX_RCV_IO_BUFFER_SIZE);
        direct.put("USE_LEGACY_HTTP_SERVER", Boolean.TRUE);
        direct.setProperty("HTTP_DEBUG", "false");
        String directUrl = "http://127.0.0.1:" + directPort;
        HTTPAcceptor directAcceptor = new HTTPAcceptor("DirectAcceptor", directUrl + "#ONLY", directUrl, direct);
        // Set before the holders below, which take the config ID from the acceptor.
        directAcceptor.setAcceptorConfigID("/Acceptors/DirectAcceptor");
        holder.addAcceptor("DirectAcceptor", "/Acceptors/DirectAcceptor", directAcceptor, false, false);
        HTTPDirectInboundHolder inbound = new HTTPDirectInboundHolder(directAcceptor.getAcceptorConfigID());
        HTTPDirectInboundProtocolHolder protocol = new HTTPDirectInboundProtocolHolder(directAcceptor.getAcceptorConfigID());
        protocol.addHTTPDirectInboundEntry(new HTTPDirectInboundEntry(DIRECT_URL, "PERSISTENT", "QUEUE", BrokerTestSupport.QUEUE,
            Integer.valueOf(4), Long.valueOf(60000), "Administrator", null, "Oneway", null, null, null, null, null, null, null, Boolean.TRUE));
        // a deeper URL under it, to another queue
        ((Hashtable) props.get("QUEUES_HASHTABLE")).put(DEEPER_QUEUE,
            new QueueHolder(DEEPER_QUEUE, "AdministrativelyCreated", 1000, 1536, false, false, false));
        protocol.addHTTPDirectInboundEntry(new HTTPDirectInboundEntry(DIRECT_URL + "/deeper", "PERSISTENT", "QUEUE", DEEPER_QUEUE,
            Integer.valueOf(4), Long.valueOf(60000), "Administrator", null, "Oneway", null, null, null, null, null, null, null, Boolean.TRUE));
        Hashtable contentMaps = new Hashtable();
        // Maps a content type to an unknown JMS type; a post of that type is answered 400.
        contentMaps.put("application/x-bad", "NO_SUCH_JMS_TYPE");
        protocol.setContentMappings(contentMaps);
        protocol.setInboundProps("DirectProtocol", "HTTP", "com.bradetec.net.http.direct.DirectHttpProtocolHandlerFactory");
        inbound.addHTTPDirectInboundProtocolHolder(protocol);
        // and one WS protocol: a web-service endpoint whose requests go to a queue, with its WSDL
        ((Hashtable) props.get("QUEUES_HASHTABLE")).put(WS_QUEUE,
            new QueueHolder(WS_QUEUE, "AdministrativelyCreated", 1000, 1536, false, false, false));
        File wsdl = new File(dir, "echo.wsdl");
        Files.write(wsdl.toPath(), WSDL.getBytes(StandardCharsets.UTF_8));
        HTTPDirectInboundEntry ws = new HTTPDirectInboundEntry(WS_URL, "PERSISTENT", "QUEUE", WS_QUEUE, Integer.valueOf(4),
            Long.valueOf(0), "Administrator", null, "WS", Long.valueOf(10), null, null, null, null, Boolean.FALSE, Boolean.FALSE,
            Boolean.TRUE);
        // The WSDL is given as a sonicfs URL, which the stream handler below resolves.
        ws.configureWS(null, "sonicfs:///wsdl/echo.wsdl");
        // the container's sonicfs URLs, read from its local copy of the directory service's files: here dir
        URL.setURLStreamHandlerFactory(scheme -> !"sonicfs".equals(scheme) ? null : new URLStreamHandler()
        {
            protected URLConnection openConnection(URL u) throws IOException
            {
                return new File(dir, u.getPath().substring(u.getPath().lastIndexOf('/'))).toURI().toURL().openConnection();
            }
        });
        HTTPDirectInboundProtocolHolder wsProtocol = new HTTPDirectInboundProtocolHolder(directAcceptor.getAcceptorConfigID());
        wsProtocol.addHTTPDirectInboundEntry(ws);
        wsProtocol.setInboundProps("WSProtocol", "WS", "com.bradetec.net.http.ws.WSHttpProtocolHandlerFactory");
        inbound.addHTTPDirectInboundProtocolHolder(wsProtocol);
        // Set after both protocol holders are added to inbound.
        directAcceptor.setHTTPDirectInboundHolder(inbound);

        broker.initComponent(props);
        broker.component.start();
        // On failure the broker log is the message.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    /** The buffer settings processAcceptor gives every acceptor (no broker-wide overrides). */
    static Properties acceptorProps(int streamSend, int streamRcv)
    {
        Properties p = new Properties();
        p.put("TCP_NODELAY", Boolean.TRUE);
        for (String m : new String[] { "MAX_", "MIN_", "INITIAL_" })
        {
            p.put(m + "SEND_IO_BUFFER_SIZE", Integer.valueOf(streamSend));
            p.put(m + "RCV_IO_BUFFER_SIZE", Integer.valueOf(streamRcv));
            p.put("SOCKET_" + m + "SEND_BUFFER_SIZE", Integer.valueOf(Config.SOCKET_MAX_SEND_BUFFER_SIZE));
            p.put("SOCKET_" + m + "RCV_BUFFER_SIZE", Integer.valueOf(Config.SOCKET_MAX_RCV_BUFFER_SIZE));
        }
        return p;
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    /** Sends text to the queue through url and receives it back; the text received. */
    static String sendAndReceive(String url, String text) throws Exception
    {
        // Administrator on both sides; the connection is closed in finally even when sending or
        // receiving throws.
        QueueConnection qc = new QueueConnectionFactory(url).createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue(BrokerTestSupport.QUEUE);
            // The message is sent before the receiver exists and waits on the queue; delivery
            // begins with start.
            qs.createSender(q).send(qs.createTextMessage(text));
            QueueReceiver receiver = qs.createReceiver(q);
            qc.start();
            TextMessage m = (TextMessage) receiver.receive(10000);
            // Null when nothing arrives within 10 s.
            return m == null ? null : m.getText();
        }
        finally
        {
            qc.close();
        }
    }

    /**
     * A client in a JVM of its own (outside the broker, the SSL settings are system properties):
     * without the broker's certificate among its trusted ones it is refused; with
     * SSL_CA_CERTIFICATES_DIR naming a directory that holds it, it sends and receives.
     */
    @Test
    @Timeout(120)
    void sslClientSendsAndReceivesAndAnUntrustingClientIsRefused() throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // The arguments must be in the order main reads them: URL, then CA directory.
        cmd.add(AcceptorJobsTest.class.getName());
        cmd.add("ssl://127.0.0.1:" + sslPort);
        cmd.add(SslTestKeys.caDir("broker"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // readAllBytes returns only when the child closes its output, so a hung child is ended by
        // the test's 120 s timeout rather than by the wait below.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("UNTRUSTED REFUSED") && out.contains("SSLHandshakeException"), out);
        assertTrue(out.contains("TRUSTED RECEIVED over ssl"), out);
    }

    /** The SSL client of the test above: args url caDir. */
    public static void main(String[] args) throws Exception
    {
        try
        {
            // Expected to throw; a printed RECEIVED here makes the check for REFUSED fail.
            System.out.println("UNTRUSTED RECEIVED " + sendAndReceive(args[0], "over ssl"));
        }
        catch (javax.jms.JMSException e)
        {
            System.out.println("UNTRUSTED REFUSED " + e);
        }
        // Set only after the untrusted attempt; once set, every later SSL connection in this JVM
        // trusts the broker.
        System.setProperty("SSL_CA_CERTIFICATES_DIR", args[1]);
        System.out.println("TRUSTED RECEIVED " + sendAndReceive(args[0], "over ssl"));
        // Ends the JVM whatever threads the client left running.
        System.exit(0);
    }

    @Test
    @Timeout(120)
    void httpTunnellingClientSendsAndReceives() throws Exception
    {
        assertEquals("over http", sendAndReceive("http://127.0.0.1:" + httpPort, "over http"));
    }

    static int post(String path, String contentType, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + directPort + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream o = c.getOutputStream())
        {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Sends the request and reads the status; the body is not read.
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    /**
     * A POST to the configured URL becomes a text message on the queue; a POST whose content type
     * the content map gives an unknown JMS type is answered 400 and sends nothing.
     */
    @Test
    @Timeout(120)
    void httpDirectPostBecomesAQueueMessage() throws Exception
    {
        // The refused post goes first, so the short wait at the end shows it left nothing on the
        // queue.
        assertEquals(400, post(DIRECT_URL, "application/x-bad", "not sent"));
        assertEquals(200, post(DIRECT_URL, "text/plain", "posted over http"));
        // Read back over plain TCP, apart from the HTTP path under test.
        assertEquals("posted over http", receive(BrokerTestSupport.QUEUE, 10000));
        assertNull(receive(BrokerTestSupport.QUEUE, 300), "the refused post was sent");
    }

    /** The text of the next message on the queue (null: none within the wait). */
    static String receive(String queue, long wait) throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + tcpPort)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = qs.createReceiver(qs.createQueue(queue));
            qc.start();
            TextMessage m = (TextMessage) receiver.receive(wait);
            return m == null ? null : m.getText();
        }
        finally
        {
            qc.close();
        }
    }

    /**
     * A request path goes to the configured URL that leads it with the most segments; a path that
     * no URL leads (and that is no tunnel request) gets the unsupported-protocol status.
     */
    @Test
    @Timeout(120)
    void aPostGoesToTheLongestMatchingUrl() throws Exception
    {
        // /deeper/x goes to the deeper queue; /other matches only DIRECT_URL; /nowhere matches no
        // URL and is answered 501.
        assertEquals(200, post(DIRECT_URL + "/deeper/x", "text/plain", "to the deeper url"));
        assertEquals(200, post(DIRECT_URL + "/other", "text/plain", "to the shorter url"));
        assertEquals(501, post("/nowhere", "text/plain", "to no url"));
        assertEquals("to the deeper url", receive(DEEPER_QUEUE, 10000));
        assertEquals("to the shorter url", receive(BrokerTestSupport.QUEUE, 10000));
        // Exactly one message reached the main queue.
        assertNull(receive(BrokerTestSupport.QUEUE, 300));
    }

    static String error(HttpURLConnection c)
    {
        try (InputStream in = c.getErrorStream())
        {
            // The error stream is null when the response has no body.
            return in == null ? c.getResponseMessage() : c.getResponseMessage() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            return e.toString();
        }
    }

    /**
     * A SOAP request (no WS-Addressing headers) posted to the web-service URL reaches its queue; a GET of the URL with ?wsdl
     * returns the configured WSDL, its endpoint address rewritten to the broker's URL.
     */
    @Test
    @Timeout(120)
    void soapRequestReachesTheQueueAndTheWsdlIsServed() throws Exception
    {
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + directPort + WS_URL + "?wsdl").openConnection();
        // The supplier is called only on failure, for the response message and body.
        assertEquals(200, get.getResponseCode(), () -> error(get));
        String served = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The placeholder address is replaced by the broker's host, port and WS_URL.
        assertTrue(served.contains("EchoService") && served.contains("127.0.0.1:" + directPort + WS_URL), served);

        String envelope = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
            + "<e:echo xmlns:e='" + NS + "'><text>hello ws</text></e:echo></soapenv:Body></soapenv:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + directPort + WS_URL).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // Must equal the soapAction the WSDL gives the echo operation.
        c.setRequestProperty("SOAPAction", "\"" + NS + "#echo\"");
        try (OutputStream o = c.getOutputStream())
        {
            o.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        // a one-way operation: accepted, no reply
        assertEquals(202, c.getResponseCode(), () -> error(c));

        String text = receive(WS_QUEUE, 10000);
        assertTrue(text != null && text.contains("hello ws"), text);
    }

    static final String RM = "http://schemas.xmlsoap.org/ws/2005/02/rm";
    static final String ANONYMOUS = "<wsa:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address>";

    /** POSTs a SOAP request with WS-Addressing headers (and more headers) to the web-service URL: status and body. */
    static String soap(String action, String header, String body) throws Exception
    {
        // A fresh MessageID per request; the anonymous ReplyTo asks for the answer on the HTTP
        // response.
        String env = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'"
            + " xmlns:wsa='http://schemas.xmlsoap.org/ws/2004/08/addressing' xmlns:wsrm='" + RM + "'><soapenv:Header>"
            + "<wsa:Action>" + action + "</wsa:Action><wsa:MessageID>uuid:" + java.util.UUID.randomUUID() + "</wsa:MessageID>"
            + "<wsa:To>http://127.0.0.1:" + directPort + WS_URL + "</wsa:To><wsa:ReplyTo>" + ANONYMOUS + "</wsa:ReplyTo>"
            + header + "</soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + directPort + WS_URL).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"" + action + "\"");
        try (OutputStream o = c.getOutputStream())
        {
            o.write(env.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // HttpURLConnection's getInputStream throws for 400 and above, so those bodies come from
        // the error stream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
        {
            // "status body": callers test startsWith("200 ").
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String echoInSequence(String id, int number, String text) throws Exception
    {
        return soap(NS + "#echo", "<wsrm:Sequence><wsrm:Identifier>" + id + "</wsrm:Identifier><wsrm:MessageNumber>" + number
            + "</wsrm:MessageNumber></wsrm:Sequence>", "<e:echo xmlns:e='" + NS + "'><text>" + text + "</text></e:echo>");
    }

    /**
     * WS-ReliableMessaging: CreateSequence gives a sequence identifier; a request in the sequence
     * reaches the queue and is acknowledged; after TerminateSequence the identifier is unknown and a
     * request in it is refused with a fault.
     */
    @Test
    @Timeout(120)
    void wsRmSequenceIsCreatedAcknowledgedAndTerminated() throws Exception
    {
        String created = soap(RM + "/CreateSequence", "", "<wsrm:CreateSequence><wsrm:AcksTo>" + ANONYMOUS
            + "</wsrm:AcksTo></wsrm:CreateSequence>");
        assertTrue(created.startsWith("200 ") && created.contains(RM + "/CreateSequenceResponse"), created);
        // Takes the text of the first Identifier element in the response, up to the next '<'.
        int at = created.indexOf("Identifier>") + "Identifier>".length();
        String id = created.substring(at, created.indexOf('<', at));

        String acked = echoInSequence(id, 1, "rm one");
        assertTrue(acked.contains("SequenceAcknowledgement") && acked.contains(id)
                   && acked.contains("Upper=\"1\" Lower=\"1\""), acked);
        String text = receive(WS_QUEUE, 10000);
        assertTrue(text != null && text.contains("rm one"), text);

        String terminated = soap(RM + "/TerminateSequence", "", "<wsrm:TerminateSequence><wsrm:Identifier>" + id
            + "</wsrm:Identifier></wsrm:TerminateSequence>");
        assertTrue(terminated.startsWith("200 "), terminated);
        String refused = echoInSequence(id, 2, "rm two");
        // After termination the same identifier, now with message 2, is refused.
        assertTrue(refused.contains("Fault") && refused.contains("not a known Sequence identifier"), refused);
        // The refused request put nothing on the queue.
        assertNull(receive(WS_QUEUE, 300));
    }
}
