package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.security.SecurityCache;
import progress.message.security.SecurityEvent;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/**
 * A broker with security on: its users, groups, ACLs and QoPs are the security cache of its start
 * Properties, built as ConfigPropertiesPopulator builds it from the authentication domain and the
 * authorization policy. A user connects with the right password and is refused with a wrong one;
 * ACLs that deny bob sending to a queue and publishing to a topic are enforced.
 */
@Tag("broker")
class SecurityJobsTest
{
    static final String SECRET_Q = "SecretQ";
    static final String SECRET_TOPIC = "secret.news";
    static final String BROKER_PASSWORD = "brokerpw";

    @TempDir
    static File dir;
    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();

    /**
     * Start Properties with security on, and a licence manager (mocked by the test) that allows
     * security and QoP.
     */
    static Properties securityProperties(File dir, int port) throws Exception
    {
        Properties props = BrokerTestSupport.startProperties(dir, port);
        props.put("ENABLE_SECURITY", "true");
        // QoP security stays off here (QopSecurityJobsTest runs with it on)
        props.put("ENABLE_QOP_SECURITY", "false");
        props.put("BROKER_PASSWORD", BROKER_PASSWORD);
        ((Hashtable) props.get("QUEUES_HASHTABLE")).put(SECRET_Q,
            new QueueHolder(SECRET_Q, "AdministrativelyCreated", 1000, 1536, false, false, false));
        props.put("SECURITY_CACHE", securityCache());
        BrokerLicenseMgr lm = BrokerTestSupport.mockLicence();
        when(lm.isSecurityEnabled()).thenReturn(true);
        when(lm.isQoPEnabled()).thenReturn(true);
        props.put("LICENSE_MANAGER", lm);
        return props;
    }

    /**
     * Users Administrator, alice, bob and the broker itself; the groups Administrators and PUBLIC (everyone) and the
     * brokers' group; PUBLIC may publish, subscribe and send guaranteed on every topic ("#") and
     * send to and receive from the queues; bob is denied sending to SecretQ and publishing on
     * secret.news.
     */
    static SecurityCache securityCache() throws Exception
    {
        Hashtable principals = new Hashtable();
        ProgressPasswordUser admin = user(principals, "Administrator", "Administrator");
        ProgressPasswordUser alice = user(principals, "alice", "alicepw");
        ProgressPasswordUser bob = user(principals, "bob", "bobpw");
        ProgressGroup pub = group(principals, "PUBLIC", admin, alice, bob);
        group(principals, "Administrators", admin);
        // the broker's own user (its name and broker password), with which it connects to itself
        group(principals, "$ISYS-BROKERS", user(principals, BrokerTestSupport.BROKER_NAME, BROKER_PASSWORD));

        Hashtable acls = new Hashtable();
        acl(acls, pub, "topic", "#", 1, 2, 4);
        acl(acls, pub, "queue", BrokerTestSupport.QUEUE, 1, 2, 4, 8);
        acl(acls, pub, "queue", SECRET_Q, 1, 2, 4, 8);
        acl(acls, bob, "queue", SECRET_Q, -2);   // SEND_ACL DENY
        acl(acls, bob, "topic", SECRET_TOPIC, -2); // PUBLISH_ACL DENY

        return new SecurityCache(principals, acls, new Hashtable(), null);
    }

    static ProgressPasswordUser user(Hashtable principals, String name, String password)
    {
        ProgressPasswordUser u = new ProgressPasswordUser(name, passwordHash(password));
        principals.put(name, u);
        return u;
    }

    /** The PASSWORD attribute of a user element: the hash of the password. */
    static byte[] passwordHash(String password)
    {
        return new ProgressPasswordUser("", password).getTestPattern();
    }

    static ProgressGroup group(Hashtable principals, String name, ProgressPasswordUser... members)
    {
        Hashtable m = new Hashtable();
        for (ProgressPasswordUser u : members)
            m.put(u.getName(), u);
        ProgressGroup g = new ProgressGroup(name, m);
        for (ProgressPasswordUser u : members)
            u.addGroup(g);
        principals.put(name, g);
        return g;
    }

    /** One ACL element, as getACLs stores it: the entry of the principal under the resource's subject. */
    static void acl(Hashtable acls, ProgressPrincipal p, String type, String resource, int... perms) throws Exception
    {
        String subject = DraDestUtil.resourceToSecSubject(type, resource);
        Vector entries = (Vector) acls.get(subject);
        if (entries == null)
            acls.put(subject, entries = new Vector());
        SubjectAclEntry e = new SubjectAclEntry(p);
        for (int perm : perms)
            e.addPermission((byte) perm);
        p.addAclSubject(subject);
        entries.addElement(e);
    }

    static QueueConnection queueConnection(String user, String password) throws JMSException
    {
        return new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection(user, password);
    }

    static TopicConnection topicConnection(String user, String password) throws JMSException
    {
        return new TopicConnectionFactory("tcp://127.0.0.1:" + port).createTopicConnection(user, password);
    }

    @BeforeAll
    static void start() throws Exception
    {
        port = BrokerTestSupport.freePort();
        broker.initComponent(securityProperties(dir, port));
        broker.component.start();
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    @Test
    @Timeout(60)
    void aUserConnectsWithItsPasswordAndIsRefusedWithAWrongOne() throws Exception
    {
        QueueConnection qc = queueConnection("alice", "alicepw");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue(BrokerTestSupport.QUEUE);
            qs.createSender(q).send(qs.createTextMessage("from alice"));
            qc.start();
            TextMessage m = (TextMessage) qs.createReceiver(q).receive(10000);
            assertNotNull(m, "no message received");
            assertEquals("from alice", m.getText());
        }
        finally
        {
            qc.close();
        }

        assertThrows(JMSSecurityException.class, () -> queueConnection("alice", "wrong").close());
        assertThrows(JMSSecurityException.class, () -> queueConnection("nobody", "x").close());
    }

    @Test
    @Timeout(60)
    void anAclDenyingSendOnAQueueIsEnforced() throws Exception
    {
        QueueConnection qc = queueConnection("bob", "bobpw");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue(SECRET_Q);
            JMSException e = assertThrows(JMSSecurityException.class,
                () -> qs.createSender(q).send(qs.createTextMessage("from bob")));
            assertEquals("Not authorized to send to " + SECRET_Q, e.getMessage());
            // bob may still send to the other queue
            qs.createSender(qs.createQueue(BrokerTestSupport.QUEUE)).send(qs.createTextMessage("allowed"));
        }
        finally
        {
            qc.close();
        }
        // alice may send to SecretQ, and nothing of bob's is there
        QueueConnection ac = queueConnection("alice", "alicepw");
        try
        {
            QueueSession qs = ac.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.Queue q = qs.createQueue(SECRET_Q);
            qs.createSender(q).send(qs.createTextMessage("from alice"));
            ac.start();
            TextMessage m = (TextMessage) qs.createReceiver(q).receive(10000);
            assertEquals("from alice", m.getText());
            m = (TextMessage) qs.createReceiver(qs.createQueue(BrokerTestSupport.QUEUE)).receive(10000);
            assertEquals("allowed", m.getText());
        }
        finally
        {
            ac.close();
        }
    }

    @Test
    @Timeout(60)
    void anAclDenyingPublishOnATopicIsEnforced() throws Exception
    {
        TopicConnection sub = topicConnection("alice", "alicepw");
        TopicConnection pub = topicConnection("bob", "bobpw");
        try
        {
            TopicSession ss = sub.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber secret = ss.createSubscriber(ss.createTopic(SECRET_TOPIC));
            sub.start();

            TopicSession ps = pub.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            JMSException e = assertThrows(JMSSecurityException.class, () -> ps.createPublisher(ps.createTopic(SECRET_TOPIC))
                .publish(ps.createTextMessage("leak"), DeliveryMode.PERSISTENT, 4, 0));
            assertEquals("Not authorized to publish to " + SECRET_TOPIC, e.getMessage());
            assertNull(secret.receive(2000));
            // alice may publish there
            ss.createPublisher(ss.createTopic(SECRET_TOPIC)).publish(ss.createTextMessage("news"));
            assertEquals("news", ((TextMessage) secret.receive(10000)).getText());
        }
        finally
        {
            pub.close();
            sub.close();
        }
    }

    @Test
    void aRoutingUserEntryIsReplacedOnlyWhenTheChangeIsApplied() throws Exception
    {
        SecurityCache cache = securityCache();
        RoutingUserAclEntry old = new RoutingUserAclEntry(user(new Hashtable(), "router", "routerpw"), "NodeB");
        Vector entries = new Vector(List.of(old));
        cache.getRoutingUserACLEntries().put("NodeB", entries);
        RoutingUserAclEntry replacement = new RoutingUserAclEntry(old.getPrincipal(), "NodeB");
        Method prepare = SecurityCache.class.getDeclaredMethod("prepareSetRoutingUserAclEntryEvent", String.class, RoutingUserAclEntry.class);
        Method process = SecurityCache.class.getDeclaredMethod("processEvent", SecurityEvent.class);
        prepare.setAccessible(true);
        process.setAccessible(true);

        Object evt = prepare.invoke(cache, "NodeB", replacement);
        assertEquals(List.of(old), entries);
        assertTrue((Boolean) process.invoke(cache, evt));
        assertEquals(List.of(replacement), entries);
    }
}
