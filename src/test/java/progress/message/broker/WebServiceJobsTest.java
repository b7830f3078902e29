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
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Message;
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

/**
 * Web services over HTTP, request/reply: an HTTP direct acceptor with a WS protocol whose URL sends
 * to a queue, its WSDL naming a request/response operation. A SOAP request posted to the URL
 * reaches the queue with a JMSReplyTo; what a consumer of the queue sends there is the HTTP
 * client's SOAP reply. One broker, on 127.0.0.1.
 */
@Tag("broker")
class WebServiceJobsTest
{
    static final String WS_URL = "/ws/echo";
    static final String WS_QUEUE = "TestWSQ";
    static final String NS = "urn:test:echo";
    static final String XSD = "xmlns:xsd='http://www.w3.org/2001/XMLSchema'";
    /**
     * Three operations: echo (request/response), and secureEcho and spEcho, one-way, each under
     * its own security policy.
     */
    static final String WSDL =
        "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
        + " xmlns:tns='" + NS + "' targetNamespace='" + NS + "' name='Echo'>"
        + "<message name='EchoRequest'><part name='text' type='xsd:string' " + XSD + "/></message>"
        + "<message name='EchoResponse'><part name='text' type='xsd:string' " + XSD + "/></message>"
        + "<portType name='EchoPort'><operation name='echo'><input message='tns:EchoRequest'/>"
        + "<output message='tns:EchoResponse'/></operation>"
        + "<operation name='secureEcho'><input message='tns:EchoRequest'/></operation>"
        + "<operation name='spEcho'><input message='tns:EchoRequest'/></operation></portType>"
        + "<binding name='EchoBinding' type='tns:EchoPort'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
        + "<operation name='echo'><soap:operation soapAction='" + NS + "#echo'/>"
        + "<input><soap:body use='literal' namespace='" + NS + "'/></input>"
        + "<output><soap:body use='literal' namespace='" + NS + "'/></output></operation>"
        // a one-way operation whose policy (WS-Policy 2002 security assertions) requires a username token
        + "<operation name='secureEcho'><soap:operation soapAction='" + NS + "#secureEcho'/>"
        + "<wsp:Policy xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy' xmlns:wssp='http://schemas.xmlsoap.org/ws/2002/12/secext'>"
        + "<wssp:SecurityToken><wssp:TokenType>wssp:UsernameToken</wssp:TokenType></wssp:SecurityToken></wsp:Policy>"
        + "<input><soap:body use='literal' namespace='" + NS + "'/></input></operation>"
        // and one whose policy holds a WS-SecurityPolicy 2005 assertion
        + "<operation name='spEcho'><soap:operation soapAction='" + NS + "#spEcho'/>"
        + "<wsp:Policy xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy' xmlns:sp='http://schemas.xmlsoap.org/ws/2005/07/securitypolicy'>"
        + "<sp:SupportingTokens><wsp:Policy><sp:UsernameToken/></wsp:Policy></sp:SupportingTokens></wsp:Policy>"
        + "<input><soap:body use='literal' namespace='" + NS + "'/></input></operation></binding>"
        + "<service name='EchoService'><port name='EchoPort' binding='tns:EchoBinding'>"
        + "<soap:address location='http://example.invalid/echo'/></port></service></definitions>";

    @TempDir
    static File dir;

    static BrokerTestSupport broker = new BrokerTestSupport();
    static int tcpPort, directPort;

    @BeforeAll
    static void start() throws Exception
    {
        tcpPort = BrokerTestSupport.freePort();
        directPort = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, tcpPort);
        BrokerLicenseMgr lm = BrokerTestSupport.mockLicence();
        lm.m_enableHTTPDirect = true;
        props.put("LICENSE_MANAGER", lm);

        // request mode WS, content-reply timeout 3 s
        wsAcceptor(dir, props, directPort, WS_URL, WS_QUEUE, WSDL, 3);

        broker.initComponent(props);
        broker.component.start();
        // The broker log is the failure message, so a failed start shows its cause.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    /**
     * Adds an HTTP direct acceptor on 127.0.0.1:port with one WS protocol, as ConfigPropertiesPopulator builds it: url
     * sends to the queue (made here), in request mode WS with the given content-reply timeout (seconds), its WSDL
     * the given document, read through a sonicfs URL from dir.
     */
    static HTTPAcceptor wsAcceptor(File dir, Properties props, int port, String url, String queue, String wsdl, long timeout)
        throws Exception
    {
        Properties direct = AcceptorJobsTest.acceptorProps(Config.MAX_SEND_IO_BUFFER_SIZE, Config.MAX_RCV_IO_BUFFER_SIZE);
        direct.put("USE_LEGACY_HTTP_SERVER", Boolean.TRUE);
        direct.setProperty("HTTP_DEBUG", "false");
        String directUrl = "http://127.0.0.1:" + port;
        HTTPAcceptor acceptor = new HTTPAcceptor("DirectAcceptor", directUrl + "#ONLY", directUrl, direct);
        acceptor.setAcceptorConfigID("/Acceptors/DirectAcceptor");
        // The acceptor goes into the process-wide acceptor holder, not into props.
        AcceptorHolder.getAcceptorHolder().addAcceptor("DirectAcceptor", "/Acceptors/DirectAcceptor", acceptor, false, false);

        ((Hashtable) props.get("QUEUES_HASHTABLE")).put(queue,
            new QueueHolder(queue, "AdministrativelyCreated", 1000, 1536, false, false, false));
        // The WSDL is read only through the sonicfs handler below, which maps every such URL into
        // dir.
        Files.write(new File(dir, "service.wsdl").toPath(), wsdl.getBytes(StandardCharsets.UTF_8));
        HTTPDirectInboundEntry ws = new HTTPDirectInboundEntry(url, "PERSISTENT", "QUEUE", queue, Integer.valueOf(4),
            Long.valueOf(0), "Administrator", null, "WS", Long.valueOf(timeout), null, null, null, null, Boolean.FALSE,
            Boolean.FALSE, Boolean.TRUE);
        ws.configureWS(null, "sonicfs:///wsdl/service.wsdl");
        // the container's sonicfs URLs, read from its local copy of the directory service's files: here dir
        URL.setURLStreamHandlerFactory(scheme -> !"sonicfs".equals(scheme) ? null : new URLStreamHandler()
        {
            protected URLConnection openConnection(URL u) throws IOException
            {
                return new File(dir, u.getPath().substring(u.getPath().lastIndexOf('/'))).toURI().toURL().openConnection();
            }
        });
        HTTPDirectInboundHolder inbound = new HTTPDirectInboundHolder(acceptor.getAcceptorConfigID());
        HTTPDirectInboundProtocolHolder wsProtocol = new HTTPDirectInboundProtocolHolder(acceptor.getAcceptorConfigID());
        wsProtocol.addHTTPDirectInboundEntry(ws);
        wsProtocol.setInboundProps("WSProtocol", "WS", "com.bradetec.net.http.ws.WSHttpProtocolHandlerFactory");
        inbound.addHTTPDirectInboundProtocolHolder(wsProtocol);
        acceptor.setHTTPDirectInboundHolder(inbound);
        return acceptor;
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    static String envelope(String element, String text)
    {
        return envelope("", element, text);
    }

    static String envelope(String header, String element, String text)
    {
        return "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Header>" + header
            + "</soapenv:Header><soapenv:Body><e:" + element + " xmlns:e='" + NS + "'><text>" + text + "</text></e:" + element
            + "></soapenv:Body></soapenv:Envelope>";
    }

    /** POSTs the echo request to the web-service URL: status and body. */
    static String post(String text) throws Exception
    {
        return post("echo", "", text);
    }

    /** POSTs a request of the operation, with the SOAP header's content, to the web-service URL: status and body. */
    static String post(String operation, String header, String text) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + directPort + WS_URL).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The quoted SOAPAction must match the soapAction in the WSDL, e.g. "urn:test:echo#echo"
        // for the echo operation.
        c.setRequestProperty("SOAPAction", "\"" + NS + "#" + operation + "\"");
        try (OutputStream o = c.getOutputStream())
        {
            o.write(envelope(header, operation, text).getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Above 399 the body is on the error stream, which may be null; the result is then the
        // status alone, e.g. "503 ".
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
        {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A SOAP request of a request/response operation reaches the queue with a JMSReplyTo; the
     * consumer's reply sent there comes back to the HTTP client as the SOAP response.
     */
    @Test
    @Timeout(120)
    void soapRequestReachesTheQueueAndItsReplyReturns() throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + tcpPort)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = qs.createReceiver(qs.createQueue(WS_QUEUE));
            receiver.setMessageListener(m -> {
                try
                {
                    String text = ((TextMessage) m).getText();
                    // Six is the length of "<text>"; the request's text is taken from between its
                    // tags.
                    String asked = text.substring(text.indexOf("<text>") + 6, text.indexOf("</text>"));
                    // Every request posted to WS_URL lands on this one queue, so requests of other
                    // tests that are still there are left unanswered here.
                    if (!asked.equals("hello ws"))
                        return; // another test's request
                    Message reply = qs.createTextMessage(envelope("echoResponse", "echoed " + asked));
                    // The reply carries the request's message id as its correlation id and goes to
                    // the request's JMSReplyTo.
                    reply.setJMSCorrelationID(m.getJMSMessageID());
                    // An unbound sender, so the destination can be given per send.
                    qs.createSender(null).send((javax.jms.Queue) m.getJMSReplyTo(), reply);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            qc.start();
            // The listener and qc.start() are in place before the post, so the reply can arrive
            // within the 3 s timeout.
            String response = post("hello ws");
            assertTrue(response.startsWith("200 ") && response.contains("echoResponse")
                       && response.contains("echoed hello ws"), response);
        }
        finally
        {
            qc.close();
        }
    }

    /** No reply within the URL's content-reply timeout: the HTTP client gets a SOAP fault, status 503. */
    @Test
    @Timeout(120)
    void aRequestWithoutReplyGetsAFaultAfterTheTimeout() throws Exception
    {
        long t0 = System.currentTimeMillis();
        String response = post("nobody answers");
        assertTrue(response.startsWith("503 ") && response.contains("Fault") && response.contains("timed out"), response);
        // The lower bound is 2.5 s against the 3 s content-reply timeout, leaving margin for clock
        // granularity while still catching an early answer.
        assertTrue(System.currentTimeMillis() - t0 >= 2500, "answered before the timeout");
    }

    static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /**
     * WS-Security: the WSDL's policy of the secureEcho operation requires a username token. A
     * request with one (the broker runs without security: any user's token is accepted) reaches the
     * queue; one without it is refused with a fault and sends nothing.
     */
    @Test
    @Timeout(120)
    void aRequestWithTheUsernameTokenThePolicyRequiresIsAcceptedAndOneWithoutIsRefused() throws Exception
    {
        String refused = post("secureEcho", "", "no token");
        // The refusal must come before anything is sent to the queue; the drain below checks that
        // "no token" never arrived.
        assertTrue(refused.startsWith("500 ") && refused.contains("no required security header"), refused);

        String token = "<wsse:Security xmlns:wsse='" + WSSE + "'><wsse:UsernameToken><wsse:Username>Administrator</wsse:Username>"
            + "<wsse:Password Type='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText'>"
            + "Administrator</wsse:Password></wsse:UsernameToken></wsse:Security>";
        String accepted = post("secureEcho", token, "with a token");
        // A one-way operation answers 202 once the request is accepted, with no reply to wait for.
        assertTrue(accepted.startsWith("202 "), accepted);
        String texts = drain(WS_QUEUE);
        assertTrue(texts.contains("with a token") && !texts.contains("no token"), texts);
    }

    /**
     * No policy engine evaluates WS-SecurityPolicy (2005) assertions: a request of an operation
     * whose policy holds one is refused, whatever its security header, rather than let through
     * unchecked.
     */
    @Test
    @Timeout(120)
    void aRequestUnderAnAssertionNoEngineEvaluatesIsRefused() throws Exception
    {
        String token = "<wsse:Security xmlns:wsse='" + WSSE + "'><wsse:UsernameToken><wsse:Username>Administrator</wsse:Username>"
            + "<wsse:Password>Administrator</wsse:Password></wsse:UsernameToken></wsse:Security>";
        // Here the password has no Type attribute; the request is refused because of the WSDL's
        // assertion, whatever the header holds.
        String refused = post("spEcho", token, "under sp");
        assertTrue(refused.startsWith("500 ") && refused.contains("SupportingTokens attached to the WSDL operation is not supported"), refused);
    }

    /** The texts of the messages on the queue (other tests' requests may be among them). */
    static String drain(String queue) throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + tcpPort)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = qs.createReceiver(qs.createQueue(queue));
            qc.start();
            StringBuilder texts = new StringBuilder();
            // The first receive waits up to 10 s, then a 1 s gap with no message ends the drain.
            for (Message m = receiver.receive(10000); m != null; m = receiver.receive(1000))
                texts.append(((TextMessage) m).getText()).append('\n');
            return texts.toString();
        }
        finally
        {
            qc.close();
        }
    }
}
