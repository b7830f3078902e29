/*
 * Applies live cluster settings from configuration deltas to static fields of the broker's Config
 * class and, for the flow-control interval, to the running monitor. New and modified attributes
 * both go through attributeModified with their new value. Deleted attributes go through
 * attributeDeleted, which writes fixed defaults. Unrecognised names are ignored in both paths, and
 * the flow-control settings change only while Config.ENABLE_INTERBROKER is true.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.fc.FlowControlMonitor;

public class ClusterChangeHandler implements IAttributeChangeHandler
{
    public static void init() {                            	
    }
    
    public void itemDeleted() {        
    }
           
    public void itemModified(Object newValue) 
    {
    	if(newValue == null) return;
		IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
		String[] newAttributes      = delta.getNewAttributesNames();
		String[] modifiedAttributes = delta.getModifiedAttributesNames();
		String[] deletedAttributes  = delta.getDeletedAttributesNames();

		// An attribute whose value throws NotModifiedAttException is skipped, so Config keeps its
		// current value for it.
		for (int i = 0; i < newAttributes.length; i++) {
			try {
				attributeModified(newAttributes[i], delta.getNewValue(newAttributes[i]));
			} catch (NotModifiedAttException e) {}	
			
		}
        
        for (int i = 0; i < modifiedAttributes.length; i++) {
			try {
				attributeModified(modifiedAttributes[i], delta.getNewValue(modifiedAttributes[i]));
			} catch (NotModifiedAttException e) {}	
		}
        
        for (int i = 0; i < deletedAttributes.length; i++) {
			attributeDeleted(deletedAttributes[i]);
		}        
           
    }
    
    private void attributeModified(String attribute, Object value) {		

        if (attribute.equals("CLUSTER_BROKER_CONNECT_TIMEOUT")) {
            // The three timeouts arrive in seconds and are stored in milliseconds, so a value of
            // 20 becomes 20000. A value that is not an Integer throws ClassCastException out of
            // itemModified.
            int newValue = ((Integer)value).intValue();            
            Config.CLUSTER_CONNECT_TIMEOUT = newValue * 1000;

        } else if (attribute.equals("CLUSTER_BROKER_PING_INTERVAL")) {
            int newValue = ((Integer)value).intValue();            
            Config.CLUSTER_PING_INTERVAL = newValue * 1000;

        } else if (attribute.equals("CLUSTER_BROKER_PING_TIMEOUT")) {
            int newValue = ((Integer)value).intValue();            
            
            Config.CLUSTER_PING_TIMEOUT = newValue  * 1000;

        } else if (attribute.equals("CLUSTER_FC_MONITOR_INTERVAL")) {
            int newValue = ((Integer)value).intValue();
            // Negative intervals are ignored. The value is stored unscaled, unlike the timeouts
            // above, and is pushed to the flow-control monitor when the registrar has one.
            if (Config.ENABLE_INTERBROKER  && newValue >= 0)
            {
            	Config.BROKER_FC_MONITOR_INTERVAL = newValue;
            	FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();
            	if (fcm != null) {
            		fcm.setMonitorInterval(newValue);
            	}
            }

        } else if (attribute.equals("CLUSTER_FLOW_TO_DISK")) {
            if (Config.ENABLE_INTERBROKER)
            	Config.FLOW_TO_DISK = ((Boolean)value).booleanValue();

        }
    }

    private void attributeDeleted(String attribute) {		

        if (attribute.equals("CLUSTER_BROKER_CONNECT_TIMEOUT")) {            
            // Defaults are written directly in milliseconds, matching the scaled units that
            // attributeModified stores.
            Config.CLUSTER_CONNECT_TIMEOUT = 30000; // millisecs

        } else if (attribute.equals("CLUSTER_BROKER_PING_INTERVAL")) {            
            Config.CLUSTER_PING_INTERVAL = 30000; // millisecs

        } else if (attribute.equals("CLUSTER_BROKER_PING_TIMEOUT")) {
                    
            // A deleted ping timeout becomes 0 rather than a scaled default like the two settings
            // above.
            Config.CLUSTER_PING_TIMEOUT = 0;

        } else if (attribute.equals("CLUSTER_FC_MONITOR_INTERVAL")) {
        	if (Config.ENABLE_INTERBROKER)
        	{
            	// The default interval of 15 is applied to both Config and the live monitor, the
            	// same way attributeModified applies a configured value.
            	int newValue = 15;
            	Config.BROKER_FC_MONITOR_INTERVAL = newValue;
            	FlowControlMonitor fcm = AgentRegistrar.getAgentRegistrar().getFCMonitor();
            	if (fcm != null) {
            		fcm.setMonitorInterval(newValue);
            	}
        	}

        } else if (attribute.equals("CLUSTER_FLOW_TO_DISK")) {
            if (Config.ENABLE_INTERBROKER)
            		Config.FLOW_TO_DISK = false;

        }        
    } 

}
