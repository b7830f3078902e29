package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.TopicConnectionFactory;

/**
 * Interbroker cluster (issue 12 job 1): two brokers in child JVMs, members of one cluster (the
 * licence mock enables interbroker), each on its own store; a message published on one reaches a
 * subscriber connected to the other, a durable one too (issue 23).
 */
@Tag("broker")
class InterbrokerClusterJobsTest
{
    static final String USER = "Administrator";

    @TempDir
    static File dir;
    static int portA;
    static int portB;
    static Process a;
    static Process b;

    @BeforeAll
    static void startBrokers() throws Exception
    {
        portA = BrokerTestSupport.freePort();
        portB = BrokerTestSupport.freePort();
        String members = "BrokerA=" + portA + ",BrokerB=" + portB;
        new File(dir, "a").mkdirs();
        new File(dir, "b").mkdirs();
        a = TestBrokerMain.launch(new File(dir, "a"), portA, "BrokerA", members);
        b = TestBrokerMain.launch(new File(dir, "b"), portB, "BrokerB", members);
    }

    @AfterAll
    static void stopBrokers() throws Exception
    {
        if (a != null)
            TestBrokerMain.stop(a);
        if (b != null)
            TestBrokerMain.stop(b);
    }

    @Test
    @Timeout(300)
    void aMessagePublishedOnOneBrokerReachesASubscriberOnTheOther() throws Exception
    {
        TopicConnection ca = null;
        TopicConnection cb = null;
        try
        {
            cb = new TopicConnectionFactory("tcp://127.0.0.1:" + portB).createTopicConnection(USER, USER);
            TopicSession sb = cb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = sb.createSubscriber(sb.createTopic("cluster.topic"));
            cb.start();

            ca = new TopicConnectionFactory("tcp://127.0.0.1:" + portA).createTopicConnection(USER, USER);
            TopicSession sa = ca.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = sa.createPublisher(sa.createTopic("cluster.topic"));
            publisher.setDeliveryMode(DeliveryMode.PERSISTENT);
            // the brokers connect in the background: publish until the subscription is known on A
            TextMessage m = null;
            for (int i = 0; i < 30 && m == null; i++)
            {
                publisher.publish(sa.createTextMessage("across the cluster " + i));
                m = (TextMessage) subscriber.receive(1000);
            }
            assertNotNull(m, "nothing reached the subscriber on the other broker");
            assertTrue(m.getText().startsWith("across the cluster "), m.getText());
        }
        finally
        {
            close(ca);
            close(cb);
        }
    }

    /** A durable subscriber on B gets each message published on A once; no broker fails to reconcile. */
    @Test
    @Timeout(300)
    void aDurableSubscriberOnOneBrokerGetsWhatIsPublishedOnTheOtherOnce() throws Exception
    {
        TopicConnection ca = null;
        TopicConnection cb = null;
        try
        {
            cb = new TopicConnectionFactory("tcp://127.0.0.1:" + portB).createTopicConnection(USER, USER);
            cb.setClientID("durableOnB");
            TopicSession sb = cb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = sb.createDurableSubscriber(sb.createTopic("cluster.durable"), "sub");
            cb.start();

            ca = new TopicConnectionFactory("tcp://127.0.0.1:" + portA).createTopicConnection(USER, USER);
            TopicSession sa = ca.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = sa.createPublisher(sa.createTopic("cluster.durable"));
            publisher.setDeliveryMode(DeliveryMode.PERSISTENT);
            List<String> received = new ArrayList<String>();
            for (int i = 0; i < 30 && received.isEmpty(); i++)
            {
                publisher.publish(sa.createTextMessage("before " + i));
                BrokerTestSupport.collect(subscriber, received, 1000);
            }
            assertFalse(received.isEmpty(), "nothing reached the durable subscriber on the other broker");
            BrokerTestSupport.collect(subscriber, received, 2000);
            received.clear();
            for (int i = 0; i < 4; i++)
                publisher.publish(sa.createTextMessage("once " + i));
            BrokerTestSupport.collect(subscriber, received, 3000);
            assertEquals(List.of("once 0", "once 1", "once 2", "once 3"), received);
            for (String[] broker : new String[][] { { "a", "" + portA }, { "b", "" + portB } })
            {
                String log = new String(Files.readAllBytes(new File(dir, broker[0] + "/broker-" + broker[1] + ".out").toPath()));
                assertFalse(log.contains("Error reconciling durable subscription"), "broker " + broker[0]);
            }
        }
        finally
        {
            close(ca);
            close(cb);
        }
    }

    private static void close(TopicConnection c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (JMSException | RuntimeException e)
        {
            // the broker is gone
        }
    }
}
