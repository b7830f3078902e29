/*
 * Rebuilds a broker's fault-tolerant pair peer information when its backup element reference
 * changes. It also supplies the static refreshPeerInfo that the acceptor handlers call.
 * refreshPeerInfo replaces the broker's entry in the component's shared peer-info table. When the
 * interbroker hook is set, it also passes the new holder to the interbroker config bean.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;

import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.InterbrokerHook;
import progress.message.db.EDatabaseException;
import progress.message.interbroker.IBConfigBean;
import progress.message.interbroker.Interbroker;

public class ClusterPeerBrokerReferencesChangeHandler implements IAttributeChangeHandler
{
  	private String m_bname;
  	private IElement m_primarybce;
	private IComponentContext m_context = null;
	private BrokerComponent m_component = null;


	public ClusterPeerBrokerReferencesChangeHandler(IComponentContext context, IElement primarybce, String bname)
	{
		m_context = context;
		m_primarybce = primarybce;
		m_bname = bname;
		m_component = BrokerComponent.getBrokerComponent();
	}
    public void itemDeleted() {

    }


    public void itemModified(Object newValue) {
        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        for(int i = 0; i < newAttributes.length; i++) {
            // Adding, changing or removing BACKUP_CONFIG_ELEMENT_REF triggers exactly one refresh.
            // The return skips the remaining lists because one refresh covers the whole broker.
            if(newAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))	{
            	refreshPeerInfo(m_component, m_context, m_primarybce, m_bname);
				return;
			}
        }

        for(int i = 0; i < modifiedAttributes.length; i++) {
            if(modifiedAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))	{
            	refreshPeerInfo(m_component, m_context, m_primarybce, m_bname);
				return;
			}
        }
        
        for(int i = 0; i < deletedAttributes.length; i++) {
            if(deletedAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))	{
        		refreshPeerInfo(m_component, m_context, m_primarybce, m_bname);
				return;
			}
        }
    }


    public static void refreshPeerInfo(BrokerComponent component, IComponentContext context,  IElement primarybce, String bname)
    {
            // The holder is rebuilt from the current configuration of the primary element.
            FTPairPeerInfoHolder holder = ConfigPropertiesPopulator.getFTPairPeerInfoHolder(context, bname, primarybce);
            Hashtable peerInfoTable = component.getPeerInfoTable();
            
            // The old entry is removed first, so a null holder leaves the broker with no entry
            // instead of stale information.
            if(peerInfoTable != null) peerInfoTable.remove(bname);
            
			if(holder != null)
			{
				// The table is created on first use and registered on the component before the
				// first put.
				if(peerInfoTable == null)
				{
					peerInfoTable = new Hashtable();
					component.setPeerInfoTable(peerInfoTable);
				}
				peerInfoTable.put(bname, holder);
			}

			try {
				if(InterbrokerHook.isSet())
					{
						IBConfigBean configBean = Interbroker.getInterbroker().getConfigConnectionMgr().getConfigBean();
						// The holder is passed even when null. Database and I/O failures here are
						// swallowed, so the local table stays updated even if this notification
						// fails.
						configBean.newBroker(bname, holder);
				}
			} catch(EDatabaseException edbe) {
			} catch(IOException ioe) {
			}
	}



}
