package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.RemoteSubscriptionHolder;
import progress.message.net.ESocketConfigException;
import progress.message.security.SecurityCache;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;

/**
 * Static helpers that turn broker configuration elements into entries in a Properties object,
 * binding change handlers as they go; the acceptor and security state is held in static fields
 * shared across calls.
 */
public abstract class ConfigPropertiesPopulator
{
	private static Properties m_props;
	private static boolean s_isBackup = false;

	///////////////////////////////////////
	//  Global Subscriptions
	///////////////////////////////////////
	private static void getGlobalSubscriptionConfig(IComponentContext context,IElement remoteSubConfigElem, Properties props, ConfigurationChangeBindHelper bindHelper)
	{
		Vector remoteSubs = new Vector();

		IAttributeSet das = remoteSubConfigElem.getAttributes();

		if(das != null)
		{
			IAttributeSet gsas = (IAttributeSet) das.getAttribute("SUBSCRIPTIONS");

			if(gsas != null)
			{
				// The add handler is bound on the whole SUBSCRIPTIONS set before any entry is
				// read.
				bindHelper.bindAddNewGSRuleChangeHandler(gsas);

				HashMap map = gsas.getAttributes();

				Set set = map.entrySet();

				Iterator it = set.iterator();

				Map.Entry me = null;

				while(it.hasNext())
				{
					me = (Map.Entry)it.next();

					if(me != null)
					{
						IAttributeSet attrs = (IAttributeSet) me.getValue();

						if(attrs != null)
						{
							String topicName = (String) attrs.getAttribute("TOPIC");

							// The remove handler is bound for every entry with attributes. The
							// update handler further down is bound only when NODES is present.
							bindHelper.bindRemoveGSRuleChangeHandler(topicName, attrs);

							RemoteSubscriptionHolder remoteSubHolder = new RemoteSubscriptionHolder(topicName);

							IAttributeSet as = (IAttributeSet) attrs.getAttribute("NODES");

							// A topic with no NODES set gets no holder in the vector, so it does
							// not appear among the global subscriptions.
							if(as != null)
							{
								Iterator iterator = as.getAttributes().values().iterator();

								while(iterator.hasNext())
									remoteSubHolder.addNode((String)iterator.next());

								remoteSubs.addElement(remoteSubHolder);

								bindHelper.bindUpdateGSRuleChangeHandler(topicName, attrs);
							}
						}
					}
				}
			}
		}

		// The vector is always stored, even when it is empty because there are no attributes or no
		// SUBSCRIPTIONS set, so readers of GLOBAL_SUBSCRIPTIONS_VECTOR always find an entry.
		props.put("GLOBAL_SUBSCRIPTIONS_VECTOR", remoteSubs);
	}
	
	///////////////////////////////////////
	//  Replication Connections
	///////////////////////////////////////
	public static ReplicationConnDef getReplicationConnDef(String name, IAttributeSet rcas)
	{
		String protocol = (String) rcas.getAttribute("PROTOCOL");
		
		if (protocol == null)
		{
			protocol = "TCP";
		}
		
		String primaryAddr = (String) rcas.getAttribute("PRIMARY_ADDR");
		
		Integer boxedPrimaryPort = (Integer)rcas.getAttribute("PRIMARY_PORT");
		
		// An absent port falls back to 22506, and the backup port below does the same, so both
		// ends default to the same port.
		int primaryPort = (boxedPrimaryPort != null) ? boxedPrimaryPort.intValue() : 22506;

		String backupAddr = (String) rcas.getAttribute("BACKUP_ADDR");

		Integer boxedBackupPort = (Integer)rcas.getAttribute("BACKUP_PORT");
		
		int backupPort = (boxedBackupPort != null) ? boxedBackupPort.intValue() : 22506;
		
		Integer boxedWeight = (Integer)rcas.getAttribute("WEIGHT");

		// An absent WEIGHT counts as 1.
		int weight = (boxedWeight != null) ? boxedWeight.intValue() : 1;

		ReplicationConnDef conndef = new ReplicationConnDef(name, protocol, primaryAddr, primaryPort, backupAddr, backupPort, weight, null, rcas);
		
		return conndef;
	}

	private static void getReplicationConnectionConfig(IComponentContext context, IElement rcce, Properties props, ConfigurationChangeBindHelper bindHelper) throws ESocketConfigException
	{
		IAttributeSet clas = rcce.getAttributes();
		IAttributeSet clist = (IAttributeSet) clas.getAttribute("REPLICATION_CONNECTIONS");

		bindHelper.bindAddNewReplicationChannelChangeHandler(clist);

		Hashtable replicationConns = new Hashtable();

		Iterator keys = clist.getAttributes().keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			IAttributeSet conn = (IAttributeSet) clist.getAttribute(key);
			String name = (String) conn.getAttribute("NAME");

			ReplicationConnDef conndef = getReplicationConnDef(name, conn);
			// The table is keyed by the NAME attribute, not by the set's key. If two entries share
			// a NAME, the one iterated later replaces the earlier one.
			replicationConns.put(name, conndef);

		}
		props.put("REPLCONNS_TABLE", replicationConns);
	}

	///////////////////////////////////////
	//  Security Groups
	///////////////////////////////////////
	private static HashMap m_externalUsersToInternalGroup = new HashMap();
   
    private static HashMap m_externalGroupsToAdd = new HashMap();

    // adds external users to the embedded user-->group mapping
    private final static void addExternalUsersToInternalGroups(SecurityCache cache)
    {
        // With no external users recorded, the cache is never consulted.
        if(m_externalUsersToInternalGroup.isEmpty())
            return;
    	
    	try
    	{
	        Iterator iter = m_externalUsersToInternalGroup.keySet().iterator();
	        
	        while(iter.hasNext())
	        {
	            String internalGroupName = (String)iter.next();
	            
	            ArrayList externalUsers = (ArrayList)m_externalUsersToInternalGroup.get(internalGroupName);
	            
	            ProgressPrincipal p = cache.getPrincipal(internalGroupName);
	            
	            // Entries with no users are skipped, and so are names that do not resolve to a
	            // ProgressGroup in the cache.
	            if(externalUsers == null || externalUsers.isEmpty() || !(p instanceof ProgressGroup))
	                continue;
	            
	            // its a group
	            ProgressGroup g = (ProgressGroup)p;
	            
	            // add the external users to the group
	            Iterator iterator = externalUsers.iterator();
	            while(iterator.hasNext())
	                g.addMember((Principal)iterator.next());
	                
	                    
	        }
    	}	
    	catch (Exception e)
    	{
    		String s = progress.message.broker.prAccessor.getString("STR360");
    		BrokerComponent.getComponentContext().logMessage(s, 2);
    	}
        
    }
    
    private final static void addExternalGroup(SecurityCache cache)
    {
    	try
	    	{
	        if ( (m_externalGroupsToAdd != null) && (m_externalGroupsToAdd.isEmpty() == false) )
	        {
	            Iterator iter = m_externalGroupsToAdd.keySet().iterator();
		        while(iter.hasNext())
		        {
		            Object key = iter.next();
		            Object value = m_externalGroupsToAdd.get(key);
		            cache.addGroup((ProgressGroup)value);
		         }
	        }
	}
	catch (Exception e)
	{
		String s = progress.message.broker.prAccessor.getString("STR361");
		BrokerComponent.getComponentContext().logMessage(s, 2);
		
	}
    }

    /////////////////////////////////
	//  Acceptors
	//////////////////////////////////
	private static void getFTPeerAcceptorConfig(IComponentContext context, IElement ace,
							Properties props, boolean isClustered) throws ESocketConfigException 
	{
		getAcceptorConfig(context, ace, props, isClustered, "FTPEER_ACCEPTOR_HOLDER", true);
	}
	
	private static void getAcceptorConfig(IComponentContext context, IElement ace,
								Properties props, boolean isClustered) throws ESocketConfigException 
	{
		getAcceptorConfig(context, ace, props, isClustered, "ACCEPTOR_HOLDER", false);
	}
	
	private static void getAcceptorConfig(IComponentContext context, IElement ace,
								Properties props, boolean isClustered,
								String holderKey, boolean isFTPeer) throws ESocketConfigException
	{
		AcceptorHolder holder = new AcceptorHolder();

		IAttributeSet das = ace.getAttributes();

		IAttributeSet hpas = (IAttributeSet)das.getAttribute("HTTP_PARAMETERS");

		IAttributeSet daas = (IAttributeSet)das.getAttribute("DEFAULT_ACCEPTORS");

		IAttributeSet alas = (IAttributeSet)das.getAttribute("ACCEPTORS");

		// HTTP defaults are read only for the regular acceptor set, never for the FT peer set.
		if(hpas != null && !isFTPeer)
			getDefaultHTTPAttributes(hpas, props);

		Reference primaryAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
		String paCID = primaryAcceptorRef.getElementName();

		String iaCID = null;
		Reference interbrokerAcceptorRef = (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
		if (interbrokerAcceptorRef != null)
		{
			iaCID = interbrokerAcceptorRef.getElementName();
		}
		else
		{
			// Without an explicit interbroker acceptor, its config ID is the primary's, so the
			// primary acceptor also serves interbroker traffic.
			iaCID = paCID;
		}

		String defaultRoutingURL = (String) daas.getAttribute("DEFAULT_ROUTING_URL");
		processAcceptorsSet(context, holder, alas, props, paCID, iaCID, isFTPeer);
		// In a cluster an interbroker acceptor must exist. If none was registered while
		// processing, the primary acceptor is reused.
		if (isClustered)
		{
		    Acceptor ia = holder.getInterbrokerAcceptor();
		    if (ia == null)
		    {
		    	Acceptor pa = holder.getPrimaryAcceptor();
		    	holder.setInterbrokerAcceptor(pa);
		    }
		}
		// An empty routing URL is treated the same as an absent one.
		if (defaultRoutingURL != null && "".equals(defaultRoutingURL) == false)
		{
			holder.setDefaultRoutingURL(defaultRoutingURL);
		}

		// The key keeps the FT peer holder and the regular holder apart in the same Properties.
		props.put(holderKey, holder);
	}

	private static void processAcceptorsSet(IComponentContext context, AcceptorHolder holder, IAttributeSet alas,
											Properties mainProps, String paCID, String iaCID, boolean isFTPeer)
										throws ESocketConfigException
	{
		Iterator iterator = alas.getAttributes().values().iterator();

		while (iterator.hasNext())
		{
			Reference ref = (Reference) iterator.next();

			String adceCID = ref.getElementName();

			IElement adce = context.getConfiguration(adceCID, true);
			// One bad acceptor is logged at level 2 and skipped, so the rest of the set is still
			// loaded.
			try
				{
					processAcceptor(context, holder, adce, mainProps, paCID, iaCID, isFTPeer);
				}
			catch (ESocketConfigException e)
				{
					// if there was a problem with this one item, log it and carry on
					context.logMessage("Acceptor configuration failure, trace follows...", e, 2);
				}
		}
	}

	// Loads a single acceptor from its configuration; HTTP tunneling acceptors
	// are not configured dynamically and yield null.
	static Acceptor newAcceptor(IComponentContext context, AcceptorHolder holder, String configID,
            IElement primayBrokerConfig) throws ESocketConfigException	
	{
		IElement acceptorConfig = context.getConfiguration(configID, true);

		// A config ID that resolves to nothing yields null, the same result as a tunneling
		// acceptor.
		if (acceptorConfig == null)
		{
			return null;
		}
        
		if(acceptorConfig.getIdentity().getType().equals("MQ_ACCEPTOR_TUNNELING"))
		{
			IAttributeSet das = acceptorConfig.getAttributes();
			String acceptorName = 	(String) das.getAttribute("ACCEPTOR_NAME");
			String acceptorURL = (String) das.getAttribute("ACCEPTOR_URL");
			context.logMessage(acceptorName + ": dynamic configuration of HTTP acceptor on " + acceptorURL + " not supported, reload required", 2);
			return null;
		}
		
		if(acceptorConfig.getIdentity().getType().startsWith("MQ_ACCEPTOR_DIRECT"))
		{
		}

 		// The primary and interbroker IDs come from the broker's own acceptor element, not from
 		// the element being loaded.
 		IAttributeSet das = BrokerComponent.getComponentContext().getConfiguration(true).getAttributes();
		IAttributeSet cers = (IAttributeSet)das.getAttribute("CONFIG_ELEMENT_REFERENCES");
		
		Reference aref = (Reference)cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
		
		das = context.getConfiguration(aref.getElementName(), true).getAttributes();
		
	    IAttributeSet daas = (IAttributeSet)das.getAttribute("DEFAULT_ACCEPTORS");
		Reference primaryAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
		String paCID = primaryAcceptorRef.getElementName();

		String iaCID = null;
		Reference interbrokerAcceptorRef = (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
		if (interbrokerAcceptorRef != null)
		{
			iaCID = interbrokerAcceptorRef.getElementName();
		}
		else
		{
			iaCID = paCID;
		}

		// This uses the static m_props and s_isBackup, with s_isBackup in the isFTPeer position,
		// instead of values supplied by the caller.
		return processAcceptor(context, holder, acceptorConfig, m_props, paCID, iaCID, s_isBackup);
	}
}
