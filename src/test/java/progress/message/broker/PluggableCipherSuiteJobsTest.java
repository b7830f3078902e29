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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.bradetec.security.pcs.AbstractCipherSuite;

import progress.message.jclient.QueueConnectionFactory;
import progress.message.security.SecurityCache;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.QOP;

/**
 * A broker with security and QoP whose message protection uses a pluggable cipher suite (AES/CBC,
 * SHA-256) set in the registrar before the broker starts: the broker protects every connection with
 * it, and a password user (the broker's own connection at start too) learns it in the challenge's
 * response.
 */
@Tag("broker")
class PluggableCipherSuiteJobsTest
{
    static final String PRIVATE_Q = "PrivateQ";

    @TempDir
    static File dir;
    static int port;
    static BrokerTestSupport broker = new BrokerTestSupport();

    /**
     * The start runs in its own thread under a 120 s limit, so a broker that hangs while starting
     * fails the class instead of blocking the run.
     */
    @BeforeAll
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void start() throws Exception
    {
        // The suite goes into the registrar before the broker starts, because the broker protects
        // every connection with it, including its own connection made during start.
        AgentRegistrar.setCipherSuite(AbstractCipherSuite.getCipherSuiteInstance(null, null, "AES/CBC/PKCS5Padding", 128, null, null, "SHA-256"));
        port = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, port);
        props.put("ENABLE_SECURITY", "true");
        props.put("ENABLE_QOP_SECURITY", "true");
        // This must be the password given to the broker's user in $ISYS-BROKERS below, since the
        // broker connects to itself with its name and this password.
        props.put("BROKER_PASSWORD", SecurityJobsTest.BROKER_PASSWORD);
        ((Hashtable) props.get("QUEUES_HASHTABLE")).put(PRIVATE_Q,
            new QueueHolder(PRIVATE_Q, "AdministrativelyCreated", 1000, 1536, false, false, false));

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
        Hashtable qops = new Hashtable();
        // Only PrivateQ has a QoP entry, so only it forces PRIVACY (level 2) on its messages.
        qops.put(DraDestUtil.resourceToSecSubject("queue", PRIVATE_Q), new QOP(2)); // PRIVACY
        props.put("SECURITY_CACHE", new SecurityCache(principals, acls, null, qops));

        // The licence is mocked to allow both security and QoP, so the two flags above are not
        // refused by it.
        BrokerLicenseMgr lm = BrokerTestSupport.mockLicence();
        when(lm.isSecurityEnabled()).thenReturn(true);
        when(lm.isQoPEnabled()).thenReturn(true);
        props.put("LICENSE_MANAGER", lm);

        broker.initComponent(props);
        broker.component.start();
        // Start must reach state 3; the broker log is the failure message, so a failed start shows
        // its cause.
        assertEquals(3, broker.component.getState().shortValue(), broker.log.toString());
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    /** A password user sends to and receives from a PRIVACY queue under the broker's AES suite. */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aPasswordUserReadsAPrivacyQueueUnderThePluggableSuite() throws Exception
    {
        // alice is a password user, so she learns the broker's suite from the challenge's response
        // while connecting.
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port).createQueueConnection("alice", "alicepw");
        try
        {
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Delivery to the receiver begins only once the connection is started.
            qc.start();
            javax.jms.Queue q = qs.createQueue(PRIVATE_Q);
            MessageProducer sender = qs.createSender(q);
            MessageConsumer receiver = qs.createReceiver(q);
            // Two rounds: the first message makes the client ask the broker for the queue's QoP,
            // and the second is protected from the client's QoP cache.
            for (int n = 0; n < 2; n++)
                QopSecurityJobsTest.assertProtection(2, PRIVATE_Q + n, sender, receiver, qs);
        }
        finally
        {
            qc.close();
        }
    }
}
