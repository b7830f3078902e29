package progress.message.dbsc.pse;

import com.zenvenix.Database;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.util.OSTreeSet;

import java.util.Iterator;

import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSECounters;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessages;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;

/**
 * Checks the pub/sub area of the embedded store: every undelivered message of a client points to
 * a stored message that lists the client as a recipient, every recipient of a stored message has
 * the message among its undelivered ones, and the counters are not behind the stored message ids.
 * The caller's session must be joined, in its open transaction.
 */
public class DbSchemaCheckPubSub
{
    private final Database m_db;
    private final ILog m_log;
    private int m_errors;

    public DbSchemaCheckPubSub(Database db, ILog log)
    {
        m_db = db;
        m_log = log;
    }

    private void error(String s)
    {
        m_errors++;
        m_log.logln("ERROR: " + s);
    }

    /** Throws ObjectStoreException when the area is not consistent. */
    public void checkDb()
    {
        // Reset so that a second checkDb counts only its own errors.
        m_errors = 0;
        check();
        m_log.logln("pubsub Schema Check: " + (m_errors == 0 ? "consistent" : m_errors + " errors"));
        if (m_errors > 0)
            throw new ObjectStoreException("pubsub store is not consistent: " + m_errors + " errors");
    }

    private Object root(String name)
    {
        try {
            Object o = m_db.getRoot(name);
            // A root that exists but holds null returns null without an error; only a missing root
            // is counted.
            if (o == null)
                return null;
            return o;
        } catch (DatabaseRootNotFoundException e) {
            error("root " + name + " not found");
            return null;
        }
    }

    private void check()
    {
        IPSEMessages msgs = (IPSEMessages) root("Messages");
        OSTreeSet clients = (OSTreeSet) root("ClientUndelMsgs");
        IPSECounters counters = (IPSECounters) root("Counters");
        // Without messages or clients no cross-check is possible, so nothing more is counted.
        // Counters may be absent.
        if (msgs == null || clients == null)
            return;

        int undelCount = 0;
        // First pass: from each client's undelivered entries to the stored message.
        for (Iterator it = clients.iterator(); it.hasNext(); ) {
            IPSEClientUndelMsgs c = (IPSEClientUndelMsgs) it.next();
            long cid = c.getClientId();
            for (Iterator ui = c.getUndelIterator(); ui.hasNext(); ) {
                IPSEUndelMsg u = (IPSEUndelMsg) ui.next();
                undelCount++;
                long mid = u.getMessageId();
                IPSEMessage m = msgs.get(mid);
                if (m == null)
                    error("client " + cid + ": undelivered message " + mid + " is not stored");
                else if (!contains(m.getRecipsArray(), cid))
                    error("client " + cid + ": message " + mid + " does not list the client as a recipient");
            }
        }

        int msgCount = 0;
        // Starts at -1, so with no stored messages any non-negative counter passes.
        long maxId = -1;
        // Second pass: from each stored message's recipients back to their client entries. The two
        // passes together check both directions.
        for (Iterator it = msgs.getIterator(); it.hasNext(); ) {
            IPSEMessage m = (IPSEMessage) it.next();
            msgCount++;
            long mid = m.getMessageId();
            maxId = Math.max(maxId, mid);
            long[] recips = m.getRecipsArray();
            for (int i = 0; i < recips.length; i++) {
                // The set's primary index is the client id, looked up as a Long.
                IPSEClientUndelMsgs c = (IPSEClientUndelMsgs) clients.getFromPrimaryIndex(Long.valueOf(recips[i]));
                if (c == null || c.getUndelMsg(mid) == null)
                    error("message " + mid + ": recipient " + recips[i] + " has no undelivered entry");
            }
        }
        // The counter may equal the highest stored id; only a value below it is an error.
        if (counters != null && counters.getMessageId() < maxId)
            error("message id counter " + counters.getMessageId() + " is behind stored message " + maxId);

        m_log.logln("clients= " + clients.size() + " undelivered= " + undelCount + " messages= " + msgCount);
    }

    /**
     * Linear scan of the array; an empty array never contains the value.
     */
    private static boolean contains(long[] a, long v)
    {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return true;
        return false;
    }
}
