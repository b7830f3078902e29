/*
 * Watches a broker's acceptors configuration and refreshes its peer information when ACCEPTORS or
 * DEFAULT_ACCEPTORS is modified. Only modified attributes are examined, so new or deleted ones
 * trigger no refresh. The refresh reuses ClusterPeerBrokerReferencesChangeHandler.refreshPeerInfo
 * with the primary element and broker name captured at construction.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;

public class ClusterPeerAcceptorsChangeHandler implements IAttributeChangeHandler
{

    private boolean m_primary = false;
    private String m_configElemName = "";
  	private String m_bname;
  	private IElement m_primarybce;
    private IComponentContext m_context = null;
    private BrokerComponent m_component;

	ClusterPeerAcceptorsChangeHandler(IComponentContext context, IElement primarybce, String bname, boolean primary, String configElemName)
    {
        m_context = context;
        m_primarybce = primarybce;
        m_bname = bname;
		m_configElemName = configElemName;
		m_component = BrokerComponent.getBrokerComponent();
    }
    
    public void itemDeleted() {

    }


    public void itemModified(Object newValue) 
    {
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        for(int i = 0; i < modifiedAttributes.length; i++) 
        {
        	// One refresh rebuilds everything for the broker, so the loop stops at the first match
        	// even if both attributes changed.
        	if(modifiedAttributes[i].equals("ACCEPTORS") || modifiedAttributes[i].equals("DEFAULT_ACCEPTORS")) {
        		ClusterPeerBrokerReferencesChangeHandler.refreshPeerInfo(m_component, m_context, m_primarybce, m_bname); 
				break;
			}
        }
    }      

}
