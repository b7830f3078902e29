package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;

/**
 *	An Attribute change handler to monitor and respond to PUBSUB properties
 */
public class PubSubConfigChangeHandler implements IAttributeChangeHandler {

	/**
	 * Nothing to prepare; present so all handlers expose the same init entry point.
	 */
	public static void init()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
	 */
	public void itemDeleted() {}

	/**
	 * Handles the case where 1 or more properties belonging to the 
	 * Publish/Subscribe groups has been changed.
	 * <p>
	 * Uses the IDeltaAttributeSet interface to determine the 
	 * attributes that has changed.
	 *  
	 * @param newValue the	current state of the  attributeSet with its changed 
	 * attributes required for an event
	 * 
	 * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
	 */
	public void itemModified(Object newValue) {
		IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
		
		//just iterate over all the changes, created, updated, deleted						
        String[] newAttributes      = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();        
        String[] deletedAttributes  = delta.getDeletedAttributesNames();

        for(int i=0;i < newAttributes.length;i++)
        {
            try
            {
                attributeModified( newAttributes[i], delta.getNewValue(newAttributes[i]));
            }
            catch(NotModifiedAttException notModEx)
            {
                // no new value available, skip this attribute
            }            
        }
        for(int i=0;i < modifiedAttributes.length;i++)
        {
            try
            {
                attributeModified( modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
            }
            catch(NotModifiedAttException notModEx)
            {
                // no new value available, skip this attribute
            }
        }
        for(int i=0; i  < deletedAttributes.length;i++)
        {
            attributeDeleted( deletedAttributes[i]);
        } 
	}
	
	private void attributeModified(String attribute, Object value) 
	{
		// Name matching is case-sensitive here, unlike the LG handler.
		if (attribute.equals( "FLOW_TO_DISK" ))
        {
            // While interbroker is enabled, FLOW_TO_DISK changes and deletions are ignored and the
            // current value is kept.
            if (!Config.ENABLE_INTERBROKER)
            {
                Config.FLOW_TO_DISK  = ((Boolean)value).booleanValue();
            }
		} else if (attribute.equals( "FLOW_TO_DISK_NOTIFY" ))
        {
            Config.FLOW_TO_DISK_NOTIFY  = ((Boolean)value).booleanValue();
		} 
	}
	
	private void attributeDeleted(String attribute)
	{
		if (attribute.equals( "FLOW_TO_DISK" ))
        {
		    if (!Config.ENABLE_INTERBROKER )
            {
                // Deletion turns flow to disk off rather than restoring a default constant, unlike
                // FLOW_TO_DISK_NOTIFY.
                Config.FLOW_TO_DISK  = false;
            }
		} else if (attribute.equals( "FLOW_TO_DISK_NOTIFY" ))
        {
            Config.FLOW_TO_DISK_NOTIFY  = Config.FLOW_TO_DISK_NOTIFY_DEFAULT; 
		} 
	}
}
