package com.bradetec.mf.common.util;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Object names of management framework components: "Domain.Container:ID=Component". A global
 * component (one per domain, hosted by some container) is named with its own ID in place of the
 * container ("Domain.ID:ID=ID", or "Domain.[instance]ID:ID=ID" for one of its instances).
 */
public final class ObjectNameHelper
{
    private static final String ID_KEY = "ID";

    private ObjectNameHelper()
    {
    }

    /**
     * True for a name of the form "Domain.Container:ID=Component".
     */
    public static boolean isMFComponentName(ObjectName objectName)
    {
        // The dot must come after at least one character, so a domain such as ".X" does not count.
        return objectName.getDomain().indexOf('.') > 0 && objectName.getKeyProperty(ID_KEY) != null;
    }

    /**
     * The "Domain.Container" part of a component name, which addresses its container; null for
     * other names.
     */
    public static String getMFNamespace(ObjectName objectName)
    {
        if (objectName == null || !isMFComponentName(objectName))
            return null;
        return objectName.getDomain();
    }

    /**
     * The name of a global component as hosted by the given container; any other name is
     * returned unchanged.
     */
    public static ObjectName translateGlobalObjectName(ObjectName objectName, String containerName)
    {
        if (objectName == null || !isMFComponentName(objectName))
            return objectName;
        String domain = objectName.getDomain();
        // The first dot splits domain from container, so the domain part never contains a dot.
        int dot = domain.indexOf('.');
        String container = domain.substring(dot + 1);
        // Strips an "[instance]" prefix so the container part can be compared with the bare ID.
        // For example, "D.[2]G" gives "G".
        if (container.startsWith("["))
        {
            int close = container.indexOf(']');
            if (close > 0)
                container = container.substring(close + 1);
        }
        // The name is global only when its container part equals its ID.
        if (!container.equals(objectName.getKeyProperty(ID_KEY)))
            return objectName;
        try
        {
            // Any instance prefix is dropped as well: "D.[2]G:ID=G" with container "C1" becomes
            // "D.C1:ID=G".
            return new ObjectName(domain.substring(0, dot + 1) + containerName + ':' + objectName.getKeyPropertyListString());
        }
        catch (MalformedObjectNameException e)
        {
            // If the built name is not a valid object name (for example, containerName holds a
            // colon), the input is returned.
            return objectName;
        }
    }
}
