/*
 * Refreshes the stored peer information for one broker whenever its acceptor configuration element
 * changes. The delta is not inspected, so every modification triggers the shared refreshPeerInfo
 * with the primary element and broker name captured at construction. Deletion of the element has
 * no effect.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IElement;

public class ClusterPeerAcceptorChangeHandler implements IAttributeChangeHandler
{

    private String m_configElemName = "";
  	private String m_bname;
  	private IElement m_primarybce;
    private IComponentContext m_context = null;
    private BrokerComponent m_component;

	ClusterPeerAcceptorChangeHandler(IComponentContext context, IElement primarybce, String bname, boolean primary, String configElemName)
    {
        m_context = context;
        m_primarybce = primarybce;
        m_bname = bname;
		m_configElemName = configElemName;
		// Looked up once here and reused on each refresh.
		m_component = BrokerComponent.getBrokerComponent();
    }
    
    public void itemDeleted() {

    }


    public void itemModified(Object newValue) 
    {
   		ClusterPeerBrokerReferencesChangeHandler.refreshPeerInfo(m_component, m_context, m_primarybce, m_bname); 
    }      

}
