package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.ConnectionFactory;

/**
 * Fault-tolerant pair: a primary and its backup in child
 * JVMs, joined by one replication connection (the licence mock allows fault tolerance). A
 * fault-tolerant client connected to the primary sends persistent messages; the primary is killed,
 * the backup becomes active, and the client reconnects to it with its session and receives them.
 */
@Tag("broker")
class FaultTolerantPairJobsTest
{
    static final String USER = "Administrator";

    @TempDir
    static File dir;

    @Test
    @Timeout(400)
    void theBackupTakesOverAndTheClientKeepsItsSessionAndPersistentMessages() throws Exception
    {
        int portP = BrokerTestSupport.freePort();
        int portB = BrokerTestSupport.freePort();
        // The two replication ports are one comma-separated string, given unchanged to both
        // members.
        String replication = BrokerTestSupport.freePort() + "," + BrokerTestSupport.freePort();
        // Each member's peer port is the other's client port.
        File dirP = pairMember(new File(dir, "primary"), portP, "primary", replication, portB);
        File dirB = pairMember(new File(dir, "backup"), portB, "backup", replication, portP);
        Process primary = TestBrokerMain.launch(dirP, portP);
        Process backup = null;
        Connection c = null;
        try
        {
            // The backup is launched inside the try so that the primary is stopped in finally if
            // this fails.
            backup = TestBrokerMain.launch(dirB, portB);
            ConnectionFactory factory = new ConnectionFactory();
            factory.setConnectionURLs("tcp://127.0.0.1:" + portP + ",tcp://127.0.0.1:" + portB);
            factory.setFaultTolerant(Boolean.TRUE);
            factory.setFaultTolerantReconnectTimeout(Integer.valueOf(120));
            // the primary takes clients once the backup has joined it
            for (int i = 0; c == null; i++)
            {
                try
                {
                    c = factory.createConnection(USER, USER);
                }
                catch (JMSException e)
                {
                    if (i == 120)
                        throw e;
                    Thread.sleep(1000);
                }
            }
            progress.message.jclient.Connection ft = (progress.message.jclient.Connection) c;
            assertTrue(ft.isFaultTolerant(), "the pair did not offer fault tolerance");
            // The first URL of the list is the primary, so the client must be connected to it
            // before the failover.
            assertEquals("127.0.0.1:" + portP, ft.getBrokerURL()); // a tcp URL without its prefix
            Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue(BrokerTestSupport.QUEUE);
            MessageProducer producer = session.createProducer(queue);
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            for (int i = 1; i <= 3; i++)
                producer.send(session.createTextMessage("before failover " + i));
            // the backup has the primary's state (not STANDBY_SYNC): it can take over
            awaitOutput(dirB, portB, "Replication State is STANDBY" + System.lineSeparator());
            // a queue message is acknowledged to its sender before the standby has acknowledged
            // its replication; a delivery waits for that, and the replication keeps the order of
            // the sends: once a marker sent after the three is delivered, the standby has them
            TextMessage marker = session.createTextMessage("marker");
            marker.setStringProperty("kind", "marker");
            producer.send(marker);
            // The selector lets this consumer take only the marker and leave the three messages
            // for after the failover.
            MessageConsumer markers = session.createConsumer(queue, "kind = 'marker'");
            // The connection is started only after the three sends and the marker consumer, so
            // nothing is delivered before the backup is in STANDBY.
            c.start();
            assertNotNull(markers.receive(60000), "the marker was not delivered");
            markers.close();

            // The primary is killed rather than stopped, so the backup takes over from a failure.
            TestBrokerMain.kill(primary);

            // (the marker's acknowledgement may not have reached the standby)
            MessageConsumer consumer = session.createConsumer(queue, "kind IS NULL");
            for (int i = 1; i <= 3; i++)
            {
                TextMessage m = (TextMessage) consumer.receive(60000);
                assertNotNull(m, "message " + i + " was lost in the failover");
                assertEquals("before failover " + i, m.getText());
            }
            // After the failover the client's broker is the backup's port.
            assertEquals("127.0.0.1:" + portB, ft.getBrokerURL()); // a tcp URL without its prefix
            producer.send(session.createTextMessage("after failover"));
            assertEquals("after failover", ((TextMessage) consumer.receive(10000)).getText());
        }
        finally
        {
            // Closing may throw once the broker is gone, and that must not hide the test's own
            // failure.
            if (c != null)
                try
                {
                    c.close();
                }
                catch (JMSException | RuntimeException e)
                {
                    // the broker is gone
                }
            // Stop is also called for the killed primary, so one path covers both a failed and a
            // passed run.
            TestBrokerMain.stop(primary);
            if (backup != null)
                TestBrokerMain.stop(backup);
        }
    }

    /** A member's directory with the extra start properties TestBrokerMain reads for fault tolerance. */
    static File pairMember(File memberDir, int port, String role, String replication, int peerPort)
        throws Exception
    {
        memberDir.mkdirs();
        Properties extra = new Properties();
        extra.setProperty("TEST_FT_ROLE", role);
        extra.setProperty("TEST_FT_REPLICATION", replication);
        extra.setProperty("TEST_FT_PEER_PORT", String.valueOf(peerPort));
        extra.setProperty("REPLICATE_PERSISTENT", "true");
        // Short retry and ping settings let the backup notice the killed primary well within the
        // 400 s timeout.
        extra.setProperty("RETRY_INTERVAL", "1");
        extra.setProperty("PING_INTERVAL", "1");
        extra.setProperty("PING_TIMEOUT", "5");
        try (OutputStream out = new FileOutputStream(new File(memberDir, "extra-" + port + ".properties")))
        {
            extra.store(out, null);
        }
        return memberDir;
    }

    /** Waits until the broker's output shows text. */
    static void awaitOutput(File memberDir, int port, String text) throws Exception
    {
        File out = new File(memberDir, "broker-" + port + ".out");
        // This waits at most 1200 × 100 ms = 120 s. The output file must already exist, because
        // Files.readAllBytes throws if it is missing.
        for (int i = 0; i < 1200; i++)
        {
            if (new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains(text))
                return;
            Thread.sleep(100);
        }
        fail("no \"" + text + "\" in the output of the broker at " + port);
    }
}
