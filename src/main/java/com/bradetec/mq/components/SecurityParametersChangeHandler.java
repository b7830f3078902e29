/*
 * Keeps two broker-wide security flags in Config in step with the configuration descriptor.
 * itemDeleted turns both flags off. itemModified walks a delta of attribute changes in three
 * passes: deleted names reset a flag to false, then modified names and new names read the new
 * value and copy it in. Because the passes run in that order, a name listed in more than one set
 * ends with the value from the last pass. This handler only sets SET_JMSXUSERID to true when
 * Config.ENABLE_SECURITY is already true.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.Config;

public class SecurityParametersChangeHandler implements IAttributeChangeHandler 
{
    /**
     * Descriptor element was deleted
     */
    
    public void itemDeleted()
    {
	    // Security features will be disabled
		Config.ENABLE_ACL_CHECK_AT_RESTORE = false;
		Config.SET_JMSXUSERID = false;
	} // itemDeleted()
	
    /**
     * Invoked when the descriptor element changes (for non-singleton).<br>
     *
     * @param newValue 	new value IDeltaAttributeSet (contains the list of changes)
     * 
     */
    
    public void itemModified(Object newValue)
    {
    	// attributes changes includes new attributes, deleted attributes, updated values
    	if(newValue instanceof IDeltaAttributeSet == false)
    		return;
    	
    	// Anything other than a delta set, null included, returned above, so this cast cannot
    	// fail.
    	IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
    	
		// if deleted attributes then set to default values
		String[] deletedAttrNames = delta.getDeletedAttributesNames();
		// Names are matched ignoring case, and null entries and names other than the two flags are
		// skipped.
		if (deletedAttrNames != null && deletedAttrNames.length > 0)
		{
			for (int i=0; i<deletedAttrNames.length; i++)
			{
				if (deletedAttrNames[i] == null)
				{
					continue;
				}
				else if (deletedAttrNames[i].equalsIgnoreCase("ENABLE_ACL_CHECK_AT_RESTORE"))
				{
					Config.ENABLE_ACL_CHECK_AT_RESTORE = false;
				}
				else if (deletedAttrNames[i].equalsIgnoreCase("SET_JMSXUSERID"))
				{
					Config.SET_JMSXUSERID = false;
				}
				
			} // for
			
		} // if
		
    	// if changed attributes, apply the new values
		String[] modifiedAttrNames = delta.getModifiedAttributesNames();
		if (modifiedAttrNames != null && modifiedAttrNames.length > 0)
		{
			for (int i=0; i<modifiedAttrNames.length; i++)
			{
				if (modifiedAttrNames[i] == null)
				{
					continue;
				}
				else if (modifiedAttrNames[i].equalsIgnoreCase("ENABLE_ACL_CHECK_AT_RESTORE"))
				{
					try
					{
						Boolean enabled = (Boolean)delta.getNewValue("ENABLE_ACL_CHECK_AT_RESTORE");
						// An attribute that is present but has a null value switches the check off
						// rather than leaving the old setting.
						if (enabled != null)
							Config.ENABLE_ACL_CHECK_AT_RESTORE = enabled.booleanValue();
						else
							Config.ENABLE_ACL_CHECK_AT_RESTORE = false;
					}
					catch (NotModifiedAttException e)
					{
						// If the delta reports the attribute as not modified after all, the flag
						// keeps its current value and the exception is logged at level 2.
						BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, 2);
					}

				}
				else if (modifiedAttrNames[i].equalsIgnoreCase("SET_JMSXUSERID"))
				{
					try
					{
						Boolean enabled = (Boolean)delta.getNewValue("SET_JMSXUSERID");
						// The requested value is ANDed with ENABLE_SECURITY, so a requested true
						// while security is off stores false.
						if (enabled != null)
							Config.SET_JMSXUSERID = enabled.booleanValue() && Config.ENABLE_SECURITY;
						else
							Config.SET_JMSXUSERID = false;
					}
					catch (NotModifiedAttException e)
					{
						BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, 2);
					}
				}
			
			} // for
			
		} // if changed attr
		
		
		// if new attributes, apply the new values
		String[] newAttrNames = delta.getNewAttributesNames();
		// An attribute newly added to the descriptor is applied exactly like a changed one in the
		// pass above.
		if (newAttrNames != null && newAttrNames.length > 0)
		{
			for (int i=0; i<newAttrNames.length; i++)
			{
				if (newAttrNames[i] == null)
				{
					continue;
				}
				else if (newAttrNames[i].equalsIgnoreCase("ENABLE_ACL_CHECK_AT_RESTORE"))
				{
					try
					{
						Boolean enabled = (Boolean)delta.getNewValue("ENABLE_ACL_CHECK_AT_RESTORE");
						if (enabled != null)
							Config.ENABLE_ACL_CHECK_AT_RESTORE = enabled.booleanValue();
						else
							Config.ENABLE_ACL_CHECK_AT_RESTORE = false;
					}
					catch (NotModifiedAttException e)
					{
						BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, 2);
					}

				}
				else if (newAttrNames[i].equalsIgnoreCase("SET_JMSXUSERID"))
				{
					try
					{
						Boolean enabled = (Boolean)delta.getNewValue("SET_JMSXUSERID");
						if (enabled != null)
							Config.SET_JMSXUSERID = enabled.booleanValue() && Config.ENABLE_SECURITY;
						else
							Config.SET_JMSXUSERID = false;
					}
					catch (NotModifiedAttException e)
					{
						BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, 2);
					}
				}
			
			} // for
			
		} // if new attr
		
	}

}
