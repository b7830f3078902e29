/*
 * Applies changes to six LG attributes (ACTIONAL_INTERCEPTOR, PAYLOAD_CAPTURE, INTERCEPTOR_DEBUG,
 * INTERCEPTOR_FILTERS, MESSAGE_FIELDS, EVENTS_LOG_FILE) to broker state. itemModified takes a
 * delta attribute set: new and modified names go to attributeModified, and deleted names go to
 * attributeDeleted, which pushes reset values. ACTIONAL_INTERCEPTOR is stored in the shared
 * Config.LG_ENABLE, and its previous value decides whether a change is pushed to
 * InterceptorManager; the other five are forwarded as they are. The static
 * handleLGConfigurationChange unpacks an element change into nested attribute sets and sends each
 * one through the one shared instance.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.Iterator;

import progress.message.broker.Config;
import progress.message.broker.interceptor.InterceptorManager;

/**
 *	An Attribute change handler to monitor and respond to LG properties
 */
public class LGConfigChangeHandler implements IAttributeChangeHandler {

	/**
	 * Shared instance used by handleLGConfigurationChange, created on the first getInstance call.
	 */
	private static LGConfigChangeHandler s_instance = null;
	
    public static void init()
    {
    	// Creates the shared instance before any configuration change arrives, so later calls
    	// reuse it.
    	getInstance();
    }

	public static LGConfigChangeHandler getInstance() {
		if (s_instance == null)
		{
			s_instance = new LGConfigChangeHandler();
		}
		return s_instance;
	}
	/*
	 * (non-Javadoc)
	 * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
	 */
	public void itemDeleted() {
		// A deleted attribute set has no new value, so every LG attribute falls back to its
		// deleted state.
		String[] lgNames = { "ACTIONAL_INTERCEPTOR", "PAYLOAD_CAPTURE", "INTERCEPTOR_DEBUG",
				"INTERCEPTOR_FILTERS", "MESSAGE_FIELDS", "EVENTS_LOG_FILE" };
		// Each name goes through attributeDeleted, so ACTIONAL_INTERCEPTOR pushes FALSE only if it
		// was enabled, while the other five always push their reset values.
		for (int j = 0; j < lgNames.length; j++)
		{
			attributeDeleted(lgNames[j]);
		}
	}

	/**
	 * Handles the case where 1 or more properties belonging to the 
	 * LG groups has been changed.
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
		// A value that is not an IDeltaAttributeSet throws ClassCastException to the caller;
		// handleLGConfigurationChange catches and logs it.
		IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
		
		//just iterate over all the changes, created, updated, deleted						
        String[] newAttributes      = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();        
        String[] deletedAttributes  = delta.getDeletedAttributesNames();

        // A NotModifiedAttException skips only that attribute and the loop continues. It can come
        // from getNewValue or from a PAYLOAD_CAPTURE value that attributeModified rejects.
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
        // Deleted names are handled last, after every new and modified value has been applied.
        for(int i=0; i  < deletedAttributes.length;i++)
        {
            attributeDeleted( deletedAttributes[i]);
        } 
	}
		
	/**
	 * Names are matched without regard to case, so "payload_capture" is handled too; names
	 * matching none of the six are ignored.
	 */
	private void attributeModified(String attribute, Object value) throws NotModifiedAttException 
	{
		if (attribute.equalsIgnoreCase("ACTIONAL_INTERCEPTOR"))
        {
			// The old value is kept so that only real transitions are acted on below.
			boolean enabled = Config.LG_ENABLE;
			Config.LG_ENABLE  = ((Boolean)value).booleanValue();
			if (Config.LG_ENABLE && !enabled)
			{
				// Advisors are set up only on a false-to-true change, and before the property
				// update is pushed.
				InterceptorManager.initAgentAdvisors();
			}
			
			// The test is an exclusive-or on old and new value. For example, true to true pushes
			// nothing, while false to true first runs initAgentAdvisors and then pushes TRUE.
			if (enabled && !Config.LG_ENABLE ||
					!enabled && Config.LG_ENABLE) 
			{
				InterceptorManager.updateLGDynamicProperty(
						"ACTIONAL_INTERCEPTOR", (Boolean)value);
			}
        }
		if (attribute.equalsIgnoreCase("PAYLOAD_CAPTURE"))
		{
			String newval = (String)value;
			// Only NONE, HEADER, BODY or ALL are accepted, in any case. For example, "body" is
			// forwarded, while "FULL" throws and leaves the property as it was.
			if(!newval.equalsIgnoreCase("NONE") &&
				!newval.equalsIgnoreCase("HEADER") &&
				!newval.equalsIgnoreCase("BODY") &&
				!newval.equalsIgnoreCase("ALL"))
			{				
				throw new NotModifiedAttException();
			}
			    InterceptorManager.updateLGDynamicProperty("PAYLOAD_CAPTURE",
					value);
		}
		if (attribute.equalsIgnoreCase("INTERCEPTOR_DEBUG"))
		{
			InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_DEBUG",
					value);
		}
		if (attribute.equalsIgnoreCase("INTERCEPTOR_FILTERS"))
		{
			InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_FILTERS",
					value);
		}
		if (attribute.equalsIgnoreCase("MESSAGE_FIELDS"))
		{
			InterceptorManager.updateLGDynamicProperty("MESSAGE_FIELDS",
					value);
		}
		if (attribute.equalsIgnoreCase("EVENTS_LOG_FILE"))
		{
			InterceptorManager.updateLGDynamicProperty("EVENTS_LOG_FILE",
					value);
		}
	}
	
	/**
	 * Each deleted attribute is reset to a fixed value: false, "NONE" or null.
	 */
	private void attributeDeleted(String attribute)
	{
		if (attribute.equalsIgnoreCase("ACTIONAL_INTERCEPTOR"))
        {
			boolean enabled = Config.LG_ENABLE;
			Config.LG_ENABLE  = false;
			// FALSE is pushed only when interception was on; deleting an attribute that was
			// already disabled just keeps the flag false.
			if (enabled)
			{
			    InterceptorManager.updateLGDynamicProperty("ACTIONAL_INTERCEPTOR", Boolean.FALSE);
			}
        }
		if (attribute.equalsIgnoreCase("PAYLOAD_CAPTURE"))
		{
			InterceptorManager.updateLGDynamicProperty("PAYLOAD_CAPTURE",
					"NONE");
		}
		if (attribute.equalsIgnoreCase("INTERCEPTOR_DEBUG"))
		{
            InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_DEBUG",
                    Boolean.FALSE);
		}
		if (attribute.equalsIgnoreCase("INTERCEPTOR_FILTERS"))
		{
			InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_FILTERS",
					null);
		}
		if (attribute.equalsIgnoreCase("MESSAGE_FIELDS"))
		{
			InterceptorManager.updateLGDynamicProperty("MESSAGE_FIELDS",
					null);
		}
		if (attribute.equalsIgnoreCase("EVENTS_LOG_FILE"))
		{
			InterceptorManager.updateLGDynamicProperty("EVENTS_LOG_FILE",
					null);
		}
	}

    /**
     * Only IDeltaElement changes are processed, in this order: deleted sets, then modified sets,
     * then new sets. Each set has its own try, so a failure is logged and the remaining sets still
     * run.
     */
    static void handleLGConfigurationChange(IComponentContext mfContext, IElementChange elementChange ) 
    {
		Object elem = elementChange.getElement();
        IDeltaElement changes = null;
        
        // if its not a change element then just return
        if(!(elem instanceof IDeltaElement))
        {
            return;
        }
                
        changes = (IDeltaElement)elem;
		
		// The delta's attributes are themselves attribute sets. Each deleted set triggers the full
		// itemDeleted reset without its name being used, so two deleted sets reset all six
		// attributes twice.
		IDeltaAttributeSet deltaAttrs = (IDeltaAttributeSet)changes.getDeltaAttributes();
		String[] deletedAttributes = deltaAttrs.getDeletedAttributesNames();
		String[] modifiedAttributes = deltaAttrs.getModifiedAttributesNames();
		String[] newAttributes = deltaAttrs.getNewAttributesNames();
        
		for( int i=0; i< deletedAttributes.length; i++)
		{
            try
            {
				// A deleted attribute set resets every LG attribute; any exception is logged at
				// level 2 rather than stopping the loop.
				LGConfigChangeHandler.getInstance().itemDeleted();
			}
			catch(Exception e)
			{
                BrokerComponent.getComponentContext().logMessage( e.getMessage(), 2 );      
			}           
		}
		
		for( int i=0; i< modifiedAttributes.length; i++)
		{
            try
            {
                // A modified set's new value is cast to a delta set, so only its changed
                // attributes are applied.
                LGConfigChangeHandler.getInstance().itemModified((IDeltaAttributeSet)deltaAttrs.getNewValue(modifiedAttributes[i]));
			}
			catch(Exception e)
			{
                BrokerComponent.getComponentContext().logMessage( e.getMessage(), 2 );   
			}           
		}

		for( int i=0; i< newAttributes.length; i++)
		{
			try
			{
				Object set = deltaAttrs.getNewValue(newAttributes[i]);
				// A new set may arrive either as a delta or as a complete attribute set; other
				// value types are ignored.
				if (set instanceof IDeltaAttributeSet)
				{
					LGConfigChangeHandler.getInstance().itemModified((IDeltaAttributeSet)set);
				}
				else if (set instanceof IAttributeSet)
				{
	        		//bind the appropriate handler to the attribute set
	        		BrokerComponent.getBrokerComponent().getChangeBindHelper().
	        				bindLGConfigChangeHandler((IAttributeSet)set);
					// Every attribute of a complete set is replayed as a modification. The try
					// covers the whole loop, so a rejected PAYLOAD_CAPTURE value stops the
					// remaining attributes of that set.
					Iterator iterator = ((IAttributeSet)set).getAttributes().keySet().iterator();
					while (iterator.hasNext())
					{
						String attribKey = (String) iterator.next();
						LGConfigChangeHandler.getInstance().attributeModified(attribKey, 
								((IAttributeSet)set).getAttributes().get(attribKey));
					}
				}
			}
			catch(Exception e)
			{
				BrokerComponent.getComponentContext().logMessage( e.getMessage(), 2 );
			}           
		}
		
    }	
}
