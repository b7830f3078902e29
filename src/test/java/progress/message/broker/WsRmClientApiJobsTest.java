package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.bradetec.ws.rm.api.RMSequence;
import com.bradetec.ws.rm.api.RMSequenceFactory;
import com.bradetec.ws.rm.api.ReliableSequenceInteractorException;

import progress.message.jclient.DestinationFactory;
import progress.message.jclient.QueueConnectionFactory;

/**
 * The WS-RM client API: RMSequenceFactory opens its JMS connection through the Axis JMS
 * transport (vendor JNDI, a naming context of the test that hands out the client library's
 * connection factory), and creates and ends sequences by request messages to a queue of the
 * broker. The test plays the web-service endpoint behind that queue: it answers each request on
 * the request's reply queue.
 */
@Tag("broker")
public class WsRmClientApiJobsTest
{
    static final String RM = "http://schemas.xmlsoap.org/ws/2005/02/rm";
    static final String SERVICE = "http://127.0.0.1:9/services/orders";

    @TempDir
    static File dir;
    static BrokerTestSupport broker = new BrokerTestSupport();
    static int port;

    /** The naming context the Axis JNDI vendor adapter reads: a connection factory and queues. */
    public static class Jndi implements InitialContextFactory
    {
        public Context getInitialContext(Hashtable env)
        {
            String url = (String) env.get(Context.PROVIDER_URL);
            // Only lookup is answered: the name "QCF" (the ConnectionFactoryJNDIName in the
            // factory's URL) gives a connection factory for the provider URL, and any other name
            // gives a queue of that name. Every other Context method returns null.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
                (p, m, a) -> !m.getName().equals("lookup") ? null
                    : "QCF".equals(a[0]) ? new QueueConnectionFactory(url)
                    : DestinationFactory.createQueue(String.valueOf(a[0])));
        }
    }

    @BeforeAll
    @Timeout(120)
    static void start() throws Exception
    {
        port = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, port);
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        broker.initComponent(props);
        broker.component.start();
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    static String text(Message m) throws Exception
    {
        // The cast fails unless the request is a BytesMessage. Answers are sent back as
        // TextMessages.
        byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
        ((BytesMessage) m).readBytes(b);
        // Decoded with the platform default charset.
        return new String(b);
    }

    static String envelope(String body)
    {
        return "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:wsrm='" + RM
            + "'><soapenv:Header/><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    /** The endpoint's answer to one request, sent to the request's reply queue. */
    static void answer(QueueSession s, Message request, String body) throws Exception
    {
        // The reply goes to the queue named in the request's JMSReplyTo.
        s.createSender((javax.jms.Queue) request.getJMSReplyTo()).send(s.createTextMessage(envelope(body)));
    }

    @Test
    @Timeout(60)
    void sequenceIsCreatedMarkedLastAndTerminated() throws Exception
    {
        QueueConnection endpoint = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection("ep", "ep");
        try
        {
            QueueSession s = endpoint.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver requests = s.createReceiver(s.createQueue(BrokerTestSupport.QUEUE));
            // The connection must be started before the receivers deliver anything, so it is
            // started before the factory sends its first request.
            endpoint.start();

            // The provider URL reaches Jndi as Context.PROVIDER_URL, so its connection factory
            // targets this broker's port. The queue after "jms:/" is the one the test receives
            // requests from.
            RMSequenceFactory factory = new RMSequenceFactory("app", "app", "jms:/" + BrokerTestSupport.QUEUE
                + "?vendor=JNDI&java.naming.factory.initial=" + Jndi.class.getName()
                + "&java.naming.provider.url=tcp://127.0.0.1:" + port
                + "&ConnectionFactoryJNDIName=QCF&transport.jms.numRetries=0", SERVICE);
            try
            {
                // factory.create() blocks until the endpoint answers, so the endpoint runs on its
                // own thread. A failed assertion there is only printed and no answer is sent, so
                // the failure shows up on the main thread instead.
                Thread ep = new Thread(() -> {
                    try
                    {
                        Message create = requests.receive(20000);
                        assertEquals(SERVICE, create.getStringProperty("X-HTTP-DestinationURL"));
                        assertEquals(RM + "/CreateSequence", create.getStringProperty("SOAPAction"));
                        assertEquals("text/xml", create.getStringProperty("Content-Type"));
                        assertTrue(create.getStringProperty("X-WS-MessagePolicy").contains("RMAssertion"));
                        assertTrue(text(create).contains("CreateSequence"), text(create));
                        answer(s, create, "<wsrm:CreateSequenceResponse><wsrm:Identifier>urn:seq:7</wsrm:Identifier>"
                            + "</wsrm:CreateSequenceResponse>");
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                });
                ep.start();
                RMSequence seq = factory.create();
                // Joined only after create returns, which means the endpoint has already answered.
                ep.join();
                assertEquals("urn:seq:7", seq.getID());

                // the last message of the sequence: an empty message of the sequence's group
                seq.sendLast(3);
                // sendLast needs no answer, so it is read on the main thread. Its group sequence
                // number is the argument given to sendLast.
                Message last = requests.receive(10000);
                assertEquals("urn:seq:7", last.getStringProperty("JMSXGroupID"));
                assertEquals(3, last.getIntProperty("JMSXGroupSeq"));
                assertTrue(last.getBooleanProperty("JMS_SonicMQ_lastMessageInGroup"));

                // terminate: the endpoint's fault is the caller's exception, its plain answer ends it
                String[] seen = new String[1];
                // The endpoint answers the first terminate request with a SOAP fault and the
                // second with an empty body. The two seq.close() calls below rely on this order.
                ep = new Thread(() -> {
                    try
                    {
                        Message t = requests.receive(20000);
                        answer(s, t, "<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                            + "<faultstring>unknown sequence</faultstring></soapenv:Fault>");
                        t = requests.receive(20000);
                        seen[0] = t.getStringProperty("SOAPAction") + " " + text(t);
                        answer(s, t, "");
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                });
                ep.start();
                // The first close gets the fault, and its faultstring becomes the exception
                // message.
                ReliableSequenceInteractorException e = assertThrows(ReliableSequenceInteractorException.class, seq::close);
                assertTrue(e.getMessage().contains("unknown sequence"), e.getMessage());
                seq.close();
                ep.join();
                assertTrue(seen[0].startsWith(RM + "/TerminateSequence "), seen[0]);
                assertTrue(seen[0].contains("urn:seq:7"), seen[0]);
                // Once the sequence is terminated, isActive throws.
                assertThrows(Exception.class, seq::isActive);
            }
            finally
            {
                // Called in finally so that it runs even when an assertion fails.
                factory.finalize();
            }
        }
        finally
        {
            endpoint.close();
        }
    }
}
