package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.MultiTopic;
import progress.message.jclient.TopicConnectionFactory;

/**
 * Multi-topics through the JMS client library against a broker on 127.0.0.1 (harness): a message
 * published to a MultiTopic of two topics reaches the subscribers of each topic once, a subscriber
 * of a MultiTopic gets what is published to each of its topics, and a durable subscriber of one of
 * the topics gets a MultiTopic message kept while it was away.
 */
@Tag("broker")
class MultiTopicJobsTest
{
    @TempDir
    static File dir;

    static BrokerTestSupport broker = new BrokerTestSupport();
    static String url;
    static TopicConnection tc;
    static TopicSession ts;

    @BeforeAll
    @Timeout(120)
    static void start() throws Exception
    {
        int port = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, port);
        // The broker under test is given the mock licence manager through its start properties.
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        broker.initComponent(props);
        broker.component.start();
        // The broker log is the failure message, so a start that does not reach state 3 shows its
        // cause.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
        url = "tcp://127.0.0.1:" + port;
        tc = new TopicConnectionFactory(url).createTopicConnection("Administrator", "Administrator");
        ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Messages are delivered only after the connection is started. Every test shares this one
        // connection and session.
        tc.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // tc stays null if start failed before connecting, and the broker still has to be stopped.
        if (tc != null)
            tc.close();
        broker.stop();
    }

    static String text(Message m) throws Exception
    {
        // A timed-out receive gives null, which passes through so the assertion reports it instead
        // of throwing.
        return m == null ? null : ((TextMessage) m).getText();
    }

    /**
     * A message published to a MultiTopic of two topics reaches the subscribers of each topic once,
     * and none of another topic; a connection that subscribes to one of the two gets it with only
     * that topic as its destination.
     */
    @Test
    @Timeout(60)
    void aMessageToAMultiTopicReachesTheSubscribersOfEachTopic() throws Exception
    {
        // Each test uses its own topic prefix (mt., ms., md.) because all tests share one session
        // and must not see each other's messages.
        Topic a = ts.createTopic("mt.prices");
        Topic b = ts.createTopic("mt.orders");
        TopicSubscriber subA = ts.createSubscriber(a);
        TopicSubscriber subB = ts.createSubscriber(b);
        // This subscriber is on a topic outside the MultiTopic; it must stay empty.
        TopicSubscriber other = ts.createSubscriber(ts.createTopic("mt.other"));
        // A second connection shows delivery to a subscriber that knows only one member topic.
        TopicConnection tc2 = new TopicConnectionFactory(url).createTopicConnection("Administrator", "Administrator");
        try
        {
            TopicSession ts2 = tc2.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber onlyA = ts2.createSubscriber(ts2.createTopic("mt.prices"));
            // The subscribers exist before the publish; non-durable subscribers get nothing
            // published before they were created.
            tc2.start();
            MultiTopic mt = ((progress.message.jclient.TopicSession) ts).createMultiTopic();
            mt.add(a);
            mt.add(b);
            ts.createPublisher((Topic) mt).publish(ts.createTextMessage("both"));

            assertEquals("both", text(subA.receive(10000)));
            assertEquals("both", text(subB.receive(10000)));
            Message m = onlyA.receive(10000);
            assertEquals("both", text(m));
            // The message arrives addressed to the member topic, not to the MultiTopic.
            assertEquals("mt.prices", ((Topic) m.getJMSDestination()).getTopicName());
            // The 500 ms wait gives a late second copy time to arrive.
            assertNull(subA.receive(500), "delivered twice");
            assertNull(subB.receiveNoWait());
            assertNull(other.receiveNoWait());
        }
        finally
        {
            tc2.close();
        }
    }

    /**
     * A subscriber of a MultiTopic (its subscription stands under each of the topics) gets what is
     * published to either topic, and a message to both once.
     */
    @Test
    @Timeout(60)
    void aSubscriberOfAMultiTopicGetsWhatIsPublishedToEachTopicOnce() throws Exception
    {
        Topic a = ts.createTopic("ms.prices");
        Topic b = ts.createTopic("ms.orders");
        MultiTopic mt = ((progress.message.jclient.TopicSession) ts).createMultiTopic();
        mt.add(a);
        mt.add(b);
        // Subscribing before any publish is needed, or the earlier messages would be missed.
        TopicSubscriber sub = ts.createSubscriber((Topic) mt);
        ts.createPublisher(a).publish(ts.createTextMessage("to a"));
        ts.createPublisher(b).publish(ts.createTextMessage("to b"));
        ts.createPublisher((Topic) mt).publish(ts.createTextMessage("to both"));
        ts.createPublisher(ts.createTopic("ms.other")).publish(ts.createTextMessage("to other"));

        // One session publishes in this order, so the messages are expected in the same order.
        assertEquals("to a", text(sub.receive(10000)));
        assertEquals("to b", text(sub.receive(10000)));
        assertEquals("to both", text(sub.receive(10000)));
        // "to both" came once, and "to other" never reaches a subscriber of the MultiTopic.
        assertNull(sub.receive(500));
        // Closing keeps this subscription from collecting messages during later tests on the
        // shared session.
        sub.close();
    }

    /**
     * A message published to a MultiTopic while a durable subscriber of one of its topics is away is
     * kept for it (with its subjects' tracking numbers) and delivered when it comes back.
     */
    @Test
    @Timeout(60)
    void aDurableSubscriberOfOneTopicGetsAMultiTopicMessageKeptWhileAway() throws Exception
    {
        Topic a = ts.createTopic("md.prices");
        MultiTopic mt = ((progress.message.jclient.TopicSession) ts).createMultiTopic();
        mt.add(a);
        mt.add(ts.createTopic("md.orders"));
        TopicConnection dc = durableConnection();
        // The durable subscription is registered and its connection closed, so the subscriber is
        // away when the message is published.
        dc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(a, "mdSub");
        dc.close();

        ts.createPublisher((Topic) mt).publish(ts.createTextMessage("kept"));

        dc = durableConnection();
        TopicSession ds = dc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber sub = ds.createDurableSubscriber(a, "mdSub");
        dc.start();
        Message m = sub.receive(10000);
        assertEquals("kept", text(m));
        assertNull(sub.receive(500));
        sub.close();
        // The subscriber is closed before unsubscribe, which removes the durable subscription so a
        // rerun starts empty.
        ds.unsubscribe("mdSub");
        dc.close();
    }

    static TopicConnection durableConnection() throws Exception
    {
        TopicConnection c = new TopicConnectionFactory(url).createTopicConnection("Administrator", "Administrator");
        // Durable subscriptions need a client ID, and it is set before any other use of the
        // connection. The same ID on both connections names the same subscription "mdSub".
        c.setClientID("multiDurable");
        return c;
    }
}
