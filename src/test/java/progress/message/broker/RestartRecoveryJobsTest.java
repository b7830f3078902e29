package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;

/**
 * Restart recovery: a broker in a child JVM takes persistent messages on a queue and
 * for a durable subscription, and a committed and an uncommitted transaction; its JVM is killed (no
 * shutdown) and a new broker on the same store and recovery log delivers what was persistent and
 * committed, each message once, and nothing of the uncommitted transaction.
 */
@Tag("broker")
class RestartRecoveryJobsTest
{
    static final String USER = "Administrator";
    static final String TOPIC = "restart.topic";
    static final String CLIENT_ID = "RestartClient";
    static final String DURABLE = "restartDurable";

    @TempDir
    static File dir;

    @Test
    @Timeout(300)
    void persistentAndCommittedMessagesSurviveAKilledBrokerOnce() throws Exception
    {
        int port = BrokerTestSupport.freePort();
        // The broker runs in a child JVM so that it can be killed without a shutdown; dir holds
        // its store and recovery log for all three runs.
        Process broker = TestBrokerMain.launch(dir, port);
        QueueConnection qc = null;
        TopicConnection tc = null;
        try
        {
            qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection(USER, USER);
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue(BrokerTestSupport.QUEUE);
            QueueSender sender = qs.createSender(q);
            // Only persistent messages are expected to survive the kill.
            sender.setDeliveryMode(DeliveryMode.PERSISTENT);
            for (String s : new String[] { "q1", "q2", "q3" })
                sender.send(qs.createTextMessage(s));

            QueueSession committed = qc.createQueueSession(true, Session.SESSION_TRANSACTED);
            QueueSender txSender = committed.createSender(q);
            txSender.setDeliveryMode(DeliveryMode.PERSISTENT);
            txSender.send(committed.createTextMessage("tx-committed"));
            committed.commit();
            // This transaction is never committed before the kill, so "tx-uncommitted" must not be
            // delivered after recovery.
            QueueSession open = qc.createQueueSession(true, Session.SESSION_TRANSACTED);
            QueueSender openSender = open.createSender(q);
            openSender.setDeliveryMode(DeliveryMode.PERSISTENT);
            openSender.send(open.createTextMessage("tx-uncommitted"));

            tc = new TopicConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection(USER, USER);
            // A durable subscription is identified by client ID and name, so the later runs must
            // use the same CLIENT_ID and DURABLE.
            tc.setClientID(CLIENT_ID);
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Topic t = ts.createTopic(TOPIC);
            // The subscriber is closed right away, so t1 and t2 are stored for an inactive durable
            // subscription rather than delivered.
            ts.createDurableSubscriber(t, DURABLE).close();
            TopicPublisher publisher = ts.createPublisher(t);
            publisher.setDeliveryMode(DeliveryMode.PERSISTENT);
            for (String s : new String[] { "t1", "t2" })
                publisher.publish(ts.createTextMessage(s));
        }
        finally
        {
            // The kill happens in finally, so the child JVM never outlives the test; connections
            // are closed only afterwards and their errors ignored.
            TestBrokerMain.kill(broker);
            closeQuietly(qc, tc);
        }

        // A fresh port is used, while dir stays the same, so the new broker recovers from the same
        // store and log.
        port = BrokerTestSupport.freePort();
        broker = TestBrokerMain.launch(dir, port);
        qc = null;
        tc = null;
        try
        {
            qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection(USER, USER);
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer receiver = qs.createReceiver(qs.createQueue(BrokerTestSupport.QUEUE));
            tc = new TopicConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection(USER, USER);
            tc.setClientID(CLIENT_ID);
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer durable = ts.createDurableSubscriber(ts.createTopic(TOPIC), DURABLE);
            qc.start();
            tc.start();

            // The order is q1 to q3 and then the committed message, each exactly once, with
            // nothing of the open transaction.
            assertEquals(Arrays.asList("q1", "q2", "q3", "tx-committed"), drain(receiver));
            assertEquals(Arrays.asList("t1", "t2"), drain(durable));
        }
        finally
        {
            closeQuietly(qc, tc);
            // This broker is stopped, not killed, before the third run checks that acknowledged
            // messages stay consumed.
            TestBrokerMain.stop(broker);
        }

        // what was received and acknowledged does not come again
        port = BrokerTestSupport.freePort();
        broker = TestBrokerMain.launch(dir, port);
        qc = null;
        tc = null;
        try
        {
            qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection(USER, USER);
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer receiver = qs.createReceiver(qs.createQueue(BrokerTestSupport.QUEUE));
            tc = new TopicConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection(USER, USER);
            tc.setClientID(CLIENT_ID);
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer durable = ts.createDurableSubscriber(ts.createTopic(TOPIC), DURABLE);
            qc.start();
            tc.start();
            // Within 3 s nothing comes, either on the queue or for the durable subscription.
            assertNull(receiver.receive(3000));
            assertNull(durable.receive(3000));
        }
        finally
        {
            closeQuietly(qc, tc);
            TestBrokerMain.stop(broker);
        }
    }

    /** The texts of the messages the consumer receives until none comes for 3 s. */
    private static List<String> drain(MessageConsumer consumer) throws JMSException
    {
        List<String> texts = new ArrayList<String>();
        // The first receive waits 10 s and each later one 3 s; a consumer with nothing to deliver
        // costs 10 s and gives an empty list.
        for (javax.jms.Message m = consumer.receive(10000); m != null; m = consumer.receive(3000))
            texts.add(((TextMessage) m).getText());
        return texts;
    }

    /**
     * A recovery log of small files (a syncpoint every few blocks, file switches) takes a flow of
     * persistent messages of many sizes, and a broker killed then recovers from it: the writer's
     * end-of-log mark may cross out of the last syncpoint's block, and going back over it must not
     * stop the broker.
     */
    @Test
    @Timeout(300)
    void aSmallRecoveryLogKeepsTakingPersistentMessages() throws Exception
    {
        File small = new File(dir, "small");
        small.mkdirs();
        int port = BrokerTestSupport.freePort();
        // The properties file is named after the port, and the relaunch below reuses that port, so
        // both brokers get the small 17000-byte log files.
        Files.writeString(new File(small, "extra-" + port + ".properties").toPath(), "RECOVERY_LOG_MAX_FILE_SIZE=17000\n");
        Process broker = TestBrokerMain.launch(small, port);
        QueueConnection qc = null;
        try
        {
            qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection(USER, USER);
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue(BrokerTestSupport.QUEUE);
            QueueSender sender = qs.createSender(q);
            sender.setDeliveryMode(DeliveryMode.PERSISTENT);
            MessageConsumer receiver = qs.createConsumer(q);
            qc.start();
            // 3000 messages across several log files force many syncpoints and file switches.
            for (int i = 0; i < 3000; i++)
            {
                // The text length varies with i: for example, i = 100 gives "100" followed by 3
                // x's (100 % 97 = 3).
                sender.send(qs.createTextMessage(i + "x".repeat(i % 97)));
                // Each message is received right after it is sent, so the queue stays short while
                // the log keeps growing.
                assertNotNull(receiver.receive(10000), "message " + i);
            }
            closeQuietly(qc);
            // a broker killed now recovers from that log
            TestBrokerMain.kill(broker);
            broker = TestBrokerMain.launch(small, port);
        }
        finally
        {
            closeQuietly(qc);
            TestBrokerMain.stop(broker);
        }
        // The check reads the output file named by this port for the error that would stop the
        // broker during recovery.
        assertFalse(Files.readString(new File(small, "broker-" + port + ".out").toPath()).contains("EProtectedBlockReached"));
    }

    /**
     * Null entries are skipped, because a connection may never have been made; close errors are
     * ignored because the broker may be gone.
     */
    private static void closeQuietly(javax.jms.Connection... connections)
    {
        for (javax.jms.Connection c : connections)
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
}
