/*
 * Reacts to a change of the ACCEPTORS or DEFAULT_ACCEPTORS attribute on an element of a
 * fault-tolerant broker pair. It chooses a peer element from m_primary and
 * BackupBrokerChangeHandler.isBackup, and passes it to updateFTPeerInfo. When the broker
 * component's state value is 3, it tells clients through the broker that acceptors changed. The
 * stored bname and configElemName are not read in itemModified.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;

import progress.message.broker.Broker;

/**
 *  This class handles the acceptors change.
 *
 */
public class FTPairAcceptorsChangeHandler implements IAttributeChangeHandler {

    /**
     * Marks whether the watched acceptors belong to the primary element m_primarybce rather than
     * to its backup.
     */
    private boolean m_primary = false;
    private String m_configElemName = ""; // the Acceptor Configuration Name
    private String m_bname; // the BCE name which contain the acceptors
    private IElement m_primarybce; // the Primary BCE
    private IComponentContext  m_context = null;
    
    /**
     * Constructor 
     * 
     */
    FTPairAcceptorsChangeHandler(IComponentContext context, IElement primarybce, String bname, boolean primary, String configElemName) 
    {
        m_context = context;
        m_primarybce = primarybce;
        m_bname = bname;
        m_configElemName = configElemName;
        m_primary = primary;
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
        // When the acceptors are modified
        IDeltaAttributeSet das = (IDeltaAttributeSet) newValue;
    
        // Compared case-sensitively. The loop stops at the first matching name, so changing both
        // lists in one delta still gives a single refresh and notification.
        String[] modifiedNames = das.getModifiedAttributesNames();
        for (int i = 0; i < modifiedNames.length; i++)
        {
            if (modifiedNames[i].equals("ACCEPTORS") 
             || modifiedNames[i].equals("DEFAULT_ACCEPTORS"))
            {
                IElement peerBCE = null;
                // When this broker is the backup and the primary's acceptors changed, the primary
                // element itself is the peer to refresh. When this broker is the primary and the
                // backup's acceptors changed, the backup element is found through the primary's
                // BACKUP_CONFIG_ELEMENT_REF. Any other combination refreshes no peer.
                if (m_primary && BackupBrokerChangeHandler.isBackup()) {
                    peerBCE = m_primarybce;
                    
                } else if (!m_primary && !BackupBrokerChangeHandler.isBackup()) {
                    IAttributeSet primaryBCEAttSet = m_primarybce.getAttributes();
                    IAttributeSet primaryBCERefSet = (IAttributeSet)primaryBCEAttSet.getAttribute("CONFIG_ELEMENT_REFERENCES");
    
                    Reference peerBCERef = (Reference)primaryBCERefSet.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
                    String peerBCEId = peerBCERef.getElementName();
                    peerBCE = m_context.getConfiguration(peerBCEId, true);
                }
                if (peerBCE != null) {
                    BackupBrokerChangeHandler.updateFTPeerInfo(m_context, peerBCE);
                }                

                // if broker is running
                if ( BrokerComponent.getBrokerComponent().getState().shortValue() == 3)
                {
                    // Runs whether or not a peer was refreshed, but only when the state value is
                    // 3.
                    Broker.getBroker().notifyClientsOfAcceptorsChange(null);
                }

                return;
            }
        }
    }
}
