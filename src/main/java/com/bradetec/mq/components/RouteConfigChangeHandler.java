/*
 * Applies admin configuration changes for one routing connection to a RoutingConnectionInfo, then
 * hands the updated object back to the broker's routing config. itemModified walks the delta in
 * three passes: new names, then modified names, then deleted names. New and modified names go
 * through setAttribute, which reads each value from the delta, while deleted names are reset
 * inline to fixed defaults. WSS_PARAMETERS and WSRM_PARAMETERS carry nested deltas that
 * setAttribute walks again in their own three passes, passing WSS credentials on to resetIdentity.
 * itemDeleted removes the connection by its stored node name and drops the reference, so the
 * handler has nothing left to edit afterwards.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
  * RouteConfigChangeHandler handles routing connection changes issued
  * from admin
 */
public class RouteConfigChangeHandler implements IAttributeChangeHandler
{
    /**
     * The connection this handler edits in place; every itemModified call passes this same object
     * to setRoutingConnection at the end, and itemDeleted sets it to null.
     */
    private RoutingConnectionInfo   m_rci           = null;
    /**
     * Shared by every instance of the handler rather than held per connection.
     */
    private static AttributesHolder s_attributesHolder = null;
    
    public RouteConfigChangeHandler( RoutingConnectionInfo rci, AttributesHolder attributesHolder )
    {
        m_rci = rci;
        // A holder is stored only while none is held yet, so the first non-null holder given to
        // any instance is kept, and later constructions that pass a different one do not replace
        // it.
        if ( s_attributesHolder == null )
        {
            s_attributesHolder = attributesHolder;
        }
    }

    /** 
     * This notification method is called when the attribute item 
     * associated with this handler is deleted from the configuration
     */
    public void itemDeleted()
    {
        // Removal is keyed by the node name currently held in m_rci, so a NODE_NAME change applied
        // earlier through itemModified decides which entry is deleted.
        AgentRegistrar.getAgentRegistrar().getRoutingConfig().deleteRoutingConnection(
                                                                m_rci.getRoutingNodeName());
        // After this, the handler holds no connection for a later itemModified call to edit.
        m_rci = null;
    }

    
    /** 
     * This notification method is called when the attribute item 
     * associated with this handler is created or modified in the configuration using
     * an IDeltaAttributeSet.
     */
    public void itemModified(Object newValue)
    {   
        // A null value is ignored, which leaves both the connection and the routing config
        // untouched.
        if ( newValue == null )
        {
            return;
        }
        // New and modified names both go through setAttribute, which pulls the value from the
        // delta. Deletions are handled inline below because a deleted attribute has no new value
        // to read.
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;

        String[] newAttributes = delta.getNewAttributesNames();
        int len = newAttributes.length;

        String attributeName = null;
        for (int i = 0; i < len; i++) 
        {
            attributeName = newAttributes[ i ]; 
            setAttribute( attributeName, delta );
        }
        
        // Modified names take exactly the same path as new ones, and setAttribute does not
        // distinguish between the two lists.
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        
        len = modifiedAttributes.length;

        attributeName = null;
        for (int i = 0; i < len; i++) 
        {
            attributeName = modifiedAttributes[ i ]; 
            setAttribute( attributeName, delta );
        }
        
        // Deleted attributes reset fields to fixed defaults instead of reading anything from the
        // delta: false for most flags, 0 for timeouts and expirations, and null or "" for names
        // and secrets.
        String[] deletedAttributes = delta.getDeletedAttributesNames();
        
        len = deletedAttributes.length;

        attributeName = null;
        for (int i = 0; i < len; i++) 
        {
            attributeName = deletedAttributes[ i ];
            // Deleting NODE_NAME leaves the stored node name as it was, and itemDeleted still uses
            // that name to find the connection.
            if ( attributeName.equals( "NODE_NAME" ) )
            {
                // nop
            }
            else
            if ( attributeName.equals( "BROKER" ) )
            {
                // The outbound broker name is cleared to null, not to an empty string.
                m_rci.setOutboundBrokerName(null);
            }
            else
            if ( attributeName.equals( "ADVERTISE" ) )
            {
                m_rci.setForwardRoutings(false);
            }
            else
            if ( attributeName.equals( "GLOBAL_SUBSCRIPTION_EXPIRATION" ) )
            {
                m_rci.setGlobalSubscriptionExpiration(0L);
            }
            else
            if ( attributeName.equals( "LOAD_BALANCING" ) )
            {
                m_rci.setLoadBalance(false);
            }
            else
            if ( attributeName.equals( "SEQUENTIAL" ) )
            {
                m_rci.setSequentialLoadBalancing(false);
            }
            else
            if ( attributeName.equals( "STATIC_ROUTING" ) )
            {
                m_rci.setStaticRouting(false);
            }
            else
            if ( attributeName.equals( "IDLE_TIMEOUT" ) )
            {
                // For example, deleting IDLE_TIMEOUT always leaves a timeout of 0, whatever value
                // was set before.
                m_rci.setTimeout(0);
            }
            else
            if ( attributeName.equals( "URLS" ) ||
                 attributeName.equals( "URL" )   )
            {
                // ignored
            }
            else
            if ( attributeName.equals( "GROUP_BY_URL" ) )
            {
                // Unlike the other flags, a deleted GROUP_BY_URL is reset to true, not false.
                m_rci.setGroupByUrl(true);
            }
            else
            if ( attributeName.equals( "USER_NAME" ) )
            {
                // Route credentials are cleared to empty strings here, whereas the WSS credentials
                // further down are cleared to null.
                m_rci.setUserName("");
            }
            else
            if ( attributeName.equals( "USER_PASSWORD" ) )
            {
                m_rci.setPassword("");
            }
            else
            if ( attributeName.equals( "PROXY_URL" ) )
            {
                // A proxy config is replaced as a whole: a new one is built from the old one's
                // parts, and a connection that has no proxy config yet is left as it is.
                IHttpProxyConfig old_pConfig   = m_rci.getProxyConfig();
                if (old_pConfig != null)
                {
                    // This constructor takes null where the other branches take protocol, host and
                    // port, while the old user name and password are carried over.
                    IHttpProxyConfig  new_pConfig = new HttpProxyConfig(null, old_pConfig.getUserName(), old_pConfig.getUserPassword() );
                    m_rci.setProxyConfig(new_pConfig);
                }
            }
            else
            if ( attributeName.equals( "PROXY_USER_NAME" ) )
            {
                // Protocol, host, port and password are kept, and only the user name becomes "".
                IHttpProxyConfig old_pConfig   = m_rci.getProxyConfig();
                if (old_pConfig != null)
                {
                    IHttpProxyConfig  new_pConfig = new HttpProxyConfig(
                            old_pConfig.getProtocol(),old_pConfig.getHost(),
                            old_pConfig.getPort(),"",old_pConfig.getUserPassword() );
                    m_rci.setProxyConfig(new_pConfig);
                }
            }
            else
            if ( attributeName.equals( "PROXY_PASSWORD" ) )
            {
                // Everything except the password is copied, and the password becomes "".
                IHttpProxyConfig old_pConfig   = m_rci.getProxyConfig();
                if (old_pConfig != null)
                {
                    IHttpProxyConfig new_pConfig  = new HttpProxyConfig(
                            old_pConfig.getProtocol(),old_pConfig.getHost(),
                            old_pConfig.getPort(), old_pConfig.getUserName(), "" );
                    m_rci.setProxyConfig(new_pConfig);
                }
            }
            else
            if ( attributeName.equals( "WSS_PARAMETERS" ) )
            {
                // delete all the parameters
                m_rci.setDestinationX509IssuerName(null);
                // Deleting the whole WSS_PARAMETERS set clears all six fields. That equals
                // deleting the two destination certificate fields plus CREDENTIALS inside the
                // nested delta in setAttribute.
                m_rci.setDestinationX509SerialNumber(null);
                m_rci.setUsernameTokenName(null);
                m_rci.setUsernameTokenPassword(null);
                m_rci.setX509Alias(null);
                m_rci.setX509Password(null);
            }
            else
            if ( attributeName.equals( "WSRM_PARAMETERS" ) )
            {
                // delete all the parameters
                m_rci.setRmIdleTimeout(0L);
                // Both values go back to 0, the same result as deleting IDLE_TIMEOUT and
                // SEQUENCE_EXPIRATION separately inside the nested WSRM delta.
                m_rci.setRmSequenceExpiration(0L);
            }
            else
            if ( attributeName.equals( "ROUTING_ACCEPTOR" ) )
            {
            	// The routing acceptor is cleared to "" rather than null.
            	m_rci.setRoutingAcceptor("");
            }
        }

        // This runs after all three passes, even when every list was empty, so the routing config
        // is handed the current m_rci once per call that gets this far.
        AgentRegistrar.getAgentRegistrar().getRoutingConfig().setRoutingConnection(m_rci);
    }


    /**
     * Applies one new or modified top-level attribute to m_rci. Each simple branch reads the value
     * with getNewValue, casts it to the setter's type, and skips null values. It also catches
     * NotModifiedAttException, so an attribute reported as unchanged leaves its field alone. A
     * name that matches no branch does nothing.
     */
    private void setAttribute( String attributeName, IDeltaAttributeSet delta )
    {
        if ( attributeName.equals( "NODE_NAME" ) )
        {
            try
            {
                String nodeName = (String) delta.getNewValue( "NODE_NAME" );
                if ( nodeName != null )
                {
                    // The node name set here is the one itemDeleted later uses to remove the
                    // connection.
                    m_rci.setRoutingNodeName(nodeName);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "BROKER" ) )
        {
            try
            {
                String brokerName = (String)delta.getNewValue( "BROKER" );
                if ( brokerName != null )
                {
                    m_rci.setOutboundBrokerName(brokerName);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "ADVERTISE" ) )
        {
            try
            {
                Boolean advertise = (Boolean)delta.getNewValue( "ADVERTISE" );
                if ( advertise != null )
                {
                    // The Boolean is unboxed for the setter; the null check above keeps a null
                    // value from reaching it.
                    m_rci.setForwardRoutings(advertise);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "GLOBAL_SUBSCRIPTION_EXPIRATION" ) )
        {
            try
            {
                Long globalSubscriptionExpiration = (Long)delta.getNewValue( "GLOBAL_SUBSCRIPTION_EXPIRATION" );
                if ( globalSubscriptionExpiration != null )
                {
                    // GLOBAL_SUBSCRIPTION_EXPIRATION arrives as a Long, while IDLE_TIMEOUT below
                    // arrives as an Integer. A value of any other type fails the cast with a
                    // ClassCastException, which is not caught here.
                    m_rci.setGlobalSubscriptionExpiration(globalSubscriptionExpiration.longValue());
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "LOAD_BALANCING" ) )
        {
            try
            {
                Boolean loadBalance = (Boolean)delta.getNewValue( "LOAD_BALANCING" );
                if ( loadBalance != null )
                {
                    m_rci.setLoadBalance(loadBalance);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "SEQUENTIAL" ) )
        {
            try
            {
                Boolean sequential = (Boolean)delta.getNewValue( "SEQUENTIAL" );
                if ( sequential != null )
                {
                    m_rci.setSequentialLoadBalancing(sequential);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "STATIC_ROUTING" ) )
        {
            try
            {
                Boolean staticRouting = (Boolean)delta.getNewValue( "STATIC_ROUTING" );
                if ( staticRouting != null )
                {
                    m_rci.setStaticRouting(staticRouting);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "IDLE_TIMEOUT" ) )
        {
            try
            {
                Integer idleTimeout = (Integer)delta.getNewValue( "IDLE_TIMEOUT" );
                if ( idleTimeout != null )
                {
                    // The Integer is unboxed with intValue; for example, a value of 30 is stored
                    // as the int 30.
                    m_rci.setTimeout(idleTimeout.intValue());
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
         else
        if ( attributeName.equals( "URLS" ) )
        {
            try
            {
                String urls = (String) delta.getNewValue( "URLS" );
                if ( urls != null )
                {
                    // URLS and URL both feed setConnectionURLs. When a delta holds both, whichever
                    // is applied later in the name list overwrites the other.
                    m_rci.setConnectionURLs(urls);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
         else
        if ( attributeName.equals( "URL" ) )
        {
            try
            {
                String url = (String) delta.getNewValue( "URL" );
                if ( url != null )
                {
                    m_rci.setConnectionURLs(url);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "GROUP_BY_URL" ) )
        {
            try
            {
                Boolean groupByUrl = (Boolean)delta.getNewValue( "GROUP_BY_URL" );
                if ( groupByUrl != null )
                {
                    m_rci.setGroupByUrl(groupByUrl);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "ROUTING_ACCEPTOR" ) )
        {
            try
            {
                String routingAcceptor = (String)delta.getNewValue( "ROUTING_ACCEPTOR" );
                if ( routingAcceptor != null )
                {
                    m_rci.setRoutingAcceptor(routingAcceptor);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "USER_NAME" ) )
        {
            try
            {
                String username = (String)delta.getNewValue( "USER_NAME" );
                if ( username != null )
                {                	
                	// For example, the user name "app.user" becomes "app$user" on that route type,
                	// while every other route type keeps the dots.
                	if (m_rci.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_SONIC && username.indexOf(".") != -1)
                	{
                		// Sonic routes use '$' in place of '.' in user names
						username = username.replace('.','$');
					}
                    m_rci.setUserName(username);
                }    
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "USER_PASSWORD" ) )
        {
            try
            {
                String pwd = (String)delta.getNewValue( "USER_PASSWORD" );
                if ( pwd != null )
                {
                    m_rci.setPassword(pwd);
                }    
            }
            catch( NotModifiedAttException nmae ) {} 
        }
        else
        if ( attributeName.equals( "PROXY_URL" ) )
        {
            try
            {
                // PROXY_URL merges configs: protocol, host and port come from the delta, and the
                // user name and password come from the existing config.
                IHttpProxyConfig old_pConfig   = m_rci.getProxyConfig();
				// The config is built from the whole delta, but each branch takes only the fields
				// it names from it.
				IHttpProxyConfig  new_pConfig = new HttpProxyConfig(delta);
                // When no proxy config exists yet, the config built from the delta is stored as it
                // is.
                if (old_pConfig != null &&
                	new_pConfig != null
                   )
                {
					new_pConfig = new HttpProxyConfig(
							new_pConfig.getProtocol(), new_pConfig.getHost(), new_pConfig.getPort(),
							old_pConfig.getUserName(), old_pConfig.getUserPassword());
					// The merged config replaces the old one entirely rather than being edited in
					// place.
					m_rci.setProxyConfig(new_pConfig);
                }
                else if (new_pConfig != null)
                {
                    m_rci.setProxyConfig(new_pConfig);
                }
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "PROXY_USER_NAME" ) )
        {
            try
            {
                IHttpProxyConfig old_pConfig   = m_rci.getProxyConfig();
				IHttpProxyConfig  new_pConfig = new HttpProxyConfig(delta);
                // Unlike PROXY_URL, a user name change is stored only when a proxy config already
                // exists. Without one, nothing is stored.
                if (old_pConfig != null &&
                	new_pConfig != null
                   )
                {
					// Only getUserName comes from the delta config; protocol, host, port and
					// password stay as they were.
					new_pConfig = new HttpProxyConfig(
							old_pConfig.getProtocol(), old_pConfig.getHost(), old_pConfig.getPort(),
							new_pConfig.getUserName(), old_pConfig.getUserPassword());
					m_rci.setProxyConfig(new_pConfig);
                }
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "PROXY_PASSWORD" ) )
        {
            try
            {
                IHttpProxyConfig old_pConfig   = m_rci.getProxyConfig();
				IHttpProxyConfig  new_pConfig = new HttpProxyConfig(delta);
                // As with the user name, a password change needs an existing proxy config, or it
                // is dropped.
                if (old_pConfig != null &&
                	new_pConfig != null
                   )
                {
					// Only the password comes from the delta config, and every other field is kept
					// from the old one.
					new_pConfig = new HttpProxyConfig(
							old_pConfig.getProtocol(), old_pConfig.getHost(), old_pConfig.getPort(),
							old_pConfig.getUserName(), new_pConfig.getUserPassword());
					m_rci.setProxyConfig(new_pConfig);
                }
            }
            catch( NotModifiedAttException nmae ) {}
        }
        else
        if ( attributeName.equals( "WSS_PARAMETERS" ) )
        {
            // WSS_PARAMETERS holds a nested delta whose lists are applied deleted first, then
            // modified, then new. That is the reverse of the top-level order in itemModified.
            IDeltaAttributeSet wssDelta = null;
            String[] deletedAttributes = null;
            String[] modifiedAttributes = null;
            String[] newAttributes = null;
            
            try
            {
                // get the delta object for WSS_PARAMETERS
                wssDelta = (IDeltaAttributeSet) delta.getNewValue( "WSS_PARAMETERS" );
                deletedAttributes = wssDelta.getDeletedAttributesNames();            
                modifiedAttributes = wssDelta.getModifiedAttributesNames();
                newAttributes = wssDelta.getNewAttributesNames();
            }
            catch( NotModifiedAttException nmae ) {}
            
            String wssAttributeName = null;  
            
            // for deleted attributes
            for (int i=0; i<deletedAttributes.length; i++)
            {
                wssAttributeName = deletedAttributes[i];
                // Deleting the issuer name or issuer number clears just that one field, while
                // deleting CREDENTIALS clears all four credential fields.
                if ( wssAttributeName.equals( "DESTINATION_CERTIFICATE_ISSUER_NAME" ) )
                {
                    m_rci.setDestinationX509IssuerName(null);
                }
                else
                if ( wssAttributeName.equals( "DESTINATION_CERTIFICATE_ISSUER_NUMBER" ) )
                {
                    m_rci.setDestinationX509SerialNumber(null);
                }
                else
                if ( wssAttributeName.equals( "CREDENTIALS" ) )
                {
                    // delete the credentials parameters
                    m_rci.setUsernameTokenName(null);
                    m_rci.setUsernameTokenPassword(null);
                    m_rci.setX509Alias(null);
                    m_rci.setX509Password(null);
                }
            }
        
            // for modified attributes
            for (int i=0; i<modifiedAttributes.length; i++)
            {
                wssAttributeName = modifiedAttributes[i];
                try
                {
                    if ( wssAttributeName.equals( "DESTINATION_CERTIFICATE_ISSUER_NAME" ) )
                    {
                        // A modified value is stored even when it is null, because this nested
                        // path has no null check, unlike the top-level attributes.
                        m_rci.setDestinationX509IssuerName((String)wssDelta.getNewValue( wssAttributeName ));
                    }
                    else
                    if ( wssAttributeName.equals( "DESTINATION_CERTIFICATE_ISSUER_NUMBER" ) )
                    {
                        m_rci.setDestinationX509SerialNumber((String)wssDelta.getNewValue( wssAttributeName ));
                    }
                    else
                    if ( wssAttributeName.equals( "CREDENTIALS" ) )
                    {
                        // modify the credentials parameters
                        IDeltaAttributeSet serviceCredentialsDelta = null;
                        String[] credentialsDeleted = null;
                        String[] credentialsModified = null;
                        String[] credentialsNew = null;
                        try 
                        {
                            // A modified CREDENTIALS entry is itself a delta. If it cannot be
                            // read, serviceCredentialsDelta stays null and resetIdentity returns
                            // without changing anything.
                            serviceCredentialsDelta = (IDeltaAttributeSet) wssDelta.getNewValue("CREDENTIALS");
                            credentialsDeleted = serviceCredentialsDelta.getDeletedAttributesNames();            
                            credentialsModified = serviceCredentialsDelta.getModifiedAttributesNames();
                            credentialsNew = serviceCredentialsDelta.getNewAttributesNames();
                        }
                        catch( NotModifiedAttException nmae ) {}
                                                
                        // resetIdentity applies the credentials delta field by field, so
                        // credential fields the delta does not mention keep their current values.
                        resetIdentity(serviceCredentialsDelta, credentialsDeleted, credentialsModified, credentialsNew);
                    }
                }
                catch( NotModifiedAttException nmae ) {}
            }
            
            // for new attributes
            for (int i=0; i<newAttributes.length; i++)
            {
                wssAttributeName = newAttributes[i];
                try
                {
                    if ( wssAttributeName.equals( "DESTINATION_CERTIFICATE_ISSUER_NAME" ) )
                    {
                        m_rci.setDestinationX509IssuerName((String)wssDelta.getNewValue( wssAttributeName ));
                    }
                    else
                    if ( wssAttributeName.equals( "DESTINATION_CERTIFICATE_ISSUER_NUMBER" ) )
                    {
                        m_rci.setDestinationX509SerialNumber((String)wssDelta.getNewValue( wssAttributeName ));
                    }
                    else
                    if ( wssAttributeName.equals( "CREDENTIALS" ) )
                    {
                        try 
                        {
                            // A newly added CREDENTIALS set is read whole: all four values are
                            // fetched directly, and a null value clears its field. If one fetch
                            // throws NotModifiedAttException, the fields set before it keep their
                            // new values and the rest are skipped.
                            IDeltaAttributeSet serviceCredentialsDelta = (IDeltaAttributeSet) wssDelta.getNewValue("CREDENTIALS");
                            String pwd = null;
                            m_rci.setUsernameTokenName((String)serviceCredentialsDelta.getNewValue("USERNAMETOKEN_USERNAME"));
                            pwd = (String)serviceCredentialsDelta.getNewValue("USERNAMETOKEN_PASSWORD");
                            // Passwords are stored as char arrays; a null string stays null
                            // instead of becoming an empty array.
                            m_rci.setUsernameTokenPassword(pwd == null? null : pwd.toCharArray());
                            m_rci.setX509Alias((String)serviceCredentialsDelta.getNewValue("X509TOKEN_ALIAS"));
                            pwd = (String)serviceCredentialsDelta.getNewValue("X509TOKEN_PASSWORD");
                            m_rci.setX509Password(pwd == null? null : pwd.toCharArray());
                        }
                        catch( NotModifiedAttException nmae ) {}                    	
                    }
                }
                catch( NotModifiedAttException nmae ) {}
            }        
        }
        else // WSRM_PARAMETERS
        if ( attributeName.equals( "WSRM_PARAMETERS" ) )
        {
            // WSRM_PARAMETERS uses the same nested-delta pattern as WSS, applied deleted first,
            // then modified, then new, with each deleted value reset to 0.
            IDeltaAttributeSet wsrmDelta = null;
            String[] deletedAttributes = null;
            String[] modifiedAttributes = null;
            String[] newAttributes = null;
            
            try
            {
                // get the delta object for WSRM_PARAMETERS
                wsrmDelta = (IDeltaAttributeSet) delta.getNewValue( "WSRM_PARAMETERS" );
                deletedAttributes = wsrmDelta.getDeletedAttributesNames();            
                modifiedAttributes = wsrmDelta.getModifiedAttributesNames();
                newAttributes = wsrmDelta.getNewAttributesNames();
            }
            catch( NotModifiedAttException nmae ) {}
            
            String wsrmAttributeName = null;  
            
            // for deleted attributes
            for (int i=0; i<deletedAttributes.length; i++)
            {
                wsrmAttributeName = deletedAttributes[i];
                if ( wsrmAttributeName.equals( "IDLE_TIMEOUT" ) )
                {
                    m_rci.setRmIdleTimeout(0L);
                }
                else
                if ( wsrmAttributeName.equals( "SEQUENCE_EXPIRATION" ) )
                {
                    m_rci.setRmSequenceExpiration(0L);
                }
            }
        
            // for modified attributes
            for (int i=0; i<modifiedAttributes.length; i++)
            {
                wsrmAttributeName = modifiedAttributes[i];
                try
                {
                    if ( wsrmAttributeName.equals( "IDLE_TIMEOUT" ) )
                    {
                        // The value arrives as an Integer, and its int is widened to the long the
                        // setter takes; for example, 60 is stored as 60L.
                        m_rci.setRmIdleTimeout(((Integer)wsrmDelta.getNewValue( wsrmAttributeName )).intValue());
                    }
                    else
                    if ( wsrmAttributeName.equals( "SEQUENCE_EXPIRATION" ) )
                    {
                        m_rci.setRmSequenceExpiration(((Integer)wsrmDelta.getNewValue( wsrmAttributeName )).intValue());
                    }
                }
                catch( NotModifiedAttException nmae ) {}
            }
            
            // for new attributes
            for (int i=0; i<newAttributes.length; i++)
            {
                wsrmAttributeName = newAttributes[i];
                try
                {
                    if ( wsrmAttributeName.equals( "IDLE_TIMEOUT" ) )
                    {
                        m_rci.setRmIdleTimeout(((Integer)wsrmDelta.getNewValue( wsrmAttributeName )).intValue());
                    }
                    else
                    if ( wsrmAttributeName.equals( "SEQUENCE_EXPIRATION" ) )
                    {
                        m_rci.setRmSequenceExpiration(((Integer)wsrmDelta.getNewValue( wsrmAttributeName )).intValue());
                    }
                }
                catch( NotModifiedAttException nmae ) {}
            }
        }        
    }

    /**
     * Resets identity parameters of m_rci routing connection.
     * 
     * @param delta the credentials delta set of attributes
     * @param deletedAttributes the names of the attributes that were deleted
     * @param modifiedAttributes the names of the attributes whose values have been modified
     * @param newAttributes the names of the attributes whose values are new
     */
    private void resetIdentity(IDeltaAttributeSet delta, 
                               String[] deletedAttributes, 
                               String[] modifiedAttributes, 
                               String[] newAttributes)
    {
        // A null delta means the credentials set could not be read, so no field is changed.
        if (delta == null)
        {
            return;        
        }

        // The same pwd variable is reused for both passwords, and each one is converted to a char
        // array, or kept as null, just before it is stored.
        String pwd = null;
        
        // for new attributes
        for (int i=0; i<newAttributes.length; i++)
        {
            // Credential names are matched ignoring case, unlike the exact equals matching used
            // everywhere else in this file.
            if (newAttributes.length > i && newAttributes[i].equalsIgnoreCase("USERNAMETOKEN_USERNAME"))
            {
                try 
                {
                    m_rci.setUsernameTokenName((String)delta.getNewValue(newAttributes[i]));
                } 
                catch (NotModifiedAttException e) {} 
            }
            else if (newAttributes.length > i && newAttributes[i].equalsIgnoreCase("USERNAMETOKEN_PASSWORD"))
            {
                try 
                {
                    pwd = (String)delta.getNewValue(newAttributes[i]);
                    m_rci.setUsernameTokenPassword(pwd == null? null : pwd.toCharArray());
                }
                catch (NotModifiedAttException e) {} 
            }
            else if (newAttributes.length > i && newAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS"))
            {
                try 
                {
                    m_rci.setX509Alias((String)delta.getNewValue(newAttributes[i]));
                } 
                catch (NotModifiedAttException e) {} 
            }
            else if (newAttributes.length > i && newAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD"))
            {
                try 
                {
                    pwd = (String)delta.getNewValue(newAttributes[i]);
                    m_rci.setX509Password(pwd == null? null : pwd.toCharArray());
                } 
                catch (NotModifiedAttException e) {} 
            }
        }
        
        // for modified attributes
        for (int i=0; i<modifiedAttributes.length; i++)
        {
            if (modifiedAttributes.length > i && modifiedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_USERNAME"))
            {
                try 
                {
                    m_rci.setUsernameTokenName((String)delta.getNewValue(modifiedAttributes[i]));
                } 
                catch (NotModifiedAttException e) {} 
            }
            else if (modifiedAttributes.length > i && modifiedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_PASSWORD"))
            {
                try 
                {
                    pwd = (String)delta.getNewValue(modifiedAttributes[i]);
                    m_rci.setUsernameTokenPassword(pwd == null? null : pwd.toCharArray());
                }
                catch (NotModifiedAttException e) {} 
            }
            else if (modifiedAttributes.length > i && modifiedAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS"))
            {
                try 
                {
                    m_rci.setX509Alias((String)delta.getNewValue(modifiedAttributes[i]));
                } 
                catch (NotModifiedAttException e) {} 
            }
            else if (modifiedAttributes.length > i && modifiedAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD"))
            {
                try 
                {
                    pwd = (String)delta.getNewValue(modifiedAttributes[i]);
                    m_rci.setX509Password(pwd == null? null : pwd.toCharArray());
                } 
                catch (NotModifiedAttException e) {} 
            }
        }
        
        // for deleted attributes
        for (int i=0; i<deletedAttributes.length; i++)
        {
            if (deletedAttributes.length > i && deletedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_USERNAME"))
            {
                m_rci.setUsernameTokenName(null);
            }
            else if (deletedAttributes.length > i && deletedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_PASSWORD"))
            {
                m_rci.setUsernameTokenPassword(null);
            }
            else if (deletedAttributes.length > i && deletedAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS"))
            {
                m_rci.setX509Alias(null);
            }
            else if (deletedAttributes.length > i && deletedAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD"))
            {
                m_rci.setX509Password(null);
            }
        }
    }

}
