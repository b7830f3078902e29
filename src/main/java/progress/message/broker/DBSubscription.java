package progress.message.broker;

import java.util.HashSet;

import progress.message.broker.gs.GSVirtualClock;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * A subscription as the broker database keeps it, read back at startup to subscribe the client
 * again: the client, subject, delivery label, expiration, selectors, the global subscription clock
 * and the in-doubt proxies of a durable subscriber.
 */
public class DBSubscription
{
    /**
     * Client id this subscription was stored for.
     */
    private final long m_client;
    private final ISubject m_subject;
    private final Label m_label;
    private final long m_tte;
    private final String[] m_selectorStrs;
    private final boolean m_selectorAtBroker;
    private final boolean m_unfiltered;
    private final GSVirtualClock m_virtualClock;
    private final long m_creationTime;
    private final long m_previousBrokerCID;
    private final long m_restoreToBrokerCID;
    private final boolean m_durableStrictMessageOrder;
    /**
     * Holds the in-doubt proxies exactly as passed to the constructor; no copy is made.
     */
    private final HashSet m_inDoubtProxies;

    /**
     * Every argument is stored as given, with no check and no copy. A caller that later changes
     * the selector array or the in-doubt set also changes what this object returns.
     */
    public DBSubscription(long client, ISubject subject, Label label, long tte, String[] selectorStrs,
                          boolean selectorAtBroker, boolean unfiltered, GSVirtualClock virtualClock,
                          long creationTime, long previousBrokerCID, long restoreToBrokerCID,
                          boolean durableStrictMessageOrder, HashSet inDoubtProxies)
    {
        m_client = client;
        m_subject = subject;
        m_label = label;
        m_tte = tte;
        m_selectorStrs = selectorStrs;
        m_selectorAtBroker = selectorAtBroker;
        m_unfiltered = unfiltered;
        m_virtualClock = virtualClock;
        m_creationTime = creationTime;
        m_previousBrokerCID = previousBrokerCID;
        m_restoreToBrokerCID = restoreToBrokerCID;
        m_durableStrictMessageOrder = durableStrictMessageOrder;
        m_inDoubtProxies = inDoubtProxies;
    }

    /** the client id */
    public long getClient() { return m_client; }

    public ISubject getSubject() { return m_subject; }

    public Label getLabel() { return m_label; }

    public long getTTE() { return m_tte; }

    /**
     * Returns the stored array itself, so a caller's writes to it are seen by every later reader.
     */
    public String[] getSelectorStrs() { return m_selectorStrs; }

    public boolean getSelectorAtBroker() { return m_selectorAtBroker; }

    public boolean getUnfiltered() { return m_unfiltered; }

    public GSVirtualClock getVirtualClock() { return m_virtualClock; }

    public long getCreationTime() { return m_creationTime; }

    public long getPreviousBrokerCID() { return m_previousBrokerCID; }

    public long getRestoreToBrokerCID() { return m_restoreToBrokerCID; }

    public boolean getDurableStrictMessageOrder() { return m_durableStrictMessageOrder; }

    /**
     * Returns the stored set itself, not a copy.
     */
    public HashSet getInDoubtProxies() { return m_inDoubtProxies; }
}
