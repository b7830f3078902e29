package progress.message.broker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.jms.TransactionRolledBackException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.QueueConnectionFactory;

/**
 * Duplicate detection of indexed transactions in the broker's embedded store
 * (INDEXED_TXN=true): a transacted session that commits the same transaction id twice delivers once;
 * the broker refuses the second commit and the client rolls it back.
 */
@Tag("broker")
class DupDetectJobsTest
{
    @TempDir
    static File dir;

    static BrokerTestSupport broker = new BrokerTestSupport();
    static int port;

    @BeforeAll
    static void start() throws Exception
    {
        port = BrokerTestSupport.freePort();
        Properties props = BrokerTestSupport.startProperties(dir, port);
        props.put("INDEXED_TXN", Boolean.TRUE);
        props.put("LICENSE_MANAGER", BrokerTestSupport.mockLicence());
        broker.initComponent(props);
        broker.component.start();
    }

    @AfterAll
    static void stop()
    {
        broker.stop();
    }

    /**
     * Commits "first" under id, then "again" under the same id (refused: rolled back, error -18), then
     * "other" under another id; the queue delivers "first" and "other" only.
     */
    static void sameIdCommitsOnce(int port, String id) throws Exception
    {
        QueueConnection qc = new QueueConnectionFactory("tcp://127.0.0.1:" + port)
            .createQueueConnection("Administrator", "Administrator");
        try
        {
            // Only the sends are transacted. The plain auto-acknowledge session receives outside
            // the indexed transaction, so a receipt needs no commit.
            QueueSession tx = qc.createQueueSession(true, javax.jms.Session.SESSION_TRANSACTED);
            QueueSession plain = qc.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            Queue q = plain.createQueue(BrokerTestSupport.QUEUE);
            QueueReceiver r = plain.createReceiver(q);
            // The connection must be started before receive can return anything.
            qc.start();
            QueueSender s = tx.createSender(q);
            // commit(String) with a transaction id is only on the vendor session, not on
            // javax.jms.Session.
            progress.message.jclient.Session indexed = (progress.message.jclient.Session) tx;

            s.send(tx.createTextMessage("first"));
            indexed.commit(id);
            assertEquals("first", ((TextMessage) r.receive(5000)).getText());

            s.send(tx.createTextMessage("again"));
            TransactionRolledBackException e = assertThrows(TransactionRolledBackException.class,
                () -> indexed.commit(id));
            // "-18" is the error code the broker gives for an id that has already been committed.
            assertEquals("-18", e.getErrorCode());

            // After the rollback the session can begin a new transaction. "again" was discarded
            // with the rolled-back one.
            s.send(tx.createTextMessage("other"));
            indexed.commit(id + "-2");
            assertEquals("other", ((TextMessage) r.receive(5000)).getText());
            // This only waits 500 ms because "again" would have arrived before "other" if it had
            // been delivered.
            assertNull(r.receive(500), "the refused commit delivers nothing");
        }
        finally
        {
            // The connection is closed even when an assertion fails, because the static broker is
            // shared by every test of the class.
            qc.close();
        }
    }

    @Test
    @Timeout(60)
    void sameTransactionIdCommitsOnceInTheEmbeddedStore() throws Exception
    {
        sameIdCommitsOnce(port, "dd-embedded-1");
    }
}
