package progress.message.broker;

import java.util.HashMap;

/**
 * The broker's XA resource manager: the global transactions it knows, by xid. The transaction
 * manager adds each XA transaction when it is created and removes it when it completes.
 */
public final class XAResourceManager
{
    /**
     * There is one instance per broker JVM, created when the class loads.
     */
    private static final XAResourceManager s_instance = new XAResourceManager();

    /** xid -> Transaction */
    private final HashMap m_xids = new HashMap();

    private XAResourceManager()
    {
    }

    public static XAResourceManager getXAResourceManager()
    {
        return s_instance;
    }

    /** Registers an XA transaction under its xid; other transactions are ignored. */
    void addTransaction(Transaction t)
    {
        // A transaction without an xid is not XA, and nothing is stored for it.
        Object xid = t.getXid();
        if (xid == null)
            return;
        synchronized (m_xids)
        {
            m_xids.put(xid, t);
        }
    }

    void removeTransaction(Transaction t)
    {
        Object xid = t.getXid();
        if (xid == null)
            return;
        synchronized (m_xids)
        {
            // The entry is removed only if it still maps to this transaction, so a later
            // transaction with the same xid is not dropped.
            if (m_xids.get(xid) == t)
                m_xids.remove(xid);
        }
    }

    /** Whether a global transaction with this xid is known. */
    public boolean isThereXid(Object xid)
    {
        if (xid == null)
            return false;
        synchronized (m_xids)
        {
            return m_xids.containsKey(xid);
        }
    }

    /** The transaction of this xid, or null. */
    Transaction getTransaction(Object xid)
    {
        // A null xid finds nothing, since null xids are never stored.
        synchronized (m_xids)
        {
            return (Transaction) m_xids.get(xid);
        }
    }
}
