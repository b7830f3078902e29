package com.bradetec.mf.common.info.impl;

import com.bradetec.mf.common.info.INotificationInfo;
import com.bradetec.mf.jmx.client.MFNotification;

import javax.management.MBeanNotificationInfo;

/**
 * The MBean notification info of an MFNotification type a component sends.
 */
public class NotificationInfo extends MBeanNotificationInfo implements INotificationInfo
{
    private static final long serialVersionUID = 3021744526102263390L;

    public NotificationInfo(String[] notifTypes, String description)
    {
        // The class name is always MFNotification's, whatever the types are; the array becomes the
        // info's notification types.
        super(notifTypes, MFNotification.class.getName(), description);
    }
}
