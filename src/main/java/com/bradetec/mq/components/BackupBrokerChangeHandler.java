/*
 * Watches the local primary broker's configuration-element references for changes to
 * BACKUP_CONFIG_ELEMENT_REF. On such a change it re-reads the current backup reference from the
 * primary element and mirrors it into the broker component's properties. It then refreshes the
 * fault-tolerant peer acceptor properties through ConfigPropertiesPopulator and, when the broker
 * component's state value is 3, notifies clients that the acceptors changed. The static helpers
 * isBackup, isClustered and updateFTPeerInfo work on those same broker properties, and
 * updateFTPeerInfo can also be called from outside this handler.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;

import java.util.Properties;

import progress.message.broker.Broker;

public class BackupBrokerChangeHandler implements IAttributeChangeHandler
{

    /**
     * The context and primary element are kept so that each refresh can re-read and resolve the
     * backup reference from the current configuration.
     */
    public BackupBrokerChangeHandler(IComponentContext context,
                                     IElement primarybce,
                                     String bname)
    {

        m_context = context;
        m_primarybce = primarybce;
        m_bname = bname;
    }


    public void itemDeleted()
    {
        // nop
    }

    public void itemModified(Object newValue)
    {

        // Requires newValue to be an IDeltaAttributeSet with non-null name arrays; any other value
        // makes the cast or the loops below throw.
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;

        String[] newAttributes = delta.getNewAttributesNames();
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();

        // any change to the backup reference refreshes the backup info
        for (int i = 0; i < newAttributes.length; ++i)
        {
            // The first match in any of the three lists triggers one refresh and returns, so a
            // delta naming the reference several times still refreshes once. The refresh reads the
            // current configuration rather than the delta's values.
            if (newAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))
            {
                updateBackupInfo();
                return;
            }
        }


        for (int i = 0; i < modifiedAttributes.length; ++i)
        {
            if (modifiedAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))
            {
                updateBackupInfo();
                return;
            }
        }

        for (int i = 0; i < deletedAttributes.length; ++i)
        {
            if (deletedAttributes[i].equals("BACKUP_CONFIG_ELEMENT_REF"))
            {
                updateBackupInfo();
                return;
            }
        }
    }

    private void updateBackupInfo()
    {
        Properties props = BrokerComponent.getBrokerComponent().getProperties();
        // With no properties the method returns early, so no properties change and clients are not
        // notified.
        if (props == null) return;

        IAttributeSet das    = m_primarybce.getAttributes();
        // The reference is found two levels down: the primary element's CONFIG_ELEMENT_REFERENCES
        // attribute set, then its BACKUP_CONFIG_ELEMENT_REF entry.
        IAttributeSet cers   = (IAttributeSet) das.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference peerBCERef = (Reference) cers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");

        if (peerBCERef == null)
        {
            // When the backup reference is gone, both the reference and the peer acceptor holder
            // are removed from the properties.
            props.remove("BACKUP_CONFIG_ELEMENT_REF");
            props.remove("FTPEER_ACCEPTOR_HOLDER");
        }
        else
        {
            props.put("BACKUP_CONFIG_ELEMENT_REF",peerBCERef);

            String peerBCEId = peerBCERef.getElementName();
            // The reference's element name is resolved through the context to get the backup
            // element, whose attributes feed the peer acceptor update.
            IElement peerBCE = m_context.getConfiguration(peerBCEId, true);
            updateFTPeerInfo(m_context, peerBCE);
        }

        short state = BrokerComponent.getBrokerComponent().getState().shortValue();
        // Clients are notified only when the broker component's state value is 3, and the
        // notification is sent with a null argument.
        if (state == 3)
        {
            Broker.getBroker().notifyClientsOfAcceptorsChange(null);
        }
    }


    private String m_bname;
    private IElement m_primarybce;
    private IComponentContext m_context = null;

    /**
     * A process counts as backup whenever PRIMARY_CONFIG_ELEMENT_REF is present in the broker
     * properties, whatever its value.
     */
    static boolean isBackup() {
        Properties props = BrokerComponent.getBrokerComponent().getProperties();
        Object primary = props.get("PRIMARY_CONFIG_ELEMENT_REF");
        return (primary != null);
    }

    static boolean isClustered() {
        Properties props = BrokerComponent.getBrokerComponent().getProperties();
        boolean isClustered = false;
        // Any casing of "true" enables clustering; an absent key or any other string gives false.
        // A non-String value would throw ClassCastException at this cast.
        String inCluster = (String) props.get("ENABLE_INTERBROKER");
        if (inCluster != null && inCluster.equalsIgnoreCase("true"))
        {
            isClustered = true;
        }
        return isClustered;
    }

    static void updateFTPeerInfo(IComponentContext context, IElement peerBCE) {
        Properties props = BrokerComponent.getBrokerComponent().getProperties();
        try {
            // A backup populates the primary peer's acceptor settings and a primary populates the
            // backup peer's, each using the peer element's attributes.
            if (isBackup())
            {
                ConfigPropertiesPopulator.getBackupPeerAcceptorConfig(context, peerBCE.getAttributes(), props, isClustered());
            }
            else
            {
                ConfigPropertiesPopulator.getPrimaryPeerAcceptorConfig(context, peerBCE.getAttributes(), props, isClustered());
            }
        } catch (Exception ex) {ex.printStackTrace();}       
    }
}
