package progress.message.broker;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.IOException;
import java.util.ArrayList;

import progress.message.zclient.FastVector;
import progress.message.zclient.SessionConfig;

/**
 * Instances of this class track the priority of subscribers and send flow control messages
 * as the minimum priority for publishers changes.
 *
 */
public abstract class PublishLimiter
{
    protected static FlowControlSender s_flowSender;

    // an array of cached lightweight wrappers for integers
    protected static final Integer[] PRIORITIES = new Integer[13];
    static {
        for (int i = 0; i <= 12 ; i++)
        {
            PRIORITIES[i] = new Integer(i);
        }

        // A single shared sender thread serves every limiter and starts when the class loads.
        s_flowSender = new FlowControlSender();
        s_flowSender.start();

    }

    private static final IClientContext[] EMPTY_CLIENTCONTEXT_ARRAY = new IClientContext[0];

    /**
     * The highest priority among tracked subscribers; 0 means publishing is not restricted.
     */
    private int          m_minPublishPriority       = 0;
    private FastVector   m_subscribers              = new FastVector();
    /**
     * Runs in parallel with m_subscribers: index i holds the priority of subscriber i, so both
     * must always be added to and removed from together.
     */
    private FastVector   m_minPriorities            = new FastVector();
    private boolean      m_reinstateMinPublishPriority = false;

    /** return the client context of the publisher (null if generated content) */
    public abstract IClientContext getPublisherCC();

    /** return true if the publisher is an admin client */
    public abstract boolean isPublisherAdminClient();

    /** send flow control message with the given priority */
    public abstract void sendFlowControl(int prio);

    public static FlowControlSender getFlowControlSender()
    {
        return s_flowSender;
    }

    /** return current minimum required priority */
    int getMinPublishPriority()
    {
        return m_minPublishPriority;
    }

    /** generate an UnblockdEvent using the given connectID */
    public void generateUnblockedEvent(String connectID) throws IOException
    {
        IClientContext pub = getPublisherCC();
        if (pub != null )
        {
            synchronized(this) {
            BrokerManagementNotificationsHelper.sendFlowControlPubResumeNotification(Config.BROKER_NAME, pub, connectID);
            }
        }
    }

    /** generate an UnblockdEvent using appropriate connection Id */
    void generateUnblockedEvent() throws IOException
    {
        IClientContext pub = getPublisherCC();
        if (pub != null )
        {
            generateUnblockedEvent(SessionConfig.getConnectIDFromSessionAppID(pub.getAppid()));
        }
    }

    /** generate an BlockedEvent using the given connectID */
    public void generateBlockedEvent(int publisherMinPriority, String connectID) throws IOException
    {
        IClientContext pub = getPublisherCC();
        if (pub == null) return;  // shouldn't happen, but it's cleaner to report nothing if there's no publisher to report about
        synchronized(this) {
            // collect list of blocking subscribers

            ArrayList blockingDurableSubs = new ArrayList();
            ArrayList blockingNondurableSubs = new ArrayList();

            for (int i = 0; i < m_subscribers.m_count; i++)
            {
                // Add only those destinations that have a min priority == publisherMinPriority.
                // Those destinations who have a priority below the publisherMinPriority are already
                // going to receive only messages they are interested in.  The publisherMinPriority
                // is multiplexed on the behalf of these subscribers.
                if (m_minPriorities.m_data[i] == PRIORITIES[publisherMinPriority]) {
                    IClientContext sub = (IClientContext) m_subscribers.m_data[i];
                    if (sub.isDurable()) {
                        blockingDurableSubs.add(sub);
                    }else {
                        blockingNondurableSubs.add(sub);
                    }
                }
            }
            BrokerManagementNotificationsHelper.sendFlowControlPubPauseNotification(Config.BROKER_NAME, pub, connectID, (IClientContext[])blockingDurableSubs.toArray(EMPTY_CLIENTCONTEXT_ARRAY), (IClientContext[])blockingNondurableSubs.toArray(EMPTY_CLIENTCONTEXT_ARRAY));
        }
    }

    /** generate an BlockedEvent using appropriate connection Id */
    void generateBlockedEvent(int publisherMinPriority) throws IOException
    {
        IClientContext pub = getPublisherCC();
        if (pub != null )
        {
            generateBlockedEvent(publisherMinPriority, SessionConfig.getConnectIDFromSessionAppID(pub.getAppid()));
        }
    }

    /** add a subscriber to the list of tracked subscribers */
    synchronized void addSubscriber(IClientContext subscriber, int prio)
    {
        m_subscribers.addElement(subscriber);
        m_minPriorities.addElement(PRIORITIES[prio]);
        // generate flow control if the new subscriber has a higher priority
        if (prio > m_minPublishPriority)
        {
            // Only a rise is sent here; a fall is found only when a subscriber changes or leaves,
            // in subscriberPrioChange.
            m_minPublishPriority = prio;
            s_flowSender.sendFlowControl(this, PRIORITIES[prio]);
        }
    }

    /**
     * enables or disables the behaviour of the next reinstateMinPublishPriority call.
     */
    synchronized void setReinstateMinPublishPriority(boolean b) { m_reinstateMinPublishPriority = b; }

    /**
     * this method is used to implement the behaviour activated by setReinstateMinPublishPriority.
     */
    synchronized void reinstateMinPublishPriority(IClientContext subscriber, int prio) {
        // One-shot: it acts only after setReinstateMinPublishPriority(true), and it clears the
        // flag only when the subscriber is found.
        if ( ! m_reinstateMinPublishPriority ) return;
        int i = 0;
        for ( ; i < m_subscribers.m_count && m_subscribers.m_data[i] != subscriber ; ++i) ;
        if (i != m_subscribers.m_count)
        {
            m_minPriorities.m_data[i] = PRIORITIES[prio];
            if ( prio > m_minPublishPriority )
            {
                m_minPublishPriority = prio;
            }
            // Sent even when the minimum did not change, so the current value is sent again.
            s_flowSender.sendFlowControl(this, PRIORITIES[m_minPublishPriority]);  // gotta tell some truth!
            m_reinstateMinPublishPriority = false;
        }
    }

    /** called when a subscriber is removed or changes priority */
    protected synchronized void subscriberPrioChange(IClientContext subscriber, int prio)
    {
        boolean recalcMin;
        int i = 0;
        for ( ; i < m_subscribers.m_count && m_subscribers.m_data[i] != subscriber ; ++i) ;
        if (i == m_subscribers.m_count)
        {
            // not found!
            return;
        }
        // Only a subscriber that held the current maximum, or that rises above it, can move it,
        // so a full rescan is needed only then.
        recalcMin = (((Integer)m_minPriorities.m_data[i]).intValue() == m_minPublishPriority)
                    || prio > m_minPublishPriority;
        // if the priority is set to zero, consider this subscriber to be deleted
        if (prio == 0)
        {
            m_subscribers.removeElementAt(i);
            m_minPriorities.removeElementAt(i);
        }
        else
        {
            m_minPriorities.m_data[i] = PRIORITIES[prio];
        }
        // decide if we need to recalculate the minimum priority
        if (recalcMin)  // recalc min priority and force an update
        {
            // the priority might go up or down
            int newmin = 0;
            for (int j = 0; j < m_minPriorities.m_count; ++j)
            {
                newmin = Math.max(newmin,((Integer)m_minPriorities.m_data[j]).intValue());
            }
            if (newmin != m_minPublishPriority)
            {
                m_minPublishPriority = newmin;
                s_flowSender.sendFlowControl(this, PRIORITIES[newmin]);
                // need to notify group sub admin agent if min priority changed
                if (subscriber.isGroupSubscriptionMember()) {
                    GroupSubscriptionClientContext groupcc = subscriber.getGroupSubscriptionCC();
                    if (groupcc != null) {
                        groupcc.notifyGroupRestoreThreads();
                    }
                }
            }
        }
    }

    /** Return a list of IClientContexts that are blocking further publication */
    public synchronized ArrayList getBlockingSubscribers()
    {
        ArrayList result = new ArrayList();
        // At priority 0 there are no blockers, even when subscribers with priority 0 exist.
        if (m_minPublishPriority > 0)   // no blockers if all priorities allowed
        {
            for (int i = 0; i < m_subscribers.m_count; i++)
            {
                if (m_minPriorities.m_data[i] == PRIORITIES[m_minPublishPriority])
                {
                    result.add(m_subscribers.m_data[i]);
                }
            }
        }
        return result;
    }

    public synchronized void addBlockingSubscribers(int publisherMinPriority,
                                                    ArrayList durCCs,
                                                    ArrayList nondurCCs)
    {
        for (int i = 0; i < m_subscribers.m_count; i++)
        {
            if (m_minPriorities.m_data[i] == PRIORITIES[publisherMinPriority])
            {
                IClientContext sub = (IClientContext)m_subscribers.m_data[i];
                if (sub.isDurable()) {
                    durCCs.add(sub);
                }else {
                    nondurCCs.add(sub);
                }
            }
        }
    }
}
