package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * A transacted session batches its sends as jimpl.Session does: the first message's envelope is
 * made the batch of the transaction, later ones are added; on the wire the batch carries each
 * message (subject, body, priority) and the transaction id, and lives as long as its messages.
 */
class EnvelopeBatchTest {
    @Test
    void batchCarriesEachMessageAndTheTransaction() throws Exception {
        Envelope first = new Envelope(new Message("a.b", new byte[] {1}));
        first.setPriority((byte) 4);
        // The first message expires in 60 s and the second in 61 s, so the batch's time to expire
        // is about 61000 ms, checked within 500 ms.
        long t = System.currentTimeMillis() + 60000;
        first.setExpirationTime(t);
        // A clone of the first envelope becomes the batch, and setTxnBatchable gives it
        // transaction id 77.
        Envelope batch = (Envelope) first.protectedClone();
        batch.setTxnBatchable(77);
        Envelope second = new Envelope(new Message("a.b", new byte[] {2, 3}));
        second.setPriority((byte) 9);
        second.setExpirationTime(t + 1000);
        // Both syncs run before getMgram, so the mgram delivered carries both messages.
        batch.addToBatch(second);
        batch.syncEnvelopeBatch();
        batch.syncAll(null, null);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        MgramFactory.getMgramFactory().deliver(batch.getMgram(), os);
        IMgram back = MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream(os.toByteArray()));
        assertEquals(27, back.getType());
        assertEquals(77, back.getBatchHandle().getTid());
        // The batch takes the second message's priority of 9, not the first's 4.
        assertEquals(9, back.getPriority(), "a batch goes at its highest priority");
        // read back, the time to expire counts from now
        assertEquals(61000, back.getTTE(), 500, "a batch lives as long as its longest-lived message");
        Iterator it = back.getBatchHandle().getBatchIterator();
        IMgram m1 = (IMgram) it.next(), m2 = (IMgram) it.next();
        assertFalse(it.hasNext());
        assertEquals("a.b", m1.getSubject().getSubjectString());
        assertArrayEquals(new byte[] {1}, m1.getRawBody());
        // Inside the batch, each message keeps its own priority.
        assertEquals(4, m1.getPriority());
        assertArrayEquals(new byte[] {2, 3}, m2.getRawBody());
    }
}
