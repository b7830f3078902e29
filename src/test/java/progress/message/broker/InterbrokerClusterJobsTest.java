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
 * Interbroker cluster: two brokers in child JVMs, members of one cluster (the
 * licence mock enables interbroker), each on its own store; a message published on one reaches a
 * subscriber connected to the other, a durable one too, whether its subscription was made
 * before or after the neighbour connected, and whether it was active or not.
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
        // Both brokers get the same list, each as "name=port", so each knows the other as a
        // member.
        String members = "BrokerA=" + portA + ",BrokerB=" + portB;
        new File(dir, "a").mkdirs();
        new File(dir, "b").mkdirs();
        // B starts first, so a durable subscription can exist on B before A joins the cluster.
        b = TestBrokerMain.launch(new File(dir, "b"), portB, "BrokerB", members);
        // a durable subscription that B has when A connects
        TopicConnection cb = new TopicConnectionFactory("tcp://127.0.0.1:" + portB).createTopicConnection(USER, USER);
        cb.setClientID("earlyOnB");
        TopicSession sb = cb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        sb.createDurableSubscriber(sb.createTopic("cluster.early"), "sub");
        // Closing leaves the durable subscription in place but inactive; checkDurable later
        // reopens it under the same client ID and name.
        cb.close();
        a = TestBrokerMain.launch(new File(dir, "a"), portA, "BrokerA", members);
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
        // Null until opened, so the finally block skips connections that were never made.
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
            // Publishes made before the brokers connect may never arrive, so the test publishes up
            // to 30 times, waits 1 second each, and checks only the text's prefix.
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

    /**
     * A durable subscriber on B gets each message published on A once, while active and while closed,
     * for a subscription made before A connected and for one made after; no broker fails to reconcile.
     */
    @Test
    @Timeout(300)
    void aDurableSubscriberOnOneBrokerGetsWhatIsPublishedOnTheOtherOnce() throws Exception
    {
        // durableOnB is made after A connected; earlyOnB was made in setup before A started.
        checkDurable("durableOnB", "cluster.durable");
        checkDurable("earlyOnB", "cluster.early");
        for (String[] broker : new String[][] { { "a", "" + portA }, { "b", "" + portB } })
        {
            // Each broker's output file in its own directory is searched for a failure to
            // reconcile a durable subscription.
            String log = new String(Files.readAllBytes(new File(dir, broker[0] + "/broker-" + broker[1] + ".out").toPath()));
            assertFalse(log.contains("Error reconciling durable subscription"), "broker " + broker[0]);
        }
    }

    private static void checkDurable(String clientId, String topic) throws Exception
    {
        TopicConnection ca = null;
        TopicConnection cb = null;
        try
        {
            cb = new TopicConnectionFactory("tcp://127.0.0.1:" + portB).createTopicConnection(USER, USER);
            cb.setClientID(clientId);
            TopicSession sb = cb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = sb.createDurableSubscriber(sb.createTopic(topic), "sub");
            cb.start();

            ca = new TopicConnectionFactory("tcp://127.0.0.1:" + portA).createTopicConnection(USER, USER);
            TopicSession sa = ca.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = sa.createPublisher(sa.createTopic(topic));
            publisher.setDeliveryMode(DeliveryMode.PERSISTENT);
            List<String> received = new ArrayList<String>();
            // Warm-up: publish until one message crosses, showing the subscription is known on A.
            for (int i = 0; i < 30 && received.isEmpty(); i++)
            {
                publisher.publish(sa.createTextMessage("before " + i));
                BrokerTestSupport.collect(subscriber, received, 1000);
            }
            assertFalse(received.isEmpty(), "nothing reached the durable subscriber " + clientId + " on the other broker");
            // Late warm-up messages are drained and discarded, so the next check sees only the
            // four "once" messages.
            BrokerTestSupport.collect(subscriber, received, 2000);
            received.clear();
            for (int i = 0; i < 4; i++)
                publisher.publish(sa.createTextMessage("once " + i));
            BrokerTestSupport.collect(subscriber, received, 3000);
            // Exact equality in order fails on a lost message and on a duplicate alike.
            assertEquals(List.of("once 0", "once 1", "once 2", "once 3"), received, clientId);

            // closed, the subscription keeps what A publishes, and its reopened subscriber gets it
            subscriber.close();
            received.clear();
            for (int i = 0; i < 2; i++)
                publisher.publish(sa.createTextMessage("while closed " + i));
            // Gives the two publishes time to reach B's stored subscription before the subscriber
            // reopens.
            Thread.sleep(4000);
            // The same client ID and subscription name resume the stored subscription rather than
            // making a new one.
            subscriber = sb.createDurableSubscriber(sb.createTopic(topic), "sub");
            BrokerTestSupport.collect(subscriber, received, 3000);
            assertEquals(List.of("while closed 0", "while closed 1"), received, clientId);
        }
        finally
        {
            close(ca);
            close(cb);
        }
    }

    /**
     * Errors are swallowed, since the broker may already be gone and a close failure in a finally
     * block would hide the test's own result.
     */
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
