/*
 * Keeps this broker's view of cluster membership in step with a delta whose attribute names
 * identify members and whose new values are References to each member broker's configuration
 * element. Removals are handled first: each removed member is dropped from the interbroker config
 * bean and its acceptor change delegator is unbound. If this broker itself was removed, the
 * handler logs that and processes no additions. New members have their broker name read and their
 * peer info rebuilt, are registered with the config bean, and get an acceptor change delegator
 * bound. init must set the static context, broker and attributes holder before any delta is
 * processed.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.db.EDatabaseException;
import progress.message.interbroker.IBConfigBean;
import progress.message.interbroker.Interbroker;

/**
 * Handles the update of the cluster peer elements, when peers are added to
 * or removed from the cluster.
 *
 */
public class ClusterPeerUpdateChangeHandler implements IAttributeChangeHandler
{

    private String m_clusterName;

    private ConfigurationChangeBindHelper m_bindHelper;

    /**
     * Set to this broker's own name by each constructor, and compared against removed members to
     * detect this broker's removal.
     */
    private static String m_brokerName;

    /**
     * Maps each membership attribute name to its broker name. It is filled when members are added
     * and consumed on removal, because a deleted attribute carries no value to read the name from.
     */
    private HashMap m_brokerNames;

    private boolean TRACE = false;

    private static IComponentContext s_context;
    
    private static Broker s_broker;
    
    private static AttributesHolder s_attributesHolder;

    /**
     * Only the first non-null value of each static is kept; later calls never replace it.
     */
    public static void init(IComponentContext context, Broker broker, AttributesHolder attributesHolder) 
    {
        if (s_context == null)
        	s_context = context;
        if (s_broker == null)
        	s_broker = broker;
        if (s_attributesHolder == null)
        	s_attributesHolder = attributesHolder;
    }

    public ClusterPeerUpdateChangeHandler(ConfigurationChangeBindHelper bindHelper, String clusterName,
            HashMap brokerNameMap) 
    {
        m_bindHelper = bindHelper;
        m_clusterName = clusterName;
        m_brokerName = BrokerComponent.getBrokerComponent().getBrokerName();
        m_brokerNames = brokerNameMap;
    }

    public void itemDeleted() {
    }

    /**
     * Synchronized on this handler, so two deltas do not interleave their updates to
     * m_brokerNames. Deltas that arrive before init are dropped, not queued.
     */
    public synchronized void itemModified(Object newValue) 
    {
		// Return immediately if these statics have not yet been initialized 
		if (s_broker == null || s_attributesHolder == null)
			return;
		
        if (newValue == null) {
            return;
        }

        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
        // The live collective name from the agent registrar is used for all config bean updates,
        // not m_clusterName.
        String clusterName = AgentRegistrar.getAgentRegistrar().getCollective();

        // handle removed cluster members (if any)
        String[] removedClusterMembers = delta.getDeletedAttributesNames();
        boolean isBrokerStillInCluster = true;
        if (removedClusterMembers.length > 0) {
        	// will return true if this broker has been removed from the cluster.
        	isBrokerStillInCluster = !handleRemovedClusterMembers(removedClusterMembers, clusterName);
        }

        // this broker was removed from the cluster: log it and stop here
        if (!isBrokerStillInCluster) {
        	String msg = MessageFormat.format(prAccessor.getString("BROKER_REMOVED_FROM_CLUSTER"), m_brokerName);
        	s_context.logMessage(msg, 2);
        	return;
        }
        
        // handle new cluster members (if any)
        String[] newClusterMembers = delta.getNewAttributesNames();
        if (newClusterMembers.length > 0)
        	handleNewClusterMembers(delta, newClusterMembers, clusterName);

    }
    
    private void handleNewClusterMembers(IDeltaAttributeSet delta, String[] newClusterMembers, String clusterName)
    {
        // Fetched once and reused for every new member in the loop.
        IBConfigBean configBean =  Interbroker.getInterbroker().getConfigConnectionMgr().getConfigBean();
        String brokerName = null;
        for (int i = 0; i < newClusterMembers.length; i++) {
        	String attributeName = newClusterMembers[i];
        	brokerName = null;
        	try {
        		Object obj = delta.getNewValue(attributeName);

        		// The new value must be a Reference. Its element name loads the peer's
        		// configuration, and BROKER_NAME is read from that configuration.
        		Reference peerRef = (Reference) obj;
        		String peerCID = peerRef.getElementName();
            	IElement peerConfigElem = s_context.getConfiguration(peerCID, true);
        		IAttributeSet peerDefaultAS = peerConfigElem.getAttributes();
        		brokerName = (String) peerDefaultAS.getAttribute("BROKER_NAME");
        		// Recorded before registration so a later deletion of this attribute can be mapped
        		// back to the broker name.
        		m_brokerNames.put(attributeName, brokerName);  
        		IElement primarybce = peerConfigElem;
        		FTPairPeerInfoHolder holder = ConfigPropertiesPopulator.getFTPairPeerInfoHolder(s_context, brokerName, primarybce);
        		Hashtable peerInfoTable = BrokerComponent.getBrokerComponent().getPeerInfoTable();

        		// The same replace-then-put sequence as refreshPeerInfo: a null holder leaves no
        		// entry for the broker.
        		if(peerInfoTable != null)
        			peerInfoTable.remove(brokerName);

        		if(holder != null)
        		{
        			if(peerInfoTable == null)
        			{
        				peerInfoTable = new Hashtable();
        				BrokerComponent.getBrokerComponent().setPeerInfoTable(peerInfoTable);
        			}
        			peerInfoTable.put(brokerName, holder);
        		}

        		try {
        			// newBroker registers the peer information and addBroker adds the broker to
        			// the cluster. Failures are swallowed, and the delegator is still bound below.
        			configBean.newBroker(brokerName, holder);
        			configBean.addBroker(clusterName, brokerName);  
        		} 
        		catch(EDatabaseException edbe) {}
        		catch(IOException ioe) {}
        		m_bindHelper.bindBrokerAcceptorChangeDelegator(brokerName, primarybce); 
        	}
        	catch (NotModifiedAttException nmae) {		        		
        		// The member is skipped when its value is not modified; the message is printed
        		// only when TRACE is true.
        		if (TRACE) System.out.println("ClusterPeerUpdateChangeHandler.addNewClusterMembers: exception msg = " + nmae.getMessage() + ", broker " + brokerName + " not added to cluster " + clusterName);
        	}        	
        }    	
    }

    private boolean handleRemovedClusterMembers(String[] removedClusterMembers, String clusterName)
    {
    	boolean isThisBrokerRemovedFromCluster = false;
        for (int i = 0; i < removedClusterMembers.length; i++) {
        	String attributeName = removedClusterMembers[i];
        	// remove returns the broker name recorded at addition and clears the entry. Names
        	// absent from the map return null and are skipped.
        	String brokerName = (String) m_brokerNames.remove(attributeName);
        	if (brokerName != null) {
        		// remove this broker from the cluster
            	try {
            		// I/O failure is swallowed, and the delegator unbinding below still runs.
            		Interbroker.getInterbroker().getConfigConnectionMgr().getConfigBean().removeBroker(clusterName, brokerName);
            	}
            	catch (IOException ioe) {}
            	
            	// If this broker was removed, all non-local acceptor delegators are unbound;
            	// otherwise only the departed peer's delegator is unbound.
            	if (brokerName.equals(m_brokerName)) {
            		isThisBrokerRemovedFromCluster = true;
            		m_bindHelper.unbindNonLocalBrokerAcceptorChangeDelegators();
            	}
            	else {
            		m_bindHelper.unbindBrokerAcceptorChangeDelegator(brokerName);
            	}
        	}
        }
        return isThisBrokerRemovedFromCluster;
    }  
}
