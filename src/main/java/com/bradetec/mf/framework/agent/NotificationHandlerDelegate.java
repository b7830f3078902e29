package com.bradetec.mf.framework.agent;

import com.bradetec.mx.util.IEmptyArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * This class holds information about a handler's registration to be a delegate for
 * notifications on behalf of an agent that owns managed objects that are emitters
 * of notifications.
 */
class NotificationHandlerDelegate implements Serializable
{
    private static final long      serialVersionUID      = 8484344976480223320L;
    /**
     * Written as the "serialVersion" entry, and readObject switches on it. A changed stream layout
     * needs a new value and a matching case.
     */
    private static final short     m_serialVersion       = 0;

    /** the destination name appropriate for the specific handler to send notifications*/
    private String                 m_destination;
    /** the notification types that the handler wants the agent to deliver */
    private String[]               m_handledNotificationTypes = IEmptyArray.EMPTY_STRING_ARRAY;
    /** the timeout value when the handlers subscription expires */
    private long                   m_notificationSubscriptionTimeout;
    /** the expiration time of the subscription */
    private transient long         m_expirationTime;
    /** the dirty bit for this object */
    private transient boolean      m_isDirty             = false;

    /**
     * @param destination the destination name to use to send notifications to the handler
     */
    NotificationHandlerDelegate(String destination)
    {
        m_destination = destination;
    }

    /**
     * retrieves the destination name appropriate for the specific handler to
     * send notifications
     * @return the destination name
     */
    String getDestination()
    {
        return m_destination;
    }


    /**
     * Tests the passed NotificationType to see if this handler wants the agent
     * to deliver this type of notification.
     * @param notificationType the notification type
     * @return boolean True if the agent should send this notification type,
     * otherwise false.
     */
    synchronized boolean handlesNotificationType(String notificationType)
    {
        // Exact match first, then wildcard: the text before '*' (dropping one '.' right before it)
        // is used as a prefix. For example, "a.b.*" gives prefix "a.b", which matches "a.b.c" and
        // also "a.bc". A lone "*" gives an empty prefix and matches every type.
        for (int i = 0; i < m_handledNotificationTypes.length; i++)
        {
            if (m_handledNotificationTypes[i].equals(notificationType))
                return true;
            else
            {
                int index = m_handledNotificationTypes[i].indexOf('*');
                if (index > -1)
                {
                    // skip to before the '.', if one precedes the '*'
                    int end = (index > 0 && m_handledNotificationTypes[i].charAt(index - 1) == '.')
                            ? index - 1 : index;
                    String prefix = m_handledNotificationTypes[i].substring(0,
                            end);
                    if (notificationType.startsWith(prefix))
                        return true;
                }
            }
        }
        return false;
    }


    /* ************************** Package Accessors ******************************* */

    /**
     * Gets the notification subscription timeout
     * 
     * @return notificationSubscriptionTimeout
     */
    long getNotificationSubscriptionTimeout()
    {
        return m_notificationSubscriptionTimeout;
    }

    /**
     * Sets the notification subscription timeout
     * 
     * @param timeout The notification subscription timeout to set
     */
    void setNotificationSubscriptionTimeout(long timeout)
    {
        // Only a changed value marks the object dirty. The expiration is restarted on every call,
        // so setting the same timeout again renews the subscription.
        if (timeout != m_notificationSubscriptionTimeout)
        {
            m_notificationSubscriptionTimeout = timeout;
            m_isDirty = true;
        }
        // reset the timestamp on set
        m_expirationTime = System.currentTimeMillis() + m_notificationSubscriptionTimeout;
    }

    /**
     * Tells whether the subscription has expired.
     *
     * @return boolean True if the expiration time has passed, otherwise false.
     */
    boolean hasExpired()
    {
        return (System.currentTimeMillis() > m_expirationTime);
    }

    boolean isDirty()
    {
        return m_isDirty;
    }

    /**
     * @param handledNotificationTypes the handledNotificationTypes to set
     */
    synchronized void setHandledNotificationTypes(String[] handledNotificationTypes)
    {
        // When the lengths match, the comparison ignores order: each new entry only has to appear
        // somewhere in the current array.
        boolean isDirty = false;
        if (handledNotificationTypes.length == m_handledNotificationTypes.length)
        {
            for (int i = 0; i < handledNotificationTypes.length; i++)
            {
                boolean match = false;
                for (int j = 0; j < m_handledNotificationTypes.length; j++)
                {
                    if (handledNotificationTypes[i].equals(m_handledNotificationTypes[j]))
                    {
                        match = true;
                        break;
                    }
                }
                
                if (!match)
                {
                    isDirty = true;
                    break;
                }
            }
        }
        else
        {
            isDirty = true;
        }
        
        if (isDirty)
        {
            // The passed array is stored as is, without a copy.
            m_handledNotificationTypes = handledNotificationTypes;
            m_isDirty = true;
        }
    }

    /* ************************* Support for Persistence **************************** */

    /**
     * Marshal this object to a byte array.
     * @return a byte array with a Java serialized version of this object
     * @throws IOException
     */
    byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(this);
        oos.close();
        return baos.toByteArray();
    }

    /**
     * Weave the data from the byte array of Java serialized data to a valid
     * NotificationHandlerDelegate
     * @param bytes
     * @return a NotificationHandlerDelegate constructed form the byte array
     * @throws IOException
     * @throws ClassNotFoundException
     */
    static NotificationHandlerDelegate fromByteArray(byte[] bytes) throws IOException,
            ClassNotFoundException
    {
        NotificationHandlerDelegate delegate;
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        synchronized (bais)
        {
            ObjectInputStream ois = new ObjectInputStream(bais);
            delegate = (NotificationHandlerDelegate) ois.readObject();
        }
        return delegate;
    }

    /**
     * Custom marshaling: writes the number of entries followed by name/value pairs,
     * starting with the serialization format version, so that readObject can restore
     * the fields from a map regardless of field layout.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        // Synchronized so the written fields form one state with respect to the synchronized
        // setHandledNotificationTypes.
        synchronized (this)
        {
            // Number of name/value pairs that follow. readObject reads exactly this many, so it
            // must match the pairs written.
            stream.writeInt(4);
            
            stream.writeUTF("serialVersion");
            stream.writeObject(new Short(m_serialVersion));
                        
            stream.writeUTF("destination");
            stream.writeObject(m_destination);
            
            stream.writeUTF("handledTypes");
            stream.writeObject(m_handledNotificationTypes);

            stream.writeUTF("timeout");
            stream.writeObject(new Long(m_notificationSubscriptionTimeout));
        }
        // the written state is now persisted
        m_isDirty = false;
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        // Pairs are read into a map first, so fields are assigned by key and unknown keys are
        // ignored. The try blocks only guard against values of the wrong type.
        int count = stream.readInt();
        HashMap map = new HashMap(count);
        for (int i = 0; i < count; i++)
        {
            String key = stream.readUTF();
            Object value = stream.readObject();
            map.put(key, value);
        }
        
        // The stream must contain this entry; without it remove returns null and shortValue throws
        // a NullPointerException.
        Short serialVersion = (Short)map.remove("serialVersion");
        switch (serialVersion.shortValue())
        {            
            case 0:
            // Unknown versions are read with the version 0 layout.
            default:
            {
                try
                {
                    this.m_destination = (String) map.get("destination");
                } catch (Exception e)
                {
                }
                
                try
                {                 
                    this.m_handledNotificationTypes = (String[]) map.get("handledTypes");
                } catch (Exception e)
                {
                }

                try
                {                    
                    // Goes through the setter so m_expirationTime is restarted from load time. If
                    // the value is missing or not a Long, the timeout stays 0 and the expiration
                    // stays 0, so the subscription reads as expired. The dirty flag the setter may
                    // set is cleared below.
                    this.setNotificationSubscriptionTimeout(((Long) map.get("timeout")).longValue());
                } catch (Exception e)
                {
                }
                
                break;
            } /* default */
        }
        // after loading the object from disk set dirty bit to false
        m_isDirty = false;
    }
}
