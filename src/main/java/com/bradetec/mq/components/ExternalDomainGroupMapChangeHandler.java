/*
 * Mirrors a group-map attribute set into a local map as deltas arrive. After each delta it hands
 * the whole map to the external-domain auth config from AgentRegistrar. It then asks the broker's
 * security cache to update the external users it currently holds, so they are re-evaluated against
 * the new map. itemDeleted does nothing.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.security.pass.broker.ConnectionException;

import java.util.HashMap;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;

/**
 * When a group map change occurs we need to update our locally cached information.
 */
class ExternalDomainGroupMapChangeHandler implements IAttributeChangeHandler {
    /**
     * Name-to-value map taken from the constructor's attribute set; null when none was given,
     * which makes every notification a no-op.
     */
    private HashMap m_attributeSet = null;
    
    ExternalDomainGroupMapChangeHandler(IAttributeSet attributeSet) {
        if (attributeSet != null) {
            m_attributeSet = attributeSet.getAttributes();
        }
    }
    
    /**
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted() {
    }

    /**
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified()
     */
    public void itemModified(Object newValue) {
        if ((newValue == null) || (m_attributeSet == null)) {
            return;
        }
        
        //compute the delta between newValue and the current attributeset of the broker
        if (newValue instanceof IDeltaAttributeSet) {
            IDeltaAttributeSet das = (IDeltaAttributeSet) newValue;
            
            String [] deletedAttrNames = das.getDeletedAttributesNames();
            if ((deletedAttrNames != null) && (deletedAttrNames.length > 0)) {
                for (int i = 0; i < deletedAttrNames.length; i++) {
                    if (m_attributeSet.containsKey(deletedAttrNames[i]) == true) {
                        m_attributeSet.remove(deletedAttrNames[i]);
                    }
                }
            }
    
            String [] modifiedAttrNames = das.getModifiedAttributesNames();
            if ((modifiedAttrNames != null) && (modifiedAttrNames.length > 0)) {
                for (int i = 0; i < modifiedAttrNames.length; i++) {
                    try {   
                        // A name whose new value cannot be read keeps its old entry, and the rest
                        // of the delta is still applied.
                        m_attributeSet.put(modifiedAttrNames[i], das.getNewValue(modifiedAttrNames[i]));
                    }
                    
                    catch (Exception ex) {
                        //skip attributes whose new value can't be read
                    }
                }
            }
            
            String [] newAttrNames = das.getNewAttributesNames();
            if ((newAttrNames != null) && (newAttrNames.length > 0)) {
                for (int i = 0; i < newAttrNames.length; i++) {
                    try {   
                        m_attributeSet.put(newAttrNames[i], das.getNewValue(newAttrNames[i]));
                    }
                    
                    catch (Exception ex) {
                        //skip attributes whose new value can't be read
                    }
                }
            }
            
            // The complete map, not just the changed entries, is handed to the config after every
            // delta.
            ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig = AgentRegistrar.getExternalDomainAuthSPIConfig();
            externalDomainAuthSPIConfig.setGroupMap(m_attributeSet);
            
            // refresh the cached external users against the new group map
            try {
                // The cached external user names are passed back to updateExternalUsers. A null or
                // empty list skips the call. Any failure, down to a Throwable, is logged at level
                // 2 and not rethrown, so the map and config updates above stay in place.
                String[] extUsers = Broker.getBroker().getSecurityCache().getExternalUsers();
                if (extUsers != null && extUsers.length > 0) {
                    Broker.getBroker().getSecurityCache().updateExternalUsers(extUsers);
                }
            } catch (ConnectionException e) {
                BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, 2);
            } catch (Exception e) {
                BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, 2);
            } catch (Throwable e) {
                BrokerComponent.getComponentContext().logMessage(e.getMessage(), e, 2);
            }
        }
    }
}
