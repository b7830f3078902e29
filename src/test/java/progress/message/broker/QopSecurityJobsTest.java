package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.security.SecurityCache;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.QOP;
import progress.message.zclient.SecurityLogic;

/**
 * A broker with security and quality of protection on (ENABLE_QOP_SECURITY): a queue with PRIVACY,
 * one with INTEGRITY and a PRIVACY topic, as the security cache of the start Properties holds their
 * QoP entries. Every mgram then travels in the secure form (the broker refuses others); the broker's
 * QoP updates go encrypted with the session key. The broker's own connection and a client connect,
 * and the client sends and receives on the queues and the topic.
 */
@Tag("broker")
class QopSecurityJobsTest
{
    static final String PRIVATE_Q = "PrivateQ";
    static final String INTEGRITY_Q = "IntegrityQ";
    static final String PRIVATE_TOPIC = "private.news";

    @TempDir
    static File dir;
    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();

    @BeforeAll
    @Timeout(120)
    static void start() throws Exception
    {
        // The port is free at this moment; the broker binds it during start below.
        port = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, port);
        props.put("ENABLE_SECURITY", "true");
        props.put("ENABLE_QOP_SECURITY", "true");
        props.put("BROKER_PASSWORD", SecurityJobsTest.BROKER_PASSWORD);
        // Both queues are created administratively, so they exist before the client looks them up.
        for (String q : new String[] { PRIVATE_Q, INTEGRITY_Q })
            ((Hashtable) props.get("QUEUES_HASHTABLE")).put(q,
                new QueueHolder(q, "AdministrativelyCreated", 1000, 1536, false, false, false));

        Hashtable principals = new Hashtable();
        ProgressPasswordUser admin = SecurityJobsTest.user(principals, "Administrator", "Administrator");
        ProgressPasswordUser alice = SecurityJobsTest.user(principals, "alice", "alicepw");
        ProgressGroup pub = SecurityJobsTest.group(principals, "PUBLIC", admin, alice);
        SecurityJobsTest.group(principals, "Administrators", admin);
        SecurityJobsTest.group(principals, "$ISYS-BROKERS",
            SecurityJobsTest.user(principals, BrokerTestSupport.BROKER_NAME, SecurityJobsTest.BROKER_PASSWORD));
        Hashtable acls = new Hashtable();
        SecurityJobsTest.acl(acls, pub, "topic", "#", 1, 2, 4);
        SecurityJobsTest.acl(acls, pub, "queue", PRIVATE_Q, 1, 2, 4, 8);
        SecurityJobsTest.acl(acls, pub, "queue", INTEGRITY_Q, 1, 2, 4, 8);
        // BrokerTestSupport.QUEUE gets an ACL but no QoP entry, so its messages are expected
        // unprotected (level 0).
        SecurityJobsTest.acl(acls, pub, "queue", BrokerTestSupport.QUEUE, 1, 2, 4, 8);
        Hashtable qops = new Hashtable();
        qops.put(DraDestUtil.resourceToSecSubject("queue", PRIVATE_Q), new QOP(2));   // PRIVACY
        qops.put(DraDestUtil.resourceToSecSubject("queue", INTEGRITY_Q), new QOP(1)); // INTEGRITY
        // The topic's QoP key is the plain topic name, whereas the queue keys go through
        // resourceToSecSubject.
        qops.put(PRIVATE_TOPIC, new QOP(2));
        props.put("SECURITY_CACHE", new SecurityCache(principals, acls, null, qops));

        BrokerLicenseMgr lm = BrokerTestSupport.mockLicence();
        when(lm.isSecurityEnabled()).thenReturn(true);
        when(lm.isQoPEnabled()).thenReturn(true);
        props.put("LICENSE_MANAGER", lm);

        broker.initComponent(props);
        broker.component.start();
        // Start must reach state 3; the broker log is the failure message.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    /**
     * The destination's QoP reaches the message: what is sent to the PRIVACY queue is delivered
     * encrypted (public level 2 in its security attribute), to the INTEGRITY queue with a digest
     * (level 1), to a queue without a QoP unprotected (level 0); what is published to a PRIVACY
     * topic is encrypted with a message key. The first message of each asks the broker for the
     * destination's QoP; the second goes protected as the client's QoP cache then says.
     */
    @Test
    @Timeout(60)
    void aMessageCarriesItsDestinationsProtection() throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection("alice", "alicepw");
        TopicConnection tc = new TopicConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection("alice", "alicepw");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qc.start();
            // names and levels are parallel arrays: each level is the one expected for the queue
            // at the same index.
            String[] names = { PRIVATE_Q, INTEGRITY_Q, BrokerTestSupport.QUEUE };
            int[] levels = { 2, 1, 0 };
            for (int i = 0; i < names.length; i++)
            {
                javax.jms.Queue q = qs.createQueue(names[i]);
                MessageProducer sender = qs.createSender(q);
                MessageConsumer receiver = qs.createReceiver(q);
                // Two messages per queue: the first makes the client ask for the QoP, the second
                // uses the client's cache.
                for (int n = 0; n < 2; n++)
                    assertProtection(levels[i], names[i] + n, sender, receiver, qs);
            }

            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            tc.start();
            Topic t = ts.createTopic(PRIVATE_TOPIC);
            // The subscriber must exist before anything is published, because a non-durable
            // subscriber gets only messages published after it is created.
            MessageConsumer sub = ts.createSubscriber(t);
            MessageProducer pub = ts.createPublisher(t);
            for (int n = 0; n < 2; n++)
                assertProtection(2, PRIVATE_TOPIC + n, pub, sub, ts);
        }
        finally
        {
            tc.close();
            qc.close();
        }
    }

    /** Sends text, receives it back and checks the public protection level of its security attribute. */
    static void assertProtection(int level, String text, MessageProducer p, MessageConsumer c, Session s) throws Exception
    {
        p.send(s.createTextMessage(text));
        // The cast to the broker's own Message type gives access to the envelope and mgram;
        // receive returns null after 10 s, which the next assert reports.
        progress.message.jimpl.Message m = (progress.message.jimpl.Message) c.receive(10000);
        assertNotNull(m, "not received: " + text);
        assertEquals(text, ((TextMessage) m).getText());
        byte attr = m.getEnvelope().getMgram().getSecurity();
        // Only the public part of the security byte is compared; the private debug string goes in
        // the failure message.
        assertEquals(level, SecurityLogic.getPubAttr(attr), text + ": " + SecurityLogic.debugStringPrivate(attr));
    }
}
