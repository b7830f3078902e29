package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;

import java.util.HashMap;

import javax.management.Notification;

/**
 * The JMX notification the components of a container send; its type is
 * "<category>.<subcategory>.<event name>".
 */
public class MFNotification extends Notification implements INotification
{
    private static final long serialVersionUID = -2104542355823413286L;

    /** The name of the host the notifications of this process come from. */
    public static final String HOST = localHostName();

    private short m_category;
    private String m_subCategory;
    private String m_eventName;
    private int m_severityLevel;
    private short m_logType;
    private HashMap m_attributes;
    private ICanonicalName m_sourceIdentity;

    public MFNotification(Object source, short category, String subCategory, String eventName, int severityLevel)
    {
        // The category indexes CATEGORY_TEXT, so a value outside it throws
        // ArrayIndexOutOfBoundsException. With subcategory "x" and event "y", the type is
        // CATEGORY_TEXT[category] + ".x.y". The sequence number is always 0.
        super(CATEGORY_TEXT[category] + '.' + subCategory + '.' + eventName, source, 0L, System.currentTimeMillis());
        m_category = category;
        m_subCategory = subCategory;
        m_eventName = eventName;
        m_severityLevel = severityLevel;
    }

    private static String localHostName()
    {
        try
        {
            return java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (java.io.IOException e)
        {
            return "localhost";
        }
    }

    /** The notification type that the type items of a notification info make, joined by dots. */
    public static String getType(String[] notifTypes)
    {
        // {"a", "b", "c"} gives "a.b.c", and an empty array gives "".
        StringBuffer type = new StringBuffer();
        for (int i = 0; i < notifTypes.length; i++)
        {
            if (i > 0)
                type.append('.');
            type.append(notifTypes[i]);
        }
        return type.toString();
    }

    public short getCategory()
    {
        return m_category;
    }

    public String getSubCategory()
    {
        return m_subCategory;
    }

    public String getEventName()
    {
        return m_eventName;
    }

    public int getSeverityLevel()
    {
        return m_severityLevel;
    }

    public ICanonicalName getSourceIdentity()
    {
        return m_sourceIdentity;
    }

    public void setSourceIdentity(ICanonicalName sourceIdentity)
    {
        m_sourceIdentity = sourceIdentity;
    }

    /**
     * Returns the notification's own map, or null until the first setAttribute. Callers use it
     * outside this lock.
     */
    public synchronized HashMap getAttributes()
    {
        return m_attributes;
    }

    public synchronized void setAttribute(String name, Object value)
    {
        // The map is created only when the first attribute is set.
        if (m_attributes == null)
        {
            m_attributes = new HashMap();
        }
        m_attributes.put(name, value);
    }

    public short getLogType()
    {
        return m_logType;
    }

    public void setLogType(short logType)
    {
        m_logType = logType;
    }
}
