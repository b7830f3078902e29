package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;

/**
 * The subscriptions of one client context, by subject (a table of subject to BrokerSubscription). Besides the subscriptions of the
 * application, a client can hold subscriptions to system subjects; the user subscription is the
 * application's own.
 */
public class SubscriptionsTable extends Hashtable
{
    /**
     * Typed wrappers over the Hashtable methods; they are synchronized on the table like the
     * inherited ones.
     */
    public synchronized BrokerSubscription get(ISubject subject)
    {
        return (BrokerSubscription)super.get(subject);
    }

    public synchronized BrokerSubscription put(ISubject subject, BrokerSubscription bs)
    {
        return (BrokerSubscription)super.put(subject, bs);
    }

    public synchronized BrokerSubscription remove(ISubject subject)
    {
        return (BrokerSubscription)super.remove(subject);
    }

    /** The subscription of the application (to a subject that is not a system subject), or null. */
    public synchronized BrokerSubscription getUserSubscription()
    {
        for (Enumeration e = elements(); e.hasMoreElements(); )
        {
            BrokerSubscription bs = (BrokerSubscription)e.nextElement();
            if (!SessionConfig.isSystemSubject(bs.getTopic()))
                return bs;
        }
        return null;
    }
}
