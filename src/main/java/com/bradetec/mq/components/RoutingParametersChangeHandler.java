/*
 * Carries admin changes to interbroker routing parameters into broker-wide static settings.
 * itemModified passes each new or modified name and its value to attributeModified, skipping any
 * reported as unchanged, and then calls attributeDeleted for each deleted name. Only
 * FC_MONITOR_INTERVAL has an effect: it updates Config.BROKER_FC_MONITOR_INTERVAL and the running
 * flow control monitor, if there is one, and only while Config.ENABLE_INTERBROKER is false.
 * Deleting the whole item does nothing.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.fc.FlowControlMonitor;

/** 
 * RoutingParametersChangeHandler handles changes
 * to interbroker routing parameters.
 */ 
public class RoutingParametersChangeHandler implements IAttributeChangeHandler
{
	public static void init() 
    {
    }

	/*
	 *  (non-Javadoc)
	 * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
	 */
	public void itemDeleted() 
    {
    }

	/*
	 *  (non-Javadoc)
	 * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
	 */
	public void itemModified(Object newValue) 
    {
        // New and modified names are handled identically; there is no separate path for either
        // list.
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
        
        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        
        for(int i=0 ; i < newAttributes.length ; i++ ){
            try {
                attributeModified( newAttributes[i], delta.getNewValue( newAttributes[i] ) );
            } catch (NotModifiedAttException e) {}
        }
        
        for(int i=0 ; i < modifiedAttributes.length ; i++ ){
            try {
                attributeModified( modifiedAttributes[i], delta.getNewValue( modifiedAttributes[i] ) );
            } catch (NotModifiedAttException e) {}
        }
        
        for(int i=0 ; i < deletedAttributes.length ; i++ ){
            attributeDeleted( deletedAttributes[i] );
        }
    }

    /**
     * Names other than FC_MONITOR_INTERVAL are ignored, and the value must be an Integer.
     */
    private void attributeModified(String attribute, Object value)
    {
        if(attribute.equals("FC_MONITOR_INTERVAL")){
            int newValue = ((Integer)value).intValue();
            if (!Config.ENABLE_INTERBROKER){
                Config.BROKER_FC_MONITOR_INTERVAL = newValue;
                // The monitor may not exist yet. In that case only the Config value changes, and
                // the monitor is not touched.
                FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();
                if (fcm != null){
                    fcm.setMonitorInterval(newValue);
                }
            }
        }
    }
    
    /**
     * Any deleted name resets the interval, not only FC_MONITOR_INTERVAL. For example, deleting an
     * unrelated attribute still sets both the Config value and the monitor to 15.
     */
    private void attributeDeleted(String attribute)
    {
        if (!Config.ENABLE_INTERBROKER) {
            int newValue = 15;
            Config.BROKER_FC_MONITOR_INTERVAL = newValue;
            FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();
            if(fcm != null){
                fcm.setMonitorInterval(newValue);
            }
        }
    }
}
