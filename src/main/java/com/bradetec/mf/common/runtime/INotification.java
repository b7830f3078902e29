package com.bradetec.mf.common.runtime;

import java.util.HashMap;

/**
 * A management notification. Its type is "<category>.<subcategory>.<event name>", e.g.
 * "system.state.Startup" or "system.alert.system.memory.CurrentUsage".
 */
public interface INotification
{
    /** Category texts, indexed by the category number given when a notification is created. */
    public static final String[] CATEGORY_TEXT = { "system", "security", "application", "configuration" };

    /** Subcategory texts. */
    public static final String[] SUBCATEGORY_TEXT = { "state", "log", "monitor", "storage", "alert", "security" };

    /**
     * An index into CATEGORY_TEXT whose text starts the type, e.g. 0 gives "system.".
     */
    public short getCategory();

    public String getSubCategory();

    /**
     * May contain dots: in "system.alert.system.memory.CurrentUsage" the subcategory is "alert"
     * and the event name is "system.memory.CurrentUsage".
     */
    public String getEventName();

    /** "<category>.<subcategory>.<event name>". */
    public String getType();

    /** The name of the component that sent the notification. */
    public ICanonicalName getSourceIdentity();

    /** The attributes set on the notification, or null when none was set. */
    public HashMap getAttributes();

    public void setAttribute(String name, Object value);

    /** How the notification is logged by the container (0: logged as a notification). */
    public void setLogType(short logType);
}
