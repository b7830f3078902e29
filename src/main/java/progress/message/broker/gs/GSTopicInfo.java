package progress.message.broker.gs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.Counter;

/**
 * Reference counts for one topic: the number of subscribers, and per selector how many subscribers
 * use it. Remote subscribers need updating only when the set of distinct selectors changes, not
 * when counts alone change.
 */
public class GSTopicInfo
    {
    /**
     * the topic of the sub-tree
     */
    private String m_topic;

    /**
     * info for each content filter and the number of subscribers with it
     */
    private java.util.Hashtable m_selectorInfoList = new java.util.Hashtable();

    /**
     * number of subscribers for the subscription subtree
     */
    private int m_subscriberCount = 0;

    /**
     * remote subscriber returned failure on subscription propagation call
     */
    private int m_failureCode = -1;

    // ---------------------------------------------------------------
    // constructors
    // ______________________________________________________________

    GSTopicInfo(String topic)
        {
        m_topic = topic;
        }


    // ---------------------------------------------------------------
    // operations
    // ______________________________________________________________

    /**
     * Add a subscriber to the subscription hierarchy.
     *
     * @return true  if configuration update to remote subscribers is needed
     *         false otherwise
     */
    boolean addOrUpdateSubscriber(boolean newSubscription, Vector addedSelectors, Vector removedSelectors)
        {
        // Returns true if any selector became newly present or disappeared. Selectors are applied
        // before the count. The count rises only for a new subscription, so an update to an
        // existing subscriber changes selectors only.
        boolean updateNeeded = false;

        if (addedSelectors != null)
            {
            for (int ii = 0; ii < addedSelectors.size(); ii++)
                {
                if (addSelector((String)addedSelectors.get(ii)))
                    {
                    updateNeeded = true;
                    }
                }
            }

        // deal with selector deletions
        if (removedSelectors != null)
            {
            for (int ii = 0; ii < removedSelectors.size(); ii++)
                {
                if (removeSelector((String)removedSelectors.get(ii)))
                    updateNeeded = true;
                }
            }

        if (newSubscription)
            {
            // update the count
            m_subscriberCount++;
            }

        return updateNeeded;
        }

    /**
     * @return  true  if addition of this selector results in need to update remote
     *                subscriber
     *          false otherwise
     */
    private boolean addSelector(String selector)
        {
        boolean updateNeeded = false;

        Counter selectorCount = (Counter)m_selectorInfoList.get(selector);

        // The first user of a selector adds it to the distinct set, so an update is needed.
        if (selectorCount == null )
            {
            selectorCount = new Counter(0);

            updateNeeded = true;
            }

        selectorCount.increment();

        m_selectorInfoList.put(selector, selectorCount);

        return updateNeeded;
        }

    /**
     * Account for the deletion of a subscriber entry.
     *
     * @return true  if configuration update to remote subscribers is needed
     *         false otherwise
     */
    boolean deleteSubscriber(String[] selectors)
        {
        // The subscriber count is decremented even when selectors is null.
        boolean updateNeeded = false;

        // 1. update the filter info
        if (selectors != null)
            {
            for (int ii = 0; ii < selectors.length; ii++)
                {
                if (removeSelector(selectors[ii]))
                    updateNeeded = true;
                }
            }

        // 2. decrement the number of subscribers
        m_subscriberCount--;

        return updateNeeded;
        }

    /**
     * @return  true  if removing this selector results in need to update remote
     *                subscriber
     *          false otherwise
     */
    private boolean removeSelector(String selector)
        {
        Counter selectorCount = (Counter)m_selectorInfoList.get(selector);

        if (selectorCount != null)
            {
            selectorCount.decrement();
            // When the last user of a selector goes, the entry is dropped and the distinct set
            // changes.
            if (selectorCount.getIntValue() == 0)
                {
                m_selectorInfoList.remove(selector);
                selectorCount = null;

                return true;
                }
            }
        else
            {
            // Removing a selector that is not present is still reported as needing an update.
            return true;
            }

        return false;
        }

    // ---------------------------------------------------------------
    // extract state
    // ______________________________________________________________
    Hashtable getSelectorInfoList()
        {
        // Returns the live table, not a copy, so changes made by callers alter the counts.
        return m_selectorInfoList;
        }

    int getNumSelectors()
        {
        return m_selectorInfoList.size();
        }

    String[] getSelectors()
        {
        String[] selectors = null;
        
        // Holds the table lock so size and keys agree while copying. Returns null, not an empty
        // array, when there are no selectors.
        synchronized (m_selectorInfoList)
            {
            if (m_selectorInfoList.size() > 0)
                {
                selectors = new String[m_selectorInfoList.size()];
                int ii = 0;
                for (java.util.Enumeration entries = m_selectorInfoList.keys(); entries.hasMoreElements();)
                    {
                    selectors[ii] = (String)entries.nextElement();
                    ii++;
                    }
                }
            }

        return selectors;
        }

    String getTopic()
        {
        return m_topic;
        }

    int getSubscriberCount()
        {
        return m_subscriberCount;
        }

    int getFailureCode()
        {
        return m_failureCode;
        }

    boolean subscribeHasFailed()
        {
        // -1 means no failure is recorded. Any other value, including 0, counts as failed.
        return (m_failureCode != -1);
        }

    void setFailureCode(int failureCode)
        {
        m_failureCode = failureCode;
        }

    void unsetFailureCode()
        {
        m_failureCode = -1;
        }

    void dump()
        {
        // topic info
        System.out.println("        [GSTopicInfo Dump] for [topic] " + m_topic);
        System.out.println("            [user count] " + m_subscriberCount);

        java.util.Enumeration enums = m_selectorInfoList.elements();
        
        while (enums.hasMoreElements())
            {
            ((Counter)enums.nextElement()).toString();
            }
        }
    } // GSTopicInfo
