package com.bradetec.mf.common.info;

import com.bradetec.mf.common.info.impl.NotificationInfo;
import com.bradetec.mf.common.runtime.INotification;

/**
 * Creates the management infos components advertise.
 */
public final class InfoFactory
{
    private InfoFactory()
    {
    }

    /**
     * @param category    index into INotification.CATEGORY_TEXT
     * @param subCategory one of INotification.SUBCATEGORY_TEXT
     */
    public static INotificationInfo createNotificationInfo(short category, String subCategory, String eventName, String description)
    {
        // A category outside CATEGORY_TEXT, negative included, throws
        // ArrayIndexOutOfBoundsException; the event name becomes the third type component.
        return new NotificationInfo(new String[] { INotification.CATEGORY_TEXT[category], subCategory, eventName }, description);
    }
}
