package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;

/**
 * The subscriptions of one client context, by subject. Besides the subscriptions of the
 * application, a client can hold subscriptions to system subjects; the user subscription is the
 * application's own.
 */
public class SubscriptionsTable
{
    private final Hashtable m_table = new Hashtable();

    public synchronized BrokerSubscription get(ISubject subject)
    {
        return (BrokerSubscription)m_table.get(subject);
    }

    public synchronized BrokerSubscription put(ISubject subject, BrokerSubscription bs)
    {
        return (BrokerSubscription)m_table.put(subject, bs);
    }

    public synchronized BrokerSubscription remove(ISubject subject)
    {
        return (BrokerSubscription)m_table.remove(subject);
    }

    public synchronized boolean isEmpty()
    {
        return m_table.isEmpty();
    }

    /** The subjects subscribed to. */
    public synchronized Enumeration keys()
    {
        return m_table.keys();
    }

    /** The subscriptions (BrokerSubscription). */
    public synchronized Enumeration elements()
    {
        return m_table.elements();
    }

    /** The subscription of the application (to a subject that is not a system subject), or null. */
    public synchronized BrokerSubscription getUserSubscription()
    {
        for (Enumeration e = m_table.elements(); e.hasMoreElements(); )
        {
            BrokerSubscription bs = (BrokerSubscription)e.nextElement();
            if (!SessionConfig.isSystemSubject(bs.getTopic()))
                return bs;
        }
        return null;
    }
}
