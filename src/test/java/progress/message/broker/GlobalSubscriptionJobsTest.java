package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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
 * Global subscriptions: two brokers in child JVMs, each the broker of its own
 * routing node with a route to the other (the licence mock enables routing). Node B's propagation
 * rule "gs.#" to NodeA makes a subscription on B subscribe on A too, so what is published on A
 * reaches the subscriber on B; a topic outside the rule stays local.
 */
@Tag("broker")
class GlobalSubscriptionJobsTest
{
    static final String USER = "Administrator";

    @TempDir
    static File dir;
    static Process a;
    static Process b;
    static int portA;
    static int portB;

    @BeforeAll
    static void startNodes() throws Exception
    {
        portA = BrokerTestSupport.freePort();
        portB = BrokerTestSupport.freePort();
        File dirA = node(portA, "BrokerA", "NodeA", "NodeB=BrokerB@tcp://127.0.0.1:" + portB, null);
        // Only B has a rule, so subscriptions propagate from B to A only: A publishes and B
        // subscribes.
        File dirB = node(portB, "BrokerB", "NodeB", "NodeA=BrokerA@tcp://127.0.0.1:" + portA, "gs.#=NodeA");
        a = TestBrokerMain.launch(dirA, portA);
        b = TestBrokerMain.launch(dirB, portB);
    }

    @AfterAll
    static void stopNodes() throws Exception
    {
        if (a != null)
            TestBrokerMain.stop(a);
        if (b != null)
            TestBrokerMain.stop(b);
    }

    /** A broker's directory with its extra start properties: its routing node, route and rules. */
    private static File node(int port, String broker, String node, String route, String rules) throws Exception
    {
        File d = new File(dir, node);
        d.mkdirs();
        Properties p = new Properties();
        p.setProperty("BROKER_NAME", broker);
        p.setProperty("ROUTING_NODE_NAME", node);
        p.setProperty("TEST_ROUTES", route);
        if (rules != null)
            p.setProperty("TEST_GLOBAL_SUBSCRIPTIONS", rules);
        try (FileOutputStream out = new FileOutputStream(new File(d, "extra-" + port + ".properties")))
        {
            p.store(out, null);
        }
        return d;
    }

    private static TopicConnection connect(int port) throws JMSException
    {
        TopicConnection c = new TopicConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection(USER, USER);
        c.start();
        return c;
    }

    @Test
    @Timeout(180)
    void aSubscriptionOnOneNodeReceivesWhatIsPublishedOnTheOther() throws Exception
    {
        TopicConnection ca = connect(portA);
        TopicConnection cb = connect(portB);
        try
        {
            TopicSession sb = cb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = sb.createSubscriber(sb.createTopic("gs.topic"));
            TopicSession sa = ca.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = sa.createPublisher(sa.createTopic("gs.topic"));
            // the subscription reaches node A in the background (over a routing connection that a
            // loaded machine may need a retry for): publish until it is there
            TextMessage m = null;
            // This is up to 120 rounds of a 1 s receive, about two minutes, inside the 180 s
            // timeout.
            for (int i = 0; i < 120 && m == null; i++)
            {
                // Each round publishes a fresh message, so a message from an earlier round may be
                // the one that arrives.
                publisher.publish(sa.createTextMessage("published on A " + i));
                m = (TextMessage) subscriber.receive(1000);
            }
            assertNotNull(m, "nothing published on node A reached the subscriber on node B");
            // Only the prefix is checked, because which round's message arrives first is not
            // known.
            assertTrue(m.getText().startsWith("published on A "), m.getText());
        }
        finally
        {
            ca.close();
            cb.close();
        }
    }

    /** A persistent message reaches node B through A's routing queue once, not twice. */
    @Test
    @Timeout(180)
    void aPersistentMessageReachesTheOtherNodeOnce() throws Exception
    {
        TopicConnection ca = connect(portA);
        TopicConnection cb = connect(portB);
        try
        {
            TopicSession sb = cb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = sb.createSubscriber(sb.createTopic("gs.persistent"));
            TopicSession sa = ca.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher publisher = sa.createPublisher(sa.createTopic("gs.persistent"));
            publisher.setDeliveryMode(DeliveryMode.PERSISTENT);
            List<String> received = new ArrayList<String>();
            // This warms up the propagated subscription and the routing connection with persistent
            // messages until one reaches B.
            for (int i = 0; i < 120 && received.isEmpty(); i++)
            {
                publisher.publish(sa.createTextMessage("before " + i));
                BrokerTestSupport.collect(subscriber, received, 1000);
            }
            assertFalse(received.isEmpty(), "nothing published on node A reached node B");
            // Warm-up messages still in flight are drained and then cleared, so only the four
            // "once" messages are counted.
            BrokerTestSupport.collect(subscriber, received, 2000);
            received.clear();
            for (int i = 0; i < 4; i++)
                publisher.publish(sa.createTextMessage("once " + i));
            BrokerTestSupport.collect(subscriber, received, 3000);
            // An exact list checks both the order and that no message arrived twice.
            assertEquals(List.of("once 0", "once 1", "once 2", "once 3"), received);
            // Node A's broker writes its output to broker-<port>.out in the NodeA directory.
            String log = new String(Files.readAllBytes(new File(dir, "NodeA/broker-" + portA + ".out").toPath()));
            // An EDuplicateKey in node A's output shows that a queue copy was delivered twice
            // there.
            assertFalse(log.contains("EDuplicateKey"), "a queue copy was delivered twice on node A");
        }
        finally
        {
            ca.close();
            cb.close();
        }
    }

    /**
     * A subscription wider than the rule is propagated as its intersection with the rule's topic:
     * "*.news" on B subscribes on A to "gs.news" only, so "other.news" published on A stays there.
     */
    @Test
    @Timeout(180)
    void onlyTheRulesPartOfASubscriptionIsPropagated() throws Exception
    {
        TopicConnection ca = connect(portA);
        TopicConnection cb = connect(portB);
        try
        {
            TopicSession sb = cb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // "*.news" is wider than the rule "gs.#", so only its intersection "gs.news" is
            // subscribed on A.
            TopicSubscriber subscriber = sb.createSubscriber(sb.createTopic("*.news"));
            TopicSession sa = ca.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher other = sa.createPublisher(sa.createTopic("other.news"));
            TopicPublisher ruled = sa.createPublisher(sa.createTopic("gs.news"));
            List<String> received = new ArrayList<String>();
            for (int i = 0; i < 120 && received.isEmpty(); i++)
            {
                other.publish(sa.createTextMessage("other " + i));
                ruled.publish(sa.createTextMessage("ruled " + i));
                BrokerTestSupport.collect(subscriber, received, 1000);
            }
            assertFalse(received.isEmpty(), "nothing under the rule reached node B");
            // These are published after the subscription is known to be on A, so "other after"
            // being absent shows the rule and not the timing.
            other.publish(sa.createTextMessage("other after"));
            ruled.publish(sa.createTextMessage("ruled after"));
            BrokerTestSupport.collect(subscriber, received, 3000);
            assertTrue(received.contains("ruled after"), received.toString());
            // Every message received, including the warm-up ones, must be under the rule.
            for (String text : received)
                assertTrue(text.startsWith("ruled "), "outside the rule but received on B: " + received);
        }
        finally
        {
            ca.close();
            cb.close();
        }
    }
}
