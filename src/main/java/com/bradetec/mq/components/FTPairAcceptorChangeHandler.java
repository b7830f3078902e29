/*
 * Reacts to a change of ACCEPTOR_NAME or ACCEPTOR_URL on an acceptor element that belongs to one
 * side of a fault-tolerant broker pair. It picks the peer element to refresh from m_primary and
 * BackupBrokerChangeHandler.isBackup, and passes that peer to
 * BackupBrokerChangeHandler.updateFTPeerInfo. When the broker component's state value is 3, it
 * also tells clients through the broker that acceptors changed. The constructor only stores its
 * arguments; itemModified does all the work.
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
 *  This class handles the acceptor url, or name change.
 *
 */
public class FTPairAcceptorChangeHandler implements IAttributeChangeHandler {

    /**
     * True when the watched acceptor belongs to the primary element passed in as m_primarybce;
     * combined with isBackup to choose the peer to refresh.
     */
    private boolean m_primary = false;
    private String m_configElemName = ""; // the Acceptor Configuration Name
    private String m_bname; // the BCE name which contain the acceptor name
    private IElement m_primarybce; // the Primary BCE
    private IComponentContext  m_context = null;
    
    /**
     * Constructor 
     * 
     */
    FTPairAcceptorChangeHandler(IComponentContext context, IElement primarybce, String bname, boolean primary, String configElemName) 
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
        // When Acceptor URL or name modified
        IDeltaAttributeSet das = (IDeltaAttributeSet) newValue;
    
        // Names are matched case-sensitively. The first match handles the whole delta and returns,
        // so a change to both name and URL triggers one refresh and one notification.
        String[] modifiedNames = das.getModifiedAttributesNames();
        for (int i = 0; i < modifiedNames.length; i++)
        {
            if (modifiedNames[i].equals("ACCEPTOR_NAME") 
             || modifiedNames[i].equals("ACCEPTOR_URL"))
            {
                IElement peerBCE = null;
                // A primary-side change seen on the backup refreshes from the primary element
                // itself. A backup-side change seen on the primary resolves the backup element
                // through the primary's references. In the other two cases no peer is refreshed,
                // but the client notification below still runs.
                if (m_primary && BackupBrokerChangeHandler.isBackup()) {
                    peerBCE = m_primarybce;
                    
                } else if (!m_primary && !BackupBrokerChangeHandler.isBackup()) {
                    IAttributeSet primaryBCEAttSet = m_primarybce.getAttributes();
                    IAttributeSet primaryBCERefSet = (IAttributeSet)primaryBCEAttSet.getAttribute("CONFIG_ELEMENT_REFERENCES");
    
                    Reference peerBCERef = (Reference)primaryBCERefSet.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
                    String peerBCEId = peerBCERef.getElementName();
                    // The backup element is looked up by the name held in the
                    // BACKUP_CONFIG_ELEMENT_REF reference inside CONFIG_ELEMENT_REFERENCES.
                    peerBCE = m_context.getConfiguration(peerBCEId, true);
                }
                if (peerBCE != null) {
                    BackupBrokerChangeHandler.updateFTPeerInfo(m_context, peerBCE);
                }

                // if broker is running
                if ( BrokerComponent.getBrokerComponent().getState().shortValue() == 3)
                {
                    // Only state value 3 triggers the notification, which is passed null.
                    Broker.getBroker().notifyClientsOfAcceptorsChange(null);
                }
                
                return;
            }
        }
    }
}
