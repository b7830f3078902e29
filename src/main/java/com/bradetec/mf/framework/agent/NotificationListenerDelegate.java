package com.bradetec.mf.framework.agent;

import com.bradetec.mf.jmx.client.ExpressionBasedNotificationFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Per-object JMX listener that forwards local notifications to one remote listener. It tracks
 * handback/filter pairs and an expiry time, and it is persisted through the custom
 * writeObject/readObject below.
 */
final class NotificationListenerDelegate implements NotificationListener, Serializable
{
    private static final long serialVersionUID = 8484344976480223320L;
    private static final short m_serialVersion = 0;

    private ObjectName m_objectName;
    private com.bradetec.mf.jmx.client.NotificationListenerDelegate m_remoteListener;
    private long m_expirationTime;
    /**
     * Keyed by handback, which may be a compound handback string, with the filter as the value
     * (null means no filtering). Every access is synchronized on this map, and writeObject also
     * locks it.
     */
    private HashMap m_handbacks = new HashMap();

	/**
	 * Static and shared by all delegates. It must be set through setContainerImpl before any
	 * notification is handled or expired.
	 */
	private static ContainerImpl m_container;  // Reference to the container

    /**
     * Transient, so a freshly read instance is set back to false by readObject. It becomes true
     * whenever the handbacks or the timeout change, and writeObject clears it.
     */
    private transient boolean m_isDirty = true;
    /**
     * Zero means still open. Once set, handleNotification drops every notification stamped at or
     * after this time.
     */
    private long m_closeTimestamp;

    NotificationListenerDelegate(ObjectName objectName, com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener)
    {
        m_objectName = objectName;
        m_remoteListener = remoteListener;
    }

    void close()
    {
        // Inserted a slight delay to ensure that subsequent notifications
        // arrive with a timestamp SOME TIME after the most recent one
        try { Thread.sleep(1); } catch (Exception exc) {}

        // Sleeping first means that any notification stamped at or before the previous millisecond
        // is still delivered. Only notifications stamped from this point on are dropped.
        m_closeTimestamp = System.currentTimeMillis();
    }

	static void setContainerImpl(ContainerImpl container)
	{
		m_container = container;
	}

    String getDestination()
    {
        return m_remoteListener.m_destination;
    }

    com.bradetec.mf.jmx.client.NotificationListenerDelegate getRemoteListener()
    {
        return m_remoteListener;
    }

    ObjectName getObjectName()
    {
        return m_objectName;
    }

    String getRemoteListenerKey()
    {
        // Example: destination "d", hash 7 and canonical name "a:type=x" give "d:7:a:type=x".
        return m_remoteListener.m_destination + ':' + m_remoteListener.m_listenerHash + ':' + m_objectName.getCanonicalName();
    }

    boolean hasExpired()
    {
        return System.currentTimeMillis() > m_expirationTime;
    }

    boolean isDirty()
    {
        return m_isDirty;
    }

    /**
     * Stores the pair only when it is new or its filter differs, so repeated identical
     * registrations do not mark the object dirty. Filters of other classes that match by class are
     * compared with the filter's own equals.
     */
    void setHandbackFilterPair(Object handback, NotificationFilter newFilter)
    {
        boolean dirty = false;
        synchronized (m_handbacks)
        {
            // Consider this object dirty if the handback filter pair is not already present
            // or it changes
            // Check for the existence of the handback ID
            if (!m_handbacks.containsKey(handback)) {

                // handback doesn't exist -- this handback/filter pair is dirty
                dirty = true;

            } else {

                // handback exists -- see if the filter has changed
                NotificationFilter oldFilter = (NotificationFilter)m_handbacks.get(handback);

                // check for both null
                if (newFilter != null || oldFilter != null) {

                    // At least one filter is non-null here, so only a null on one side counts as a
                    // change.
                    if (newFilter == null && oldFilter != null) {

                        // new filter is null -- this handback/filter pair is dirty
                        dirty = true;

                    } else if (newFilter != null && oldFilter == null) {

                        // old filter is null -- this handback/filter pair is dirty
                        dirty = true;

                    } else if (!newFilter.getClass().equals(oldFilter.getClass())) {

                        // both old and new filters are non-null (checked above);
                        // if the filter's are of different types -- this handback/filter pair is dirty
                        dirty = true;
                        
                    } else if (newFilter instanceof NotificationFilterSupport) {
                    
                        // we know both the new and the old filters are of the same class (checked above)
                        Vector oldEnabledTypes = ((NotificationFilterSupport)oldFilter).getEnabledTypes();
                        Vector newEnabledTypes = ((NotificationFilterSupport)newFilter).getEnabledTypes();

                        // NotificationFilterSupport is compared as an unordered set of enabled
                        // types: equal size, and every old type present in the new filter.
                        if (oldEnabledTypes.size() != newEnabledTypes.size()) {

                            // the sets have different children -- this handback/filter pair is dirty
                            dirty = true;

                        } else {

                            // the sets have the same number of children -- compare them...
                            for (Iterator iterator = oldEnabledTypes.iterator(); iterator.hasNext();) {
                            
                                if (!newEnabledTypes.contains(iterator.next())) {

                                    // if a new filter doesn't contain an "old" filter's type, then the 
                                    // sets are different -- this handback/filter pair is dirty
                                    dirty = true;

                                    break;
                                }
                            }
                        }

                    } else if (newFilter instanceof ExpressionBasedNotificationFilter) {

                        // we know both the new and the old filters are of the same class (checked above)
                        ExpressionBasedNotificationFilter newExpressionFilter = (ExpressionBasedNotificationFilter)newFilter;
        
                        // Expression filters are compared with the filter's own equals.
                        if (!newExpressionFilter.equals(oldFilter)) {
        
                            // the "expressions" of the filters are different -- this handback/filter pair is dirty
                            dirty = true;
                        }
                    } else if (!newFilter.equals(oldFilter)) {

                        // same class but not equal -- this handback/filter pair is dirty
                        dirty = true;
                    }
                }
            }

            if (dirty) {
                // update the handback filter pair, and set the dirty flag
                m_handbacks.put(handback, newFilter);
                // The dirty flag is set only while the map lock is held, so a concurrent
                // writeObject cannot clear it in between.
                m_isDirty = true;
            }
        }
    }

    void removeHandbackFilterPair(Object handback, NotificationFilter filter)
    {
        synchronized (m_handbacks)
        {
            // Check for the existence of the handback ID
            if (m_handbacks.remove(handback) != null) {
                // Only an actual removal marks the object dirty. The filter argument is not
                // consulted.
                m_isDirty = true;
            }
        }
    }

    void removeAllHandbackFilterPairs()
    {
        synchronized (m_handbacks)
        {
            // This does not set the dirty flag.
            m_handbacks.clear();
        }
    }

    /**
     * This is shared access -- be sure to synchronize on this objects
     * NOTE: The map will marked dirty if any calls to setHandbackFilterPair have
     *       modified this map.  isDirty will be set back to false when this 
     *       NotificationListenerDelegate is serialized
     */
    HashMap getHandbackFilterPairs()
    {
        return m_handbacks;  // shared access
    }

    void setNotificationSubscriptionTimeout(long timeout)
    {
        if (m_remoteListener != null && m_remoteListener.getNotificationSubscriptionTimeout() != timeout) 
        {
            m_remoteListener.setNotificationSubscriptionTimeout(timeout);
            m_isDirty = true;
        }
        
        // The expiry is always recomputed from now, even when the timeout is unchanged. Each call
        // therefore renews the subscription. For example, a timeout of 60000 renews it to now plus
        // 60 s.
        m_expirationTime = System.currentTimeMillis() + m_remoteListener.getNotificationSubscriptionTimeout();
    }

    public void handleNotification(Notification notification, Object handbackParam)
    {
        // Drop notifications issued at or after close
        if(m_closeTimestamp != 0 && notification.getTimeStamp() >= m_closeTimestamp)
        {
            // A close timestamp of zero is the open state, so nothing is filtered before close.
            return;
        }

        try 
        {
            // When the subscription has expired, nothing is sent and the container is asked to
            // expire this delegate instead.
            if (System.currentTimeMillis() <= m_expirationTime) {

                synchronized (m_handbacks)
                {
                    // keep track of which handbacks we have already used 
                    ArrayList notifiedHandbacks = new ArrayList();
                    // Several compound keys can map to the same real handback ID. The list ensures
                    // the notification goes out at most once per ID, using the first entry whose
                    // filter accepts it.
                    for (Iterator iterator = m_handbacks.entrySet().iterator(); iterator.hasNext();)
                    {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        // be optimistic and assume that the handback will be processed
                        boolean sendNotification = true;
                        Object compoundHandback = entry.getKey();
                        // Make sure that we only send the notification once for each handback
                        Object handback = extractHandbackID(compoundHandback);
                        // A handback that is already in the list is skipped, even if its own
                        // filter would reject the notification.
                        if(!notifiedHandbacks.contains(handback))
                        {
                            NotificationFilter filter = (NotificationFilter)entry.getValue();

                            if(filter != null)
                            {
                                if (sendNotification && !filter.isNotificationEnabled(notification) )
                                {
                                    sendNotification = false;
                                }
                            }                        
                        
                            if (sendNotification)
                            {
                                // Add this handback to the list of notified handbacks before we send the notification
                                notifiedHandbacks.add(handback);
                                // Delivery happens while the map lock is held, so handback changes
                                // wait until sending finishes.
                                m_container.sendDirectedNotification("jmx", m_remoteListener.m_destination, m_remoteListener.m_listenerHash, notification, handback);
                            }
                        }
                    }
                }
            } else {
                m_container.expireSubscription( this);
            }
        }

        catch(Throwable exc)
        {
            // Every failure, including the container sending failure, is logged and swallowed so
            // the caller's notification loop continues.
            m_container.logMessage( "AGENT", exc, 2);
        }
    }

    // Pull out the real handback ID from a the handback that was passed
    // in originally.  We need to use compound handbacks to ensure that
    // the "all" notification isn't overridden by the addition of any
    // individual notifications
    private Object extractHandbackID( Object compoundHandbackID)
    {
        // Do a quick check for a String that starts with <backspace><backspace>
        String bell = "\010";
        // Anything that is not a String starting with two "\010" characters, including null, is
        // returned unchanged.
        if( compoundHandbackID == null
            || ! (compoundHandbackID instanceof String)
            || ! ((String)compoundHandbackID).startsWith( bell+bell))
        {
            // This isn't a compound handback, just return whatever was passed in
            return compoundHandbackID;
        }

        // Extract the handback
        String tokenSpec = ((String)compoundHandbackID).substring(2);
        // Example: "\010\010all\010h1" gives tokenSpec "all\010h1" and the tokens "all" and "h1",
        // so "h1" is returned. Any token count other than 2 returns the whole input.
        StringTokenizer st = new StringTokenizer( tokenSpec, bell);
        if( st.countTokens() != 2) {
            return compoundHandbackID;
        } 
        st.nextToken();
        String handbackID = st.nextToken();
        return ( handbackID.length() == 0) ? compoundHandbackID : handbackID; 
    }

    byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( this);
        oos.close();
        byte [] bytes = baos.toByteArray();

        return bytes;
    }

    static NotificationListenerDelegate fromByteArray( byte [] bytes) 
        throws IOException, ClassNotFoundException
    {
        NotificationListenerDelegate notificationListenerDelegate
            = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        synchronized (bais) 
        {
            ObjectInputStream ois = new ObjectInputStream( bais );
            notificationListenerDelegate
                = (NotificationListenerDelegate) ois.readObject();
        }
        return notificationListenerDelegate;
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException 
    {
        // Synchronize while writing to prevent 1) changing the data while persisting it,
        //                                      2) setting the dirty flag incorrectly if other threads change data while we are syncing
        synchronized (m_handbacks)
        {
            // The stream holds a count followed by name/value pairs, which readObject consumes
            // into a map. The count must match the number of pairs written below.
            out.writeInt( 4);
            out.writeUTF( "serialVersion");
            out.writeObject( new Short( m_serialVersion));
            out.writeUTF( "objectName");
            out.writeObject( m_objectName);
            out.writeUTF( "remoteListener");
            out.writeObject( m_remoteListener);
            out.writeUTF("handbacks");
            out.writeObject( m_handbacks);
        }

        // This is set after the lock is released, so a change made in that gap is reported as
        // clean.
        m_isDirty = false;
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException 
    {
        // Reads the count and then the pairs in any order. Only the names below are used, and
        // extra names are ignored.
        int count = in.readInt();
        Map map = new HashMap( count);
        for( int i=0; i < count; i++)
        {
            String name = in.readUTF();
            Object value = in.readObject();
            map.put( name, value);
        }

        // Get serial version
        short readSerialVersion 
            = ((Short)map.remove( "serialVersion")).shortValue();

        // Each field is restored separately, and a failed cast leaves that field at its previous
        // value. Only the default case exists, so every serialVersion is accepted.
        switch( readSerialVersion)
        {
            default:
                // OK, it's restored.
                try {
                    m_objectName = (ObjectName)map.get( "objectName");
                } catch (Exception exc) {
                    // There *should* be an object name
                }

                try {
                    m_remoteListener 
                        = (com.bradetec.mf.jmx.client.NotificationListenerDelegate)map.get( "remoteListener");
                    // calling set so that the internal notification expiration is updated
                    setNotificationSubscriptionTimeout( m_remoteListener.getNotificationSubscriptionTimeout());

                } catch (Exception exc) {
                    // There *should* be a NotificationListenerDelegate
                }
                
                try {
                    m_handbacks = (HashMap)map.get( "handbacks");
                } catch (Exception exc) {
                    // There *should* be a handbacks object
                }
                
                // when read in from persistent storage we're all clean!
                m_isDirty = false;
                break;
        }
    }

}
