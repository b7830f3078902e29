package progress.message.broker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedMap;

import progress.message.db.EDatabaseException;

/**
 * The queue messages of the broker's own database, for a recovery from the log without a
 * replication peer: their ids are read from the database at once, so every status is known
 * (STATUS_CONTAINS or STATUS_DOESNT_CONTAIN) and nobody needs to be informed later.
 */
public class LogRecoveryDBQMsgs implements IDBQMsgs
{
    private SortedMap m_dbQMsgs;
    private final HashSet m_deleteStatus = new HashSet();

    public LogRecoveryDBQMsgs(BrokerDatabase db) throws EDatabaseException
    {
        m_dbQMsgs = Collections.synchronizedSortedMap(db.getIPtpDBQ().getAllQMessageIds());
    }

    public short status(long trackingNum, boolean inform)
    {
        // Read the field once, because resetDbQMsgs may null it in between; after a reset every
        // status is STATUS_DOESNT_CONTAIN.
        SortedMap m = m_dbQMsgs;
        return (m != null && m.containsKey(Long.valueOf(trackingNum))) ? STATUS_CONTAINS : STATUS_DOESNT_CONTAIN;
    }

    /** Toggles the delete mark of the tracking number; true when it was marked (the mark is cleared). */
    public synchronized boolean deleteStatus(long trackingNum)
    {
        Long key = Long.valueOf(trackingNum);
        // Calls alternate: the first call on a number marks it and returns false, the second
        // clears it and returns true.
        if (m_deleteStatus.remove(key))
            return true;
        m_deleteStatus.add(key);
        return false;
    }

    public void cancelInfo(long tracking)
    {
        // every status is final: nobody waits to be informed
    }

    public Iterator getAllIds()
    {
        // Only before resetDbQMsgs: unlike the other methods, this one does not check for null.
        return m_dbQMsgs.keySet().iterator();
    }

    public void remove(long trackingNum)
    {
        SortedMap m = m_dbQMsgs;
        if (m != null)
            m.remove(Long.valueOf(trackingNum));
    }

    /** Frees the ids once recovery has confirmed every message's status. */
    public void resetDbQMsgs()
    {
        m_dbQMsgs = null;
    }

    public int size()
    {
        SortedMap m = m_dbQMsgs;
        return m == null ? 0 : m.size();
    }
}
