package progress.message.dbq.pse;

import java.util.Iterator;
import java.util.NoSuchElementException;

import progress.message.db.EDatabaseException;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Finds the undelivered messages of a durable client to restore from a saved position, walking
 * the client's messages in message-id order and leaving out those the position or the expiry
 * excludes (the same selection as RestoreQueries, without a query).
 *
 * A position is a message id (tracking) and a sequence number; a negative value means none. A
 * message comes after the position when its id is greater, or, with a sequence number, when its
 * id is smaller and its sequence number greater.
 */
public class MsgRestoreQueries extends DebugObject
{
    public MsgRestoreQueries()
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            debugName("MsgRestoreQueries");
    }

    /** Nothing to prepare: the selection is made while walking. */
    void initQueries() throws EDatabaseException
    {
    }

    /**
     * Example: tracking -1 accepts every message. With tracking 100 and seq 7, message 120 comes
     * after, message 90 only if its sequence number exceeds 7, and message 100 never does.
     */
    private static boolean after(IPSEUndelMsg m, long tracking, long seq)
    {
        if (tracking < 0)
            return true;
        long mid = m.getMessageId();
        if (seq < 0)
            return mid > tracking;
        // An id equal to tracking fails both tests, so the message at the position itself is never
        // restored.
        return mid > tracking || (mid < tracking && m.getSequenceNumber() > seq);
    }

    Iterator getRestoreIterator(IPSEClientUndelMsgs cmsgs, final long tracking, final long seq,
                                final boolean includeExpiration) throws EDatabaseException
    {
        // Taken once when the iterator is made; accept runs later, and every message is judged
        // against this same instant.
        final long now = System.currentTimeMillis();
        return new RestoreIterator(cmsgs.getUndelIterator()) {
            boolean accept(IPSEUndelMsg m)
            {
                return after(m, tracking, seq) && !(includeExpiration && m.isExpired(now));
            }
        };
    }

    Iterator getRestoreIteratorForSMODurable(IPSEClientUndelMsgs cmsgs, final boolean remoteMsgsOnly,
                                             final long localMsgTracking, final long localMsgSeq,
                                             final long remoteMsgTracking, final long remoteMsgSeq)
        throws EDatabaseException
    {
        // When one side has no position, the other side's position must carry a sequence number.
        // These checks run only when local messages are restored as well.
        if (!remoteMsgsOnly) {
            if (localMsgTracking < 0 && remoteMsgTracking >= 0 && remoteMsgSeq < 0)
                throw new EAssertFailure("remoteMsgTracking != null and remoteMsgSeq == null cannot occur if " +
                                         "localMsgTracking == null");
            if (remoteMsgTracking < 0 && localMsgTracking >= 0 && localMsgSeq < 0)
                throw new EAssertFailure("localMsgTracking != null and localMsgSeq == null cannot occur if " +
                                         "remoteMsgTracking == null");
        }
        final long now = System.currentTimeMillis();
        return new RestoreIterator(cmsgs.getUndelIterator()) {
            boolean accept(IPSEUndelMsg m)
            {
                // Expiry always applies here, unlike getRestoreIterator, where includeExpiration
                // decides.
                if (m.isExpired(now))
                    return false;
                if (m.getFromRemoteBroker())
                    return after(m, remoteMsgTracking, remoteMsgSeq);
                // With remoteMsgsOnly, local messages are always left out.
                return !remoteMsgsOnly && after(m, localMsgTracking, localMsgSeq);
            }
        };
    }

    /** Walks the messages that accept lets through; skipped counts the others passed over. */
    abstract static class RestoreIterator implements Iterator
    {
        private final Iterator m_it;
        private IPSEUndelMsg m_next;
        public int skipped;

        RestoreIterator(Iterator it)
        {
            m_it = it;
        }

        abstract boolean accept(IPSEUndelMsg m);

        public boolean hasNext()
        {
            // Looks ahead to the next accepted message, so repeated hasNext calls neither lose nor
            // skip one. skipped grows only as rejected messages are passed over.
            while (m_next == null && m_it.hasNext()) {
                IPSEUndelMsg m = (IPSEUndelMsg) m_it.next();
                if (accept(m))
                    m_next = m;
                else
                    skipped++;
            }
            return m_next != null;
        }

        public Object next()
        {
            if (!hasNext())
                throw new NoSuchElementException();
            IPSEUndelMsg m = m_next;
            // Cleared so that the following hasNext fetches a new message.
            m_next = null;
            return m;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
