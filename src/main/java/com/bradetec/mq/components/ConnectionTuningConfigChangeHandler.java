package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;

/**
 * Applies runtime changes of the connection limits in the broker's connection tuning attributes.
 * As at startup, a negative value means no limit (-1); a deleted attribute removes the limit.
 */
public class ConnectionTuningConfigChangeHandler implements IAttributeChangeHandler
{
    /**
     * Deleted attributes arrive as deleted names in itemModified, so deleting the whole item
     * changes no limit here.
     */
    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        // A null delta carries no change, so every limit stays as it is.
        if (newValue == null) return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        for (int i = 0; i < newAttributes.length; i++)
        {
            try
            {
                // An attribute that reports NotModifiedAttException keeps its current limit; the
                // loop carries on with the next name.
                attributeModified(newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch (NotModifiedAttException notModEx)
            {
            }
        }
        for (int i = 0; i < modifiedAttributes.length; i++)
        {
            try
            {
                attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch (NotModifiedAttException notModEx)
            {
            }
        }
        // A deleted attribute is passed as null, which sets that limit to -1, meaning no limit.
        for (int i = 0; i < deletedAttributes.length; i++)
        {
            attributeModified(deletedAttributes[i], null);
        }
    }

    private void attributeModified(String attribute, Object value)
    {
        // Values must be Numbers, or the cast fails. Examples: 250 gives 250, 0 gives 0, -5 gives
        // -1, null gives -1.
        int limit = -1;
        if (value != null && ((Number)value).intValue() >= 0)
            limit = ((Number)value).intValue();

        // Attribute names outside these three are ignored.
        if (attribute.equals("MAX_CONNECTIONS"))
            Config.MAX_CONNECTIONS = limit;
        else if (attribute.equals("MAX_SESSIONS_PER_CONNECTION"))
            Config.MAX_SESSIONS_PER_CONNECTION = limit;
        else if (attribute.equals("MAX_TEMPORARY_QUEUES_PER_SESSION"))
            Config.MAX_TEMPORARY_QUEUES_PER_SESSION = limit;
    }
}
