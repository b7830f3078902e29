package com.bradetec.mf.common.info;

/**
 * Describes a notification a component sends; its type is the notification types joined by '.'.
 */
public interface INotificationInfo extends IManagementInfo
{
    /** { category, subcategory, event name }. */
    public String[] getNotifTypes();

    /** The class of the notification. */
    public String getName();

    /**
     * Free text; it plays no part in the notification type.
     */
    public String getDescription();
}
