package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.security.SecurityCache;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.QOP;

/**
 * A broker with security and quality of protection on (ENABLE_QOP_SECURITY): a queue with PRIVACY
 * and one with INTEGRITY, as the security cache of the start Properties holds their QoP entries.
 * Every mgram then travels in the secure form (the broker refuses others); the broker's QoP
 * updates go encrypted with the session key. The broker's own connection and a client connect,
 * and the client sends and receives on both queues.
 */
@Tag("broker")
class QopSecurityJobsTest
{
    static final String PRIVATE_Q = "PrivateQ";
    static final String INTEGRITY_Q = "IntegrityQ";

    @TempDir
    static File dir;
    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();

    @BeforeAll
    @Timeout(120)
    static void start() throws Exception
    {
        port = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, port);
        props.put("ENABLE_SECURITY", "true");
        props.put("ENABLE_QOP_SECURITY", "true");
        props.put("BROKER_PASSWORD", SecurityJobsTest.BROKER_PASSWORD);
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
        Hashtable qops = new Hashtable();
        qops.put(DraDestUtil.resourceToSecSubject("queue", PRIVATE_Q), new QOP(2));   // PRIVACY
        qops.put(DraDestUtil.resourceToSecSubject("queue", INTEGRITY_Q), new QOP(1)); // INTEGRITY
        props.put("SECURITY_CACHE", new SecurityCache(principals, acls, qops, null));

        BrokerLicenseMgr lm = BrokerTestSupport.mockLicence();
        when(lm.isSecurityEnabled()).thenReturn(true);
        when(lm.isQoPEnabled()).thenReturn(true);
        props.put("LICENSE_MANAGER", lm);

        broker.initComponent(props);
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
    void aClientSendsAndReceivesOnPrivacyAndIntegrityQueues() throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection("alice", "alicepw");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qc.start();
            for (String name : new String[] { PRIVATE_Q, INTEGRITY_Q })
            {
                javax.jms.Queue q = qs.createQueue(name);
                qs.createSender(q).send(qs.createTextMessage("protected on " + name));
                TextMessage m = (TextMessage) qs.createReceiver(q).receive(10000);
                assertNotNull(m, "no message received on " + name);
                assertEquals("protected on " + name, m.getText());
            }
        }
        finally
        {
            qc.close();
        }
    }
}
