package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.interceptor.SimpleContext;
import com.bradetec.interceptor.advisors.HTTPAdvisor;
import com.bradetec.interceptor.advisors.JMSAdvisor;
import com.bradetec.interceptor.advisors.SOAPAdvisor;
import com.bradetec.interceptor.pointcuts.HTTPPointCut;
import com.bradetec.interceptor.pointcuts.JMSPointCut;
import com.bradetec.interceptor.pointcuts.SOAPPointCut;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;

/**
 * Interceptors and advisors: with ACTIONAL_INTERCEPTOR on, the broker makes the interceptor its
 * configuration names (Config.LG_SERVER_INTERCEPTOR_CLASS, the monitoring-agent bridge, here on the
 * SDK's stand-in) and registers it with the JMS advisor; the test registers its own interceptors
 * with the JMS, HTTP and SOAP advisors. A JMS message and a SOAP request over HTTP pass the
 * broker. One broker, on 127.0.0.1, with an HTTP direct acceptor and a WS protocol.
 */
@Tag("broker")
class InterceptorJobsTest
{
    static final String WS_URL = "/ws/echo";
    static final String WS_QUEUE = "TestWSQ";

    /** The events the test's interceptors saw, in order. */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    static class JmsEvents extends JMSPointCut
    {
        public void onQueueMessageReceived(IJMSMessageContext param)
        {
            events.add("JMS queue received " + param.getDestination());
        }
    }

    static class HttpEvents extends HTTPPointCut
    {
        public void onServerRequest(SimpleContext param)
        {
            events.add("HTTP server request");
        }

        public void onServerResponse(SimpleContext param)
        {
            events.add("HTTP server response");
        }
    }

    static class SoapEvents extends SOAPPointCut
    {
        public void beforeInboundSecurityHandler(SimpleContext param)
        {
            events.add("SOAP before inbound security");
        }

        public void afterInboundSecurityHandler(SimpleContext param)
        {
            events.add("SOAP after inbound security");
        }

        public void beforeInboundRMHandler(SimpleContext param)
        {
            events.add("SOAP before inbound RM");
        }

        public void afterInboundRMHandler(SimpleContext param)
        {
            events.add("SOAP after inbound RM");
        }
    }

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
        // The mocked licence has to allow HTTP direct for the acceptor that wsAcceptor adds on
        // directPort.
        lm.m_enableHTTPDirect = true;
        props.put("LICENSE_MANAGER", lm);
        props.put("ACTIONAL_INTERCEPTOR", "true");
        WebServiceJobsTest.wsAcceptor(dir, props, directPort, WS_URL, WS_QUEUE, AcceptorJobsTest.WSDL, 10);

        broker.initComponent(props);
        broker.component.start();
        // The broker log is the failure message, so a start that does not reach state 3 shows why.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());

        // addInterceptor returns whether the advisor took the interceptor. Asserting it makes a
        // refused registration fail the setup rather than the later event checks.
        assertTrue(JMSAdvisor.getInstance().addInterceptor(new JmsEvents()));
        assertTrue(HTTPAdvisor.getInstance().addInterceptor(new HttpEvents()));
        assertTrue(SOAPAdvisor.getInstance().addInterceptor(new SoapEvents()));
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    /** The next message on the queue (null: none within the wait). */
    static Message receive(String queue) throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + tcpPort)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qc.start();
            // Returns null once 10 s pass with no message. The finally block closes the connection
            // on that path too.
            return qs.createReceiver(qs.createQueue(queue)).receive(10000);
        }
        finally
        {
            qc.close();
        }
    }

    /**
     * A JMS message sent to a queue passes the broker's receive joint point: the test's JMS
     * interceptor sees it, and the agent bridge joins it to the sender's flow (its LG_Header) and
     * puts the site stub of the broker's interaction on it for the receiver. A SOAP request over
     * HTTP gives the HTTP interceptor the server request and response, the SOAP interceptor the
     * inbound security and RM handlers' events, and the JMS interceptor the message it becomes.
     */
    @Test
    @Timeout(120)
    void registeredInterceptorsSeeJmsHttpAndSoapEvents() throws Exception
    {
        // Both tests send to BrokerTestSupport.QUEUE, and JUnit does not fix their order, so
        // events left over from the other test are dropped here.
        events.clear();
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + tcpPort)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Message m = qs.createTextMessage("intercepted");
            // Base64 of "flow-1|sender-1". The bridge joins the message to flow "flow-1", so the
            // stub it adds must start with "flow-1|".
            m.setStringProperty("LG_Header",
                Base64.getEncoder().encodeToString("flow-1|sender-1".getBytes(StandardCharsets.UTF_8)));
            qs.createSender(qs.createQueue(BrokerTestSupport.QUEUE)).send(m);
        }
        finally
        {
            qc.close();
        }
        Message received = receive(BrokerTestSupport.QUEUE);
        assertNotNull(received);
        Object stub = received.getObjectProperty("LG_PARENT_SITE_STUB");
        // The stub must be a byte array. Its value is the failure message.
        assertTrue(stub instanceof byte[] && new String((byte[]) stub, StandardCharsets.UTF_8).startsWith("flow-1|"),
                   String.valueOf(stub));
        // The bridge takes the sender's LG_Header off once it has joined the flow, so the receiver
        // never sees it.
        assertNull(received.getObjectProperty("LG_Header"));
        // Exactly one event: the broker's receive joint point for the queue. The test's own
        // receive adds nothing.
        assertEquals(List.of("JMS queue received " + BrokerTestSupport.QUEUE), events);

        // Cleared again so that only the SOAP request's events are compared.
        events.clear();
        String envelope = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
            + "<e:echo xmlns:e='" + AcceptorJobsTest.NS + "'><text>intercepted ws</text></e:echo></soapenv:Body></soapenv:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + directPort + WS_URL).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The SOAPAction value is sent inside double quotes.
        c.setRequestProperty("SOAPAction", "\"" + AcceptorJobsTest.NS + "#echo\"");
        try (OutputStream o = c.getOutputStream())
        {
            o.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        // 202 rather than a reply body. The request itself turns up as a message on WS_QUEUE.
        assertEquals(202, c.getResponseCode());
        assertNotNull(receive(WS_QUEUE));
        // The order is part of the check: the HTTP response event comes last, after the JMS
        // receipt of the message the request became.
        assertEquals(List.of("HTTP server request", "SOAP before inbound security", "SOAP after inbound security",
                             "SOAP before inbound RM", "SOAP after inbound RM", "JMS queue received " + WS_QUEUE,
                             "HTTP server response"), events);
    }

    /**
     * A message that carries no properties (no sender's LG_Header) starts a flow of its own: the
     * bridge gives it properties to carry the site stub of the broker's interaction.
     */
    @Test
    @Timeout(120)
    void aMessageWithoutPropertiesStartsAFlowOfItsOwn() throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + tcpPort)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qs.createSender(qs.createQueue(BrokerTestSupport.QUEUE)).send(qs.createTextMessage("no properties"));
        }
        finally
        {
            qc.close();
        }
        Message received = receive(BrokerTestSupport.QUEUE);
        assertNotNull(received);
        Object stub = received.getObjectProperty("LG_PARENT_SITE_STUB");
        // The stub must not start with "flow-1|". Even if this test runs after the one that sent
        // LG_Header, its message starts a new flow rather than inheriting the earlier one.
        assertTrue(stub instanceof byte[] && !new String((byte[]) stub, StandardCharsets.UTF_8).startsWith("flow-1|"),
                   String.valueOf(stub));
    }
}
