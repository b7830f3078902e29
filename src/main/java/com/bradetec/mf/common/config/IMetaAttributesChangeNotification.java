package com.bradetec.mf.common.config;

import java.util.HashMap;

/**
 * Naming notification: the meta attributes of getName changed to getAttributes.
 */
public interface IMetaAttributesChangeNotification extends INamingNotification
{
    /**
     * The meta attributes of getName as they stand after the change.
     */
    public HashMap getAttributes();
}
