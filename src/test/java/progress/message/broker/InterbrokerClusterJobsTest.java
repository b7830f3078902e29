package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.TopicConnectionFactory;

/**
 * Interbroker cluster (issue 12 job 1): two brokers in child JVMs, members of one cluster (the
 * licence mock enables interbroker), each on its own store; a message published on one reaches a
 * subscriber connected to the other.
 */
@Tag("broker")
class InterbrokerClusterJobsTest
{
    static final String USER = "Administrator";

    @TempDir
    static File dir;

    @Test
    @Timeout(300)
    void aMessagePublishedOnOneBrokerReachesASubscriberOnTheOther() throws Exception
    {
        int portA = BrokerTestSupport.freePort();
        int portB = BrokerTestSupport.freePort();
        String members = "BrokerA=" + portA + ",BrokerB=" + portB;
        File dirA = new File(dir, "a");
        File dirB = new File(dir, "b");
        dirA.mkdirs();
        dirB.mkdirs();
        Process a = TestBrokerMain.launch(dirA, portA, "BrokerA", members);
        Process b = null;
        TopicConnection ca = null;
        TopicConnection cb = null;
        try
        {
            b = TestBrokerMain.launch(dirB, portB, "BrokerB", members);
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
            TestBrokerMain.stop(a);
            if (b != null)
                TestBrokerMain.stop(b);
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
