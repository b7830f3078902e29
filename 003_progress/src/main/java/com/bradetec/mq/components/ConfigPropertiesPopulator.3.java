package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import progress.message.broker.Acceptor;
import progress.message.broker.FTPairPeerInfoHolder;

public abstract class ConfigPropertiesPopulator 
{

    /**
     * Copies each listed debug key found under BROKER_DEBUG_PARAMETERS into props; absent keys
     * leave any existing value in props as is.
     */
    private static void getBackupDebugConfig(IAttributeSet bdas, Properties props) throws Exception
    {
        Object paramVal = null;

        IAttributeSet bdbgas = (IAttributeSet) bdas.getAttribute("BROKER_DEBUG_PARAMETERS");
        if (bdbgas != null)
        {
            // Properties is a Hashtable and throws on null values, hence each null check before
            // put.
            paramVal = bdbgas.getAttribute("DS_CONFIGURED");
            if (paramVal != null)
                props.put("DS_CONFIGURED", paramVal);

            paramVal = bdbgas.getAttribute("DS_DEBUG");
            if (paramVal != null)
                props.put("DS_DEBUG", paramVal);

            paramVal = bdbgas.getAttribute("BROKER_DEBUG");
            if (paramVal != null)
                props.put("BROKER_DEBUG", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG");
            if (paramVal != null)
                props.put("DEBUG", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_CALLBACK");
            if (paramVal != null)
                props.put("DEBUG_CALLBACK", paramVal);

            paramVal = bdbgas.getAttribute("FLOW_DEBUG");
            if (paramVal != null)
                props.put("FLOW_DEBUG", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_NAME");
            if (paramVal != null)
                props.put("DEBUG_NAME", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_DIAGNOSTICS");
            if (paramVal != null)
                props.put("DEBUG_DIAGNOSTICS", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_THREAD_NAME");
            if (paramVal != null)
                props.put("DEBUG_THREAD_NAME", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_FT_CONNECTIONS");
            if (paramVal != null)
                props.put("DEBUG_FT_CONNECTIONS", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_FILTERS");
            if (paramVal != null)
                props.put("DEBUG_FILTERS", paramVal);
        }
    }

    /**
     * Same keys as the backup variant, read from DEBUG_PARAMETERS; whichever of the two runs later
     * overwrites keys both define.
     */
    private static void getPrimaryDebugConfig(IAttributeSet das, Properties props) throws Exception
    {
        Object paramVal = null;

        IAttributeSet dbgas = (IAttributeSet) das.getAttribute("DEBUG_PARAMETERS");
        if (dbgas != null)
        {
            paramVal = dbgas.getAttribute("DS_CONFIGURED");
            if (paramVal != null)
                props.put("DS_CONFIGURED", paramVal);

            paramVal = dbgas.getAttribute("DS_DEBUG");
            if (paramVal != null)
                props.put("DS_DEBUG", paramVal);

            paramVal = dbgas.getAttribute("BROKER_DEBUG");
            if (paramVal != null)
                props.put("BROKER_DEBUG", paramVal);

            paramVal = dbgas.getAttribute("DEBUG");
            if (paramVal != null)
                props.put("DEBUG", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_CALLBACK");
            if (paramVal != null)
                props.put("DEBUG_CALLBACK", paramVal);

            paramVal = dbgas.getAttribute("FLOW_DEBUG");
            if (paramVal != null)
                props.put("FLOW_DEBUG", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_NAME");
            if (paramVal != null)
                props.put("DEBUG_NAME", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_DIAGNOSTICS");
            if (paramVal != null)
                props.put("DEBUG_DIAGNOSTICS", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_THREAD_NAME");
            if (paramVal != null)
                props.put("DEBUG_THREAD_NAME", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_FT_CONNECTIONS");
            if (paramVal != null)
                props.put("DEBUG_FT_CONNECTIONS", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_FILTERS");
            if (paramVal != null)
                props.put("DEBUG_FILTERS", paramVal);
        }
    }

    /**
     * Adds an ExternalDomainAuthSpiConfig entry to props only for an external domain whose
     * descriptor could be loaded.
     */
    private static void getExternalSecurityDomainInfo( String usersDir, IComponentContext context, Properties props, ConfigurationChangeBindHelper bindHelper)
    {
        // usersDir must contain '/'; the domain directory is everything before the last one, e.g.
        // "/D/users" gives "/D/_MFDomainDescriptor".
        int index = usersDir.lastIndexOf("/");
        String domainDir = usersDir.substring(0,index);
        if (domainDir == null)
            return;
        String descriptorName = domainDir + '/' + "_MFDomainDescriptor";
        IElement element = null;
        try
        {
            // A failed lookup is treated like a missing descriptor: nothing is added and no
            // handlers are bound.
            element = context.getConfiguration(descriptorName, true);
        }
        catch(Exception e)
        { 
            
        }
        if (element == null)
            return;
        ExternalDomainAuthSPIConfig authenticationSPIFactory = new ExternalDomainAuthSPIConfig();
        IAttributeSet	authenticationDomainAttributeSet=element.getAttributes(); // security domain

		AttributeName attributeName = new AttributeName("EXTERNAL");
		// A missing EXTERNAL flag is recorded as false but processing goes on; only an explicit
		// false returns early, before any handler is bound.
		Boolean isExternal = (Boolean) element.getAttribute(attributeName);
		if (isExternal != null) {

			authenticationSPIFactory.setExternalDomainFlag(isExternal);

			if (!isExternal.booleanValue()) {
				// not external. we are done
				return;
			}
		} else
			authenticationSPIFactory.setExternalDomainFlag(Boolean.FALSE);
		
		attributeName = new AttributeName("DOMAIN_NAME");
		String contentString = (String) element.getAttribute(attributeName);
		if (contentString != null)
			authenticationSPIFactory.setExternalDomainName(contentString);
			
		attributeName = new AttributeName("GROUP_MAP");
		IAttributeSet groupMapAttributes = (IAttributeSet) element
				.getAttribute(attributeName);
		if(groupMapAttributes != null){
			HashMap groupMapattributeList = groupMapAttributes.getAttributes();
			if (groupMapattributeList != null) {
				Iterator iter = groupMapattributeList.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					if (key != null) {
						contentString = (String) groupMapattributeList.get(key);
						groupMapattributeList.put(key, contentString);
					}
				}
			} 
			// The attribute set's own map is passed on, and a handler is bound so map changes are
			// picked up.
			authenticationSPIFactory.setGroupMap(groupMapattributeList);
			bindHelper.bindExternalDomainGroupMapChangeHandler(groupMapAttributes);//pick up changes to map
		}
			// now authentication spi
		attributeName = new AttributeName("AUTH_SPI");
		Reference reference = (Reference) element
				.getAttribute(attributeName);
		// With no AUTH_SPI reference, the SPI name, class and classpath stay unset.
		contentString = reference==null ? null : reference.getElementName();
		if (contentString != null) {
			authenticationSPIFactory.setReferenceName(contentString);
			IElement iee = context.getConfiguration(contentString, true);
			if (iee != null) {
				groupMapAttributes = iee.getAttributes();
				if (groupMapAttributes != null) {
					attributeName = new AttributeName("AUTH_SPI_NAME");
					contentString = (String) groupMapAttributes.getAttribute(attributeName);
					if (contentString != null) 
						authenticationSPIFactory.setAuthSPIName(contentString);

					attributeName = new AttributeName("CLASS_NAME");
					contentString = (String) groupMapAttributes.getAttribute(attributeName);
					if (contentString != null)
						authenticationSPIFactory.setClassName(contentString);
						
					attributeName = new AttributeName("CLASSPATH");
					IAttributeList alist = (IAttributeList)groupMapAttributes.getAttribute(attributeName);
					if(alist != null)
						authenticationSPIFactory.setClasspath(alist.getItems());
					bindHelper.bindAuthSPIDefinationChangeHandler(groupMapAttributes);//pick up changes to spi definition
				}
			}
		} 
			// now connect attributes
		attributeName = new AttributeName("AUTH_SPI_CONNECTION_PARAMETERS");

		groupMapAttributes = (IAttributeSet) element
				.getAttribute(attributeName);
		
		if(groupMapAttributes != null){
			authenticationSPIFactory.setAttributeSettings(groupMapAttributes.getAttributes());
			bindHelper.bindAuthSPIAttributeSettingsChangeHandler(groupMapAttributes);//pick up changes to attrib setting
		}
		// Bound on the domain's top-level attributes whatever optional parts were found above.
		bindHelper.bindExternalDomainAuthSPINameChangeHandler(authenticationDomainAttributeSet);
		props.put("ExternalDomainAuthSpiConfig", 
					authenticationSPIFactory);
        
    }    

    /**
     * Must run after BROKER_NAME and ROUTING_NODE_NAME are in props, since both are read from
     * there to check members against this broker.
     */
    private static void getClusterPeerInfo(IComponentContext context, IElement cce, Properties props, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper)
    {
        IAttributeSet das = cce.getAttributes();
        attributesHolder.setTopLevelClusterPeerAttributeSet(das);
        String clusterName = (String) das.getAttribute("CLUSTER_NAME");
        if (clusterName != null)
            props.put("CLUSTER_NAME", clusterName);
        
        String clusterRoutingNodeName = (String) das.getAttribute("ROUTING_NODE_NAME");  
        String brokerName = (String) props.get("BROKER_NAME");
        String routingNodeName = (String) props.get("ROUTING_NODE_NAME");
        
        AttributeName an = new AttributeName("CLUSTER_MEMBERS");
        IAttributeSet peersAS = (IAttributeSet) das.getAttribute(an);
        Hashtable peerInfoTable = new Hashtable();
        if (peersAS != null) {
            Hashtable h = new Hashtable();
            Iterator it = peersAS.getAttributes().entrySet().iterator();
            HashMap brokerNameMap = new HashMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String attributeName = (String)entry.getKey();
                Reference peerBrokerRef = (Reference)entry.getValue();
                String buceStr = peerBrokerRef.getElementName();
                boolean needUpdates = true;
                IElement buce = context.getConfiguration(buceStr, needUpdates);
                IAttributeSet buas = buce.getAttributes();
                String peerBrokerName = (String) buas.getAttribute("BROKER_NAME");
                IAttributeSet peerRAS = (IAttributeSet) buas.getAttribute("BROKER_ROUTING_PARAMETERS");
                String peerRoutingNodeName = (String) peerRAS.getAttribute("ROUTING_NODE_NAME");
                
                // The routing node names must agree only when the cluster sets no routing node
                // name of its own; a mismatch is logged at level 2 and the member is still added.
                if (
                        (
                                clusterRoutingNodeName == null || 
                                clusterRoutingNodeName.length() == 0
                        )
                                && !peerRoutingNodeName.equals(routingNodeName)
                ) {
                    String conflict = MessageFormat.format(prAccessor.getString("CLUSTERED_ROUTING_NODE_NAME_MISMATCH"), 
                                                              peerBrokerName, peerRoutingNodeName, brokerName, routingNodeName, clusterName);
                    context.logMessage(conflict, 2);
                }                
                // Maps each member's attribute name to its broker name so the update handler can
                // resolve later member changes.
                brokerNameMap.put(attributeName, peerBrokerName);
                FTPairPeerInfoHolder holder = getFTPairPeerInfoHolder(context, peerBrokerName, buce);
                h.put(peerBrokerName, holder);
                // Hashtable rejects null values, so members without FT pair info are left out of
                // the peer table.
                if (holder != null )
                    peerInfoTable.put(peerBrokerName, holder);
                bindHelper.bindBrokerAcceptorChangeDelegator(peerBrokerName, buce);
            }
            bindHelper.bindClusterPeerUpdateChangeHandler(clusterName, peersAS, brokerNameMap);
            // Set only when CLUSTER_MEMBERS exists; otherwise props gets no peer table.
            props.put("PEER_INFO_HASHTABLE", peerInfoTable);
        }
    }

    /**
     * Fills the caller's tables in place, keyed by acceptor name, so repeated calls add to the
     * same Vector of URLs for a given acceptor name. A null or empty default routing URL counts as
     * none.
     */
    private static void getPeerAcceptorInfo(IComponentContext context, IElement ace, String peerDefaultRoutingURL, Hashtable peerAcceptorTable, String peerName, boolean isPeerPrimary, Hashtable peerProtocolsTable)
    { 
	    boolean hasPeerDefaultRoutingURL = false;
	    String pdruProtocolType = null;
	    
	    if (peerDefaultRoutingURL != null && !peerDefaultRoutingURL.equals(""))
	    {
		    hasPeerDefaultRoutingURL = true;
	        if (peerDefaultRoutingURL.startsWith("ssl://") || peerDefaultRoutingURL.startsWith("SSL://"))
	        {
	    	    pdruProtocolType = "SSL";
	        }
	        else if (peerDefaultRoutingURL.startsWith("http://") || peerDefaultRoutingURL.startsWith("HTTP://"))
	        {
	    	    pdruProtocolType = "HTTP";
	        }
	        else if (peerDefaultRoutingURL.startsWith("https://") || peerDefaultRoutingURL.startsWith("HTTPS://"))
	        {
	    	    pdruProtocolType = "HTTPS";
	        }
	        else
	        {
	    	    pdruProtocolType = "TCP";
	        }
	    }
	    
        Vector peerURLList = null;

        AttributeName an = new AttributeName("ACCEPTORS");
        IAttributeSet alas = (IAttributeSet) ace.getAttribute(an);
        
        for (Iterator iterator = alas.getAttributes().values().iterator(); iterator.hasNext();)
        {
            Reference ref = (Reference)iterator.next();
            String pbaCID = ref.getElementName();
            IElement pbaCE = context.getConfiguration(pbaCID, true);

            IAttributeSet pbadas = pbaCE.getAttributes();
            String acceptorName = (String) pbadas.getAttribute("ACCEPTOR_NAME");
			
	    	String externalURL = (String) pbadas.getAttribute("ACCEPTOR_EXTERNAL_URL");
	    	if (externalURL != null && externalURL.trim().length() != 0)
	    	{
	    		// A non-blank external URL always wins and is appended to this acceptor's list,
	    		// whether or not a default routing URL exists.
	    		peerURLList = (Vector) peerAcceptorTable.get(acceptorName);
	    		if (peerURLList == null)
	    		{
	        		peerURLList = new Vector();
	        		peerAcceptorTable.put(acceptorName, peerURLList);
	        	}
		
	        	peerURLList.addElement(externalURL);
	    	}
	    	else
	    	{
		        if (hasPeerDefaultRoutingURL)
		        {
			        // With a default routing URL, an acceptor that already has an entry is
			        // skipped, and the continue also skips the DIRECT protocol collection below
			        // for it.
			        peerURLList = (Vector) peerAcceptorTable.get(acceptorName);
			        if (peerURLList != null)
			        	continue;
			        
					String acceptorType = (String) pbadas.getAttribute("ACCEPTOR_TYPE");
				    // TCPS and TUNNELING are narrowed by their URL scheme so they compare with the
				    // default URL's protocol; other types are compared as they stand,
				    // case-insensitively.
				    if (acceptorType.equals("TCPS"))
				    {
				        String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
				        
				        if (acceptorURL.startsWith("ssl://") || acceptorURL.startsWith("SSL://"))
				        {
				        	acceptorType = "SSL";
				        }
				        else
				        {
				        	acceptorType = "TCP";
				        }
				    }
				    else if (acceptorType.equals("TUNNELING"))
				    {
				        String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
				        
				        if (acceptorURL.startsWith("https://") || acceptorURL.startsWith("HTTPS://"))
				        {
				        	acceptorType = "HTTPS";
				        }
				        else
				        {
				        	acceptorType = "HTTP";
				        }
				    }
				    
				    // Only an acceptor whose protocol matches gets the default routing URL, as a
				    // fresh one-element list in place of its own URL.
				    if (acceptorType.equalsIgnoreCase(pdruProtocolType))
				    {
				        peerURLList = new Vector();
						peerURLList.addElement(peerDefaultRoutingURL);
						peerAcceptorTable.put(acceptorName, peerURLList);
				    }
				}
		        else
		        {
			        String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
			        
			        // Everything from the last occurrence of the bind-only suffix onward is cut,
			        // so peers get a plain URL.
			        if (acceptorURL.endsWith(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY))
			        {
			            acceptorURL = acceptorURL.substring(0, acceptorURL.lastIndexOf(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));
			        }
			        
		            peerURLList = (Vector) peerAcceptorTable.get(acceptorName);
		            if (peerURLList == null)
		            {
		        		peerURLList = new Vector();
		        		peerAcceptorTable.put(acceptorName, peerURLList);
		        	}
		
					peerURLList.addElement(acceptorURL);
				}
	    	}
        
		    Hashtable peerProtocols = null;
	        String type  = (String) pbadas.getAttribute("ACCEPTOR_TYPE");
	        // For DIRECT acceptors, maps handler name to handler type; the acceptor gets an entry
	        // only when at least one handler was found.
	        if (type.equals("DIRECT"))
	        {
	        	AttributeName protocolsAttr = new AttributeName("PROTOCOLS");
	        	IAttributeSet protocolsAttrSet = (IAttributeSet) pbadas.getAttribute(protocolsAttr);
	        	if (protocolsAttrSet != null && 
	        		(protocolsAttrSet.getAttributes() != null && !protocolsAttrSet.getAttributes().isEmpty())) 
	        	{
		        	Iterator attribIter = protocolsAttrSet.getAttributes().values().iterator();
		        	while (attribIter.hasNext())
		        	{
			        	ref = (Reference)attribIter.next();
			
				        String hdceCID = ref.getElementName();
				        IElement hdce = context.getConfiguration(hdceCID, true);
				        IAttributeSet das = hdce.getAttributes();
				        String handlerName = (String) das.getAttribute("DIRECT_NAME");
				        String handlerType = (String) das.getAttribute("DIRECT_TYPE");
				        if (peerProtocols == null ) 
				        {
				            peerProtocols = new Hashtable();
				    	}
					   	peerProtocols.put(handlerName, handlerType);
		        	}
	
		        	if (!peerProtocols.isEmpty()) 
			    	{
			    		peerProtocolsTable.put(acceptorName, peerProtocols);
			    	}
	        	}
	        }
        }
    }
}
