package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;

/**
 * The broker's start through its component: without a licence it stops at the licence check with
 * its own message; behind the check (a licence manager mocked by the test) it starts on a TCP
 * acceptor at 127.0.0.1 and a JMS client sends a message to a queue and receives it.
 * <p>
 * The broker's configuration is static and loaded once per JVM, so the two starts share one
 * directory and one port, in this order.
 */
@Tag("broker")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrokerStartTest
{
    @TempDir
    static File dir;

    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();

    static Properties props(boolean licensed) throws Exception
    {
        if (port == 0)
            port = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, port);
        if (licensed)
            props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        return props;
    }

    @Test
    @Order(1)
    @Timeout(120)
    void withoutLicenceTheBrokerStopsWithItsLicenceMessage() throws Exception
    {
        Properties props = props(false);
        assertNull(props.get("CONTROL_NUMBER"));
        broker.initComponent(props);

        RuntimeException e = assertThrows(RuntimeException.class, () -> broker.component.start());

        String expected = MessageFormat.format(prAccessor.getString("STR286"), new Object[] { "null" });
        assertEquals(expected, e.getMessage());
        assertTrue(broker.errors.contains(expected), broker.errors.toString());
        assertFalse(expected.equals("STR286"), "the broker's message bundle is loaded");
        // nothing listens
        try (Socket s = new Socket())
        {
            assertThrows(ConnectException.class, () -> s.connect(new InetSocketAddress("127.0.0.1", port), 2000));
        }
    }

    @Test
    @Order(2)
    @Timeout(120)
    void startsAcceptsAClientAndDeliversAQueueMessage() throws Exception
    {
        broker.initComponent(props(true));
        broker.component.start();
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());

        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue(BrokerTestSupport.QUEUE);
            QueueSender sender = qs.createSender(q);
            sender.send(qs.createTextMessage("hello queue"));
            // a persistent one too: it goes through the recovery log and the store
            sender.send(qs.createTextMessage("hello store"), DeliveryMode.PERSISTENT, 4, 0);
            QueueReceiver receiver = qs.createReceiver(q);
            qc.start();
            TextMessage m = (TextMessage) receiver.receive(10000);
            assertNotNull(m, "no message received");
            assertEquals("hello queue", m.getText());
            m = (TextMessage) receiver.receive(10000);
            assertNotNull(m, "the persistent message was not received");
            assertEquals("hello store", m.getText());
            assertEquals(DeliveryMode.PERSISTENT, m.getJMSDeliveryMode());
        }
        finally
        {
            qc.close();
        }
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }
}
