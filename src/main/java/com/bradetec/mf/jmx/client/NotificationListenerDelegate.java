package com.bradetec.mf.jmx.client;

import com.bradetec.mf.comm.INotificationListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.runtime.INotification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * The client side of a remote JMX notification listener. It is sent to the container with each
 * subscription: the container directs the notifications that pass a subscription's filter to
 * m_destination (the client connector's reply subject) for listener m_listenerHash, with the
 * subscription's handback ID. Here they are handed to the local listener with the handback the
 * subscription was made with.
 */
public final class NotificationListenerDelegate implements INotificationListener, Serializable
{
    private static final long serialVersionUID = 4150390209836124227L;

    /** Where the container sends the notifications. */
    public String m_destination;

    /** The key of this delegate among the directed notification listeners of the client connector. */
    public int m_listenerHash;

    private long m_notificationSubscriptionTimeout;

    private transient NotificationListener m_listener;
    private transient IConsumer m_consumer;
    /** handback ID to { filter, handback }, in the order subscriptions were added. */
    private transient HashMap m_subscriptions;
    private transient ArrayList m_handbackIDs;
    private transient int m_lastHandbackID;

    public NotificationListenerDelegate(ConnectorClient connector, NotificationListener listener)
    {
        m_listener = listener;
        m_subscriptions = new HashMap();
        m_handbackIDs = new ArrayList();
        m_destination = connector.getReplyTo();
        m_listenerHash = hashCode();
        m_consumer = connector.addDirectedNotificationListener(this);
    }

    /** Adds a subscription and gives the ID its notifications will carry. */
    public synchronized String addSubscription(NotificationFilter filter, Object handback)
    {
        String handbackID = Integer.toString(++m_lastHandbackID);
        m_subscriptions.put(handbackID, new Object[] { filter, handback });
        m_handbackIDs.add(handbackID);
        return handbackID;
    }

    /** Removes the first subscription made with this filter and handback; null when there is none. */
    public synchronized String removeSubscription(NotificationFilter filter, Object handback)
    {
        for (Iterator it = m_handbackIDs.iterator(); it.hasNext();)
        {
            String handbackID = (String) it.next();
            Object[] subscription = (Object[]) m_subscriptions.get(handbackID);
            if (subscription[0] == filter && equal(subscription[1], handback))
            {
                it.remove();
                m_subscriptions.remove(handbackID);
                return handbackID;
            }
        }
        return null;
    }

    /** One { filter, handback ID } pair per subscription, for renewing them. */
    public synchronized ArrayList getSubscriptionRenewalPairs()
    {
        ArrayList pairs = new ArrayList();
        for (Iterator it = m_handbackIDs.iterator(); it.hasNext();)
        {
            String handbackID = (String) it.next();
            pairs.add(new Object[] { ((Object[]) m_subscriptions.get(handbackID))[0], handbackID });
        }
        return pairs;
    }

    public long getNotificationSubscriptionTimeout()
    {
        return m_notificationSubscriptionTimeout;
    }

    public void setNotificationSubscriptionTimeout(long timeout)
    {
        m_notificationSubscriptionTimeout = timeout;
    }

    /** Hands a directed notification to the local listener; unknown handback IDs are dropped. */
    public void handleNotification(INotification notification, Object handbackID)
    {
        Object[] subscription;
        synchronized (this)
        {
            subscription = (Object[]) m_subscriptions.get(handbackID);
        }
        if (subscription != null && m_listener != null)
        {
            m_listener.handleNotification((Notification) notification, subscription[1]);
        }
    }

    /** Stops the delivery of directed notifications to this delegate. */
    public void close()
    {
        if (m_consumer != null)
        {
            m_consumer.close();
        }
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
