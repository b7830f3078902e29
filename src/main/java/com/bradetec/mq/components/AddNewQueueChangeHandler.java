package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;

/**
 * Handles queues newly added to the broker's queue set: each one is created on the broker with the
 * same defaults the configuration populator uses at startup, and its attribute set is kept in the
 * attributes holder.
 */
public class AddNewQueueChangeHandler implements IAttributeChangeHandler
{
    /**
     * These are static: the first constructor to receive non-null values sets them for every
     * instance. Later constructors' arguments are ignored while these are set.
     */
    private static AttributesHolder s_attributesHolder = null;
    private static ConfigurationChangeBindHelper s_bindHelper = null;

    public AddNewQueueChangeHandler(AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper)
    {
        if (s_attributesHolder == null)
            s_attributesHolder = attributesHolder;
        if (s_bindHelper == null)
            s_bindHelper = bindHelper;
    }

    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        // No delta, or no new entries, means there is nothing to create.
        if (newValue == null) return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String[] newAttributes = delta.getNewAttributesNames();
        if (newAttributes.length == 0) return;

        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
        for (int i = 0; i < newAttributes.length; ++i)
        {
            // Only NotModifiedAttException is caught per entry. Any other exception leaves
            // itemModified, and the later queues are not created.
            try
            {
                IAttributeSet attrs = (IAttributeSet)delta.getNewValue(newAttributes[i]);
                String queueName = (String)attrs.getAttribute("QUEUE_NAME");
                if (queueName == null)
                    continue;

                // Absent attributes fall back to 1000 and 1536. A present value must be an
                // Integer, or this throws ClassCastException.
                int maxSize = intValue(attrs.getAttribute("QUEUE_MAX_SIZE"), 1000);
                int saveThreshold = intValue(attrs.getAttribute("QUEUE_SAVE_THRESHOLD"), 1536);
                boolean global = boolValue(attrs.getAttribute("GLOBAL"));
                boolean readX = boolValue(attrs.getAttribute("READ_EXCLUSIVE"));

                // The queue is created before its attributes are recorded or bound. If creation
                // throws, nothing is recorded for it.
                aqp.createQueueDynamic(queueName, maxSize, saveThreshold, readX, global, false);
                if (s_attributesHolder != null)
                    s_attributesHolder.addQueueAttributeSet(queueName, attrs);
                // later changes of the new queue's attributes
                if (s_bindHelper != null)
                    s_bindHelper.bindQueueConfigChangeHandler(queueName, attrs);
            }
            catch (NotModifiedAttException nmae)
            {
            }
        }
    }

    private static int intValue(Object value, int dflt)
    {
        return value == null ? dflt : ((Integer)value).intValue();
    }

    private static boolean boolValue(Object value)
    {
        // An absent value and false both read as false.
        return value != null && ((Boolean)value).booleanValue();
    }
}
