package progress.message.broker;

import java.util.Enumeration;
import java.util.HashMap;

import progress.message.util.LongHashTable;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * The one subscription a remote routing node has on a topic for all of its subscribers there
 * (global subscriptions): the member subscriptions are its contributors, by client id, and its
 * selectors are the union of theirs. A selector stays as long as some contributor has it.
 */
public class MergedBrokerSubscription extends BrokerSubscription
{
    /** client id -> contributing BrokerSubscription */
    private final LongHashTable m_contributors = new LongHashTable();

    /** selector string -> number of contributors that have it */
    private final HashMap m_selectorCounts = new HashMap();

    public MergedBrokerSubscription(IClientContext remoteNodeCC, ISubject subject, Label label)
    {
        super(remoteNodeCC, subject, label);
    }

    public LongHashTable getContributors()
    {
        return m_contributors;
    }

    /**
     * Adds a member subscription and its selectors.
     *
     * @return true when it is the first member
     */
    public boolean addSubscription(BrokerSubscription bs)
    {
        boolean first;
        synchronized (m_contributors)
        {
            // Whether this is the first member is decided under the same lock as the put, so of
            // two concurrent adders only one sees the table empty.
            first = m_contributors.isEmpty();
            m_contributors.put(bs.getClientId(), bs);
        }
        bs.setParent(this);
        // Holding the member's lock keeps its selectors from changing while they are counted in;
        // removeSubscription takes the counts back from the same set.
        synchronized (bs)
        {
            for (Enumeration e = bs.m_selectors.elements(); e.hasMoreElements(); )
                addSelector((SelectorInfo)e.nextElement());
        }
        // Runs after the merged selectors changed, outside both locks.
        setSelectorsFlags();
        return first;
    }

    /**
     * Removes a member subscription and takes back its selectors.
     *
     * @return true when no member is left
     */
    public boolean removeSubscription(BrokerSubscription bs)
    {
        boolean last;
        synchronized (m_contributors)
        {
            // A subscription that is not a member takes nothing back; decrementing its selectors
            // would drop selectors other members still hold.
            if (m_contributors.remove(bs.getClientId()) == null)
                return m_contributors.isEmpty();
            last = m_contributors.isEmpty();
        }
        synchronized (bs)
        {
            for (Enumeration e = bs.m_selectors.elements(); e.hasMoreElements(); )
                removeSelector(((SelectorInfo)e.nextElement()).m_messageSelectorString);
        }
        bs.setParent(null);
        setSelectorsFlags();
        return last;
    }

    /** A member has this selector (one more member, if the selector is already merged). */
    synchronized void addSelector(SelectorInfo selector)
    {
        // A null selector is counted under the empty key, so null and empty-string selectors of
        // different members share one count.
        String key = selector.m_messageSelectorString == null ? "" : selector.m_messageSelectorString;
        Integer count = (Integer)m_selectorCounts.get(key);
        m_selectorCounts.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        // Only the first member's SelectorInfo is stored; later members with the same string only
        // raise the count.
        if (count == null)
            m_selectors.put(key, selector);
    }

    /** A member no longer has this selector; it goes when no member has it. */
    synchronized void removeSelector(String selectorString)
    {
        String key = selectorString == null ? "" : selectorString;
        Integer count = (Integer)m_selectorCounts.get(key);
        if (count == null)
            return;
        // A count of 1 means this member is the last holder, so the selector leaves both maps.
        if (count.intValue() <= 1)
        {
            m_selectorCounts.remove(key);
            m_selectors.remove(key);
        }
        else
            m_selectorCounts.put(key, Integer.valueOf(count.intValue() - 1));
    }
}
