package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.HTTPDirectInboundProtocolHolder;

/**
 * All state here is static, so the bind helper and the loading flag are shared by every caller of
 * these helpers.
 */
public abstract class ConfigPropertiesPopulator {
	
    //
    // Fields
    //
	
    private static ConfigurationChangeBindHelper s_bindHelper = null;

	// while false, the creation of each URL entry is logged
	private static boolean m_isLoadingFromDS = true;
	
        
	/*
	 * Create the URL Entries for SOAP inbound
	 */
	private static HTTPDirectInboundProtocolHolder getSOAPURLEntries(IComponentContext context,
		String handlerName, IAttributeSet urlSet, HTTPAcceptor httpAcceptor) {
		// Every value in urlSet must be a Reference naming a URL config element. HashMap iteration
		// order is unspecified, so entries are added in no fixed order. An empty set yields an
		// empty holder keyed by the acceptor's config ID.
		Reference urlRef = null;
		String urlceCID = null;
		IElement urlCE = null;
		HTTPDirectInboundEntry entry = null;
		
		HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder =
			new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
    	HashMap map = urlSet.getAttributes();
    	for (Iterator iter = map.values().iterator(); iter.hasNext();) {
			urlRef = (Reference) iter.next();
			urlceCID = urlRef.getElementName();
			
			//get the config element
			urlCE = context.getConfiguration( urlceCID, true);
			
			// process the element
			entry = processSOAPURLEntry(context, urlCE, handlerName, httpAcceptor);    	
    		
        	inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);
    	}
    	
    	return inboundDirectProtocolHolder;    	
	} // getSOAPURLEntries()

	
	/*
	 * Process SOAP URL entry
	 */
	static HTTPDirectInboundEntry processSOAPURLEntry(IComponentContext context, IElement element,
													  String handlerName, HTTPAcceptor httpAcceptor)
	{	
		// Builds one SOAP URL entry from a config element. It configures undelivered handling and,
		// for WS, WS Security, then binds the entry for config changes. Each mode reads and
		// defaults only its own attributes.
		IAttributeSet das = null;
		String elementType = null;
		String requestMode = null;
		// request mode specific
		Long timeout = null;
		String user = null;
		String pwd = null;
		String deliveryMode = null;
		// sending message to destination
		String destinationType = null;
		String destinationName = null;
		Integer priority = null;
		Long ttl = null;
		Boolean notifyUndelivered = null;
		Boolean preserveUndelivered = null;
		
		// URL specific
		String url = null;		
		// http authentication
		Boolean httpBasic = null;
		Boolean sslCertificate = null;
		Boolean configUser = null;
		
		HTTPDirectInboundEntry entry = null;
		
		das = element.getAttributes();
		
		IElementIdentity id = element.getIdentity();
		//get the type
		elementType = id.getType();

		//get the request mode for this URL element
		requestMode = null;
		// Callers must pass one of these five element types. Any other type leaves requestMode
		// null, and the requestMode.equals calls below then throw NullPointerException.
		if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY"))
			requestMode = "Oneway";	
		else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY"))
			requestMode = "ContentReply";
		else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE"))
			requestMode = "Receive";
		else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND"))
			requestMode = "Send";
		else if (elementType.equals("MQ_WS_PROTOCOL_URL_ENDPOINT"))
			requestMode = "WS";								
		
		//get URL
	    url = (String) das.getAttribute("URL");

	    // get connection authentication
		user = (String) das.getAttribute("USER");
		pwd = (String) das.getAttribute("PASSWORD");	    	    
		
	    // get destination properties
		deliveryMode = (String) das.getAttribute("DELIVERY_MODE");
		destinationType = (String) das.getAttribute("DESTINATION_TYPE");
		destinationName = (String) das.getAttribute("DESTINATION_NAME");
		
		// get notify undelivered option
		notifyUndelivered = (Boolean) das.getAttribute( "NOTIFY_UNDELIVERED" );
		preserveUndelivered = (Boolean) das.getAttribute( "PRESERVE_UNDELIVERED" );
	    
	    // get specific request modes properties
	    if (requestMode.equals("Oneway"))
	    {
	    	// get TTL
	    	ttl = (Long) das.getAttribute("TIME_TO_LIVE");
	    	// A Oneway entry has no timeout; TTL defaults to 60000 and priority to 4.
	    	if (ttl == null)
	    		ttl = new Long (60000);	    		    	
	    	
			// get priority
			priority = (Integer) das.getAttribute("PRIORITY");
			if (priority == null)
				priority = new Integer (4);
	    }
	    else if (requestMode.equals("ContentReply"))
	    {
			// get timeout
	    	timeout = (Long) das.getAttribute("TIMEOUT");
	    	// ContentReply defaults are TIMEOUT 60, PRIORITY 4 and TIME_TO_LIVE 60000.
	    	if (timeout == null)
	    		timeout = new Long (60);

			// get priority
			priority = (Integer) das.getAttribute("PRIORITY");
			if (priority == null)
				priority = new Integer (4);
			
	    	// get TTL
	    	ttl = (Long) das.getAttribute("TIME_TO_LIVE");
	    	if (ttl == null)
	    		ttl = new Long (60000);	   	    	
	    }
	    else if (requestMode.equals("Receive"))
	    {
			// get timeout
	    	timeout = (Long) das.getAttribute("TIMEOUT");
	    	// Receive reads only a timeout, defaulting to 3; priority and TTL stay null.
	    	if (timeout == null)
	    		timeout = new Long (3);
	    }
	    else if (requestMode.equals("WS"))
	    {
			// get timeout
	    	timeout = (Long) das.getAttribute("TIMEOUT");
	    	if (timeout == null)
	    		timeout = new Long (60);

			// get priority
			priority = (Integer) das.getAttribute("PRIORITY");
			if (priority == null)
				priority = new Integer (4);
			
	    	// get TTL
	    	ttl = (Long) das.getAttribute("TIME_TO_LIVE");
	    	// Unlike Oneway and ContentReply, a WS entry's TTL defaults to 0 rather than 60000.
	    	if (ttl == null)
	    		ttl = new Long (0);
	    }
	    	
		// get HTTP authentication parameters
	    IAttributeSet as = (IAttributeSet) das.getAttribute("AUTHENTICATION");
	    if( as != null )
	    {
	    	// get authentication parameters
	    	httpBasic = (Boolean) as.getAttribute("HTTP_BASIC");
	    	sslCertificate = (Boolean) as.getAttribute("SSL_CERTIFICATE");
	    	configUser = (Boolean) as.getAttribute("CONFIG_USER");
	    	// Inside an AUTHENTICATION set only CONFIG_USER gets a default. HTTP_BASIC and
	    	// SSL_CERTIFICATE may stay null.
	    	if( configUser == null )
	    	{
	    		configUser = new Boolean(true);
	    	}
	    }
	    else
	    {
	    	// use default values
	    	httpBasic = Boolean.FALSE;
	    	// With no AUTHENTICATION set, HTTP basic and SSL certificate authentication are off.
	    	// CONFIG_USER is true, the same default used when the set omits it.
	    	sslCertificate = Boolean.FALSE;
	    	configUser = new Boolean( true );
	    }
	    
	    
	    // For Send, no branch above reads timeout, priority or TTL, so they reach the constructor
	    // as null. The two nulls after notifyUndelivered fill the slots the JMS path uses for
	    // duplicate detection and the HTTP header flag.
	    entry = new HTTPDirectInboundEntry ( url, deliveryMode,
				destinationType, destinationName, priority, ttl,
				user, pwd, requestMode, timeout, preserveUndelivered,
				notifyUndelivered, null, null, httpBasic, sslCertificate, configUser );	
	    
	    //configure for dead letter if needed
	    configureHTTPDirectUndelivered( entry, das );	    

	    // configure WS security
	    if( requestMode.equals( "WS" ) ) {
	    	// SOAP_ROLES and WSDL_LOCATION get no defaults and may be passed on as null.
	    	String soapRoles = (String) das.getAttribute( "SOAP_ROLES" );
	    	String wsdlLocation = (String) das.getAttribute( "WSDL_LOCATION" );
	    	entry.configureWS( soapRoles, wsdlLocation );
	    	
            Boolean mapCertificateToUserName = (Boolean) das.getAttribute( "MAP_CERTIFICATE_TO_USERNAME" );
            if( mapCertificateToUserName == null )
            {
            	mapCertificateToUserName = new Boolean( true );
            }

            // Set when a service trust store is configured, or when an X.509 alias comes with a
            // non-empty password. Either one alone is enough.
            boolean configureWSS = false;  // indicates whether WS Security should be configured for this entry
            String keyStoreFormat = null;
            String keyStoreLocation = null;
            String keyStorePassword = null;		            
    		IAttributeSet serviceTrustStore = (IAttributeSet) das.getAttribute( "SERVICE_TRUST_STORE" );
    		if( serviceTrustStore != null ) {
    			configureWSS = true;
            	keyStoreFormat = (String) serviceTrustStore.getAttribute( "KEYSTORE_FORMAT" );
            	keyStoreLocation = (String) serviceTrustStore.getAttribute( "KEYSTORE_LOCATION" );
            	keyStorePassword = (String) serviceTrustStore.getAttribute( "KEYSTORE_PASSWORD" );
    		}

    		String x509Alias = null;
    		String x509Pwd = null;
            IAttributeSet credentials = (IAttributeSet) das.getAttribute( "CREDENTIALS" );
            if( credentials != null ) {
            	// An empty alias counts as none: no password is read, and the credentials do not
            	// enable WS Security.
            	x509Alias = (String)credentials.getAttribute( "X509TOKEN_ALIAS" );
            	if( x509Alias != null && x509Alias.length() > 0)
            	{
            		// An alias whose password is missing or empty is only logged at level 2. It
            		// does not enable WS Security by itself.
            		x509Pwd = (String)credentials.getAttribute( "X509TOKEN_PASSWORD" );
            		// empty X509TOKEN PASSWORD is not allowed
            		if(x509Pwd == null || x509Pwd.length() == 0)
            		{
            	        BrokerComponent.getComponentContext().logMessage(
                                "Private key password for the X.509 token cannot be null or empty string.",
                                2);
            		} else 
            		{
            			// WS Security should be configured if at least one form of credentials is specified
            			configureWSS = true;
            		}
            		
            	}
            	
            }
            
            if( configureWSS )
            {
                // A KeyStoreException is logged at level 3; the entry is still bound and returned.
                try {
                	entry.configureWSSecurity( keyStoreFormat, keyStoreLocation, keyStorePassword, mapCertificateToUserName, x509Alias, x509Pwd );
                } catch (KeyStoreException ex) {
                    BrokerComponent.getComponentContext().logMessage(ex.getMessage(), 3);
                }
            }
	    }
	    
	    
	    // bind to change handler for config change
	    if( requestMode.equals( "WS" ) ) {
	    	// WS entries are not bound for config changes when isFTPeerAcceptor() is true. Every
	    	// other mode is always bound.
	    	if (!httpAcceptor.isFTPeerAcceptor())
	    		s_bindHelper.bindDirectURLWSConfigChangeHandler( das, entry, handlerName, httpAcceptor );
	    } else {
	    	// s_bindHelper is declared null, so it has to be assigned before any entry reaches a
	    	// bind call.
	    	s_bindHelper.bindDirectURLConfigChangeHandler( das, entry, handlerName, httpAcceptor );
	    }
	    // m_isLoadingFromDS starts true, so entries created during the initial load are not
	    // logged.
	    if( m_isLoadingFromDS == false )
	    {
	    	context.logMessage("HttpDirect SOAP url entry \"" + url +  "\" is created ", 3);
	    }

	    return entry;
	}// processSOAPURLEntry()
	
	
	/**
	 * Create the URL Entries for JMS inbound
	 */
	private static HTTPDirectInboundProtocolHolder getJMSURLEntries(IComponentContext context,
		String handlerName, IAttributeSet urlSet, HTTPAcceptor httpAcceptor) {
		// Same walk as getSOAPURLEntries, building JMS entries instead. An empty urlSet gives a
		// holder with no inbound entries.
		Reference urlRef = null;
		String urlceCID = null;
		IElement urlCE = null;
		HTTPDirectInboundEntry entry = null;
		
		HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder =
			new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
    	HashMap map = urlSet.getAttributes();
    	for (Iterator iter = map.values().iterator(); iter.hasNext();) {
			urlRef = (Reference) iter.next();
			urlceCID = urlRef.getElementName();
			
			//get the config element
			urlCE = context.getConfiguration( urlceCID, true);
			
			// get the entry
			entry = processJMSURLEntry(context, urlCE, handlerName, httpAcceptor);    	
    		
			// add to the inbound protocols holder, the holder can be empty, means no inbound
	    	inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);

    	}
    	
    	return inboundDirectProtocolHolder;
    	
	} // getJMSURLEntries()


	/*
	 * Process JMS URL entry
	 */
	static HTTPDirectInboundEntry processJMSURLEntry(IComponentContext context, IElement element,
													 String handlerName, HTTPAcceptor httpAcceptor)
	{	
		IAttributeSet das = null;
		String elementType = null;
		String requestMode = null;
		// request mode specific
		Long timeout = null;
		String url = null;
		String user = null;
		Boolean duplicateDetection = null;
		Boolean httpHeader = null;
		Boolean httpBasic = null;
		Boolean sslCertificate = null;
		Boolean configUser = null;

		HTTPDirectInboundEntry entry = null;
		
		das = element.getAttributes();
		
		IElementIdentity id = element.getIdentity();
		//get the type
		elementType = id.getType();

		//get URL
	    url = (String) das.getAttribute("URL");
		user = (String) das.getAttribute("USER");
		
    	// get authentication parameters
	    IAttributeSet as = (IAttributeSet) das.getAttribute("AUTHENTICATION");
		// The JMS path reads AUTHENTICATION with no fallback, so a JMS URL element without that
		// set throws NullPointerException here. The SOAP path uses defaults instead. HTTP_HEADER,
		// HTTP_BASIC and SSL_CERTIFICATE may stay null; only CONFIG_USER defaults to true.
		httpHeader = (Boolean) as.getAttribute("HTTP_HEADER");
    	httpBasic = (Boolean) as.getAttribute("HTTP_BASIC");
    	sslCertificate = (Boolean) as.getAttribute("SSL_CERTIFICATE");
    	configUser = (Boolean) as.getAttribute("CONFIG_USER");
    	if (configUser == null) {
    		configUser = new Boolean(true);
    	}

		//get the request mode for this URL element
		requestMode = null;
		// Only the two send types read DUPLICATE_DETECT. ContentReply alone gets a timeout,
		// defaulting to 1, whereas the SOAP ContentReply default is 60. An unknown type leaves
		// requestMode null and passes it to the entry unchanged.
		if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY")) {
			requestMode = "Oneway";
			duplicateDetection = (Boolean) das.getAttribute( "DUPLICATE_DETECT" );
		} else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY")) {
			requestMode = "ContentReply";
			duplicateDetection = (Boolean) das.getAttribute( "DUPLICATE_DETECT" );
	    	timeout = (Long) das.getAttribute("TIMEOUT");
	    	if (timeout == null) {
	    		timeout = new Long (1);
	    	}
		} else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE")) {
			requestMode = "Receive";
		}
		
		// JMS entries carry no delivery mode, destination, priority, TTL, password or undelivered
		// flags; those slots are null.
		entry = new HTTPDirectInboundEntry ( url, null, null,
				null, null, null, user, null,
				requestMode, timeout, null, null, duplicateDetection,
				httpHeader, httpBasic, sslCertificate, configUser );
	    
	    //configure for dead letter if needed
	    configureHTTPDirectUndelivered( entry, das );	    

	    // bind to change handler for config change
        s_bindHelper.bindDirectURLConfigChangeHandler( das, entry, handlerName, httpAcceptor );
	    
	    if( m_isLoadingFromDS == false )
	    {
	    	context.logMessage("HttpDirect JMS url entry \"" + url +  "\" is created ", 3);
	    }

	    return entry;
	}// processJMSURLEntry()
	
	
	/**
	 * Get SSL attributes. The attributes in spas have the priority, if they are not in spas gets them from main
	 * if main does not have them - use default values.
	 */
	private static void getSSLAttributes(IAttributeSet spas, Properties sslProps, Properties mainProps)
	{
		// Each SSL_* key is taken from spas first, then from mainProps. A key found in neither is
		// not put, so any value sslProps already holds for it stays. SSL_CLIENT_AUTHENTICATION and
		// SSL_DEBUG are always put, defaulting to "false". JSSE_* keys come only from spas, so
		// with spas null none are set.
		String attrVal;
		Boolean bcAuth;
		if (spas == null) {
			// no service parameters - get from main props or take default values
			attrVal = (String) mainProps.get("SSL_PROVIDER_CLASS");
			if (attrVal != null) {
				sslProps.put( "SSL_PROVIDER_CLASS", attrVal );
			}
			
			attrVal = (String) mainProps.get("SSL_CERTIFICATE_CHAIN");
			if (attrVal != null) {
				sslProps.put( "SSL_CERTIFICATE_CHAIN", attrVal );
			}
			
			attrVal = (String) mainProps.get("SSL_CERTIFICATE_CHAIN_FORM");
			if (attrVal != null) {
				sslProps.put( "SSL_CERTIFICATE_CHAIN_FORM", attrVal );
			}

			attrVal = (String) mainProps.get("SSL_PRIVATE_KEY");
			if (attrVal != null) {
				sslProps.put( "SSL_PRIVATE_KEY", attrVal );
			}

			attrVal = (String) mainProps.get("SSL_PRIVATE_KEY_PASSWORD");
			if (attrVal != null) {
				sslProps.put( "SSL_PRIVATE_KEY_PASSWORD", attrVal );
			}
			
			attrVal = (String) mainProps.get("SSL_CIPHER_SUITES");
			if (attrVal != null) {
				sslProps.put( "SSL_CIPHER_SUITES", attrVal );
			}
			
			attrVal = (String) mainProps.get("SSL_CA_CERTIFICATES_DIR");
			if (attrVal != null) {
				sslProps.put( "SSL_CA_CERTIFICATES_DIR", attrVal );
			}
			
			// get client authentication flag
			attrVal = (String) mainProps.get("SSL_CLIENT_AUTHENTICATION");
			if (attrVal == null)
			{			
				attrVal = "false";
			}
			// Always put, unlike the keys above, so sslProps holds this flag even when mainProps
			// lacks it.
			sslProps.put( "SSL_CLIENT_AUTHENTICATION", attrVal );

			// get ssl debug flag.
			attrVal = (String) mainProps.get("SSL_DEBUG");
			if (attrVal == null)
			{
				attrVal = "false";
			}
			sslProps.setProperty("SSL_DEBUG", attrVal ); 
		}
		else {
			// get SSL attributes

			// get SSL Provider class, take from this service cfg has a priority otherwise from main
			attrVal = (String) spas.getAttribute("SSL_PROVIDER_CLASS");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_PROVIDER_CLASS");
			}
			if (attrVal != null)
			{
				sslProps.put( "SSL_PROVIDER_CLASS", attrVal );
			}

			// get SSL Certificate Chain
			attrVal = (String) spas.getAttribute("SSL_CERTIFICATE_CHAIN");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_CERTIFICATE_CHAIN");
			}
			if (attrVal != null) {
				sslProps.put( "SSL_CERTIFICATE_CHAIN", attrVal );
			}

			// get SSL Certificate Chain format
			attrVal = (String) spas.getAttribute("SSL_CERTIFICATE_CHAIN_FORM");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_CERTIFICATE_CHAIN_FORM");
			}
			if (attrVal != null) {
				sslProps.put( "SSL_CERTIFICATE_CHAIN_FORM", attrVal );
			}

			// get SSL Private Key
			attrVal = (String) spas.getAttribute("SSL_PRIVATE_KEY");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_PRIVATE_KEY");
			}
			if (attrVal != null) {
				sslProps.put( "SSL_PRIVATE_KEY", attrVal );
			}

			// get SSL Private Key password			
			attrVal = (String) spas.getAttribute("SSL_PRIVATE_KEY_PASSWORD");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_PRIVATE_KEY_PASSWORD");
			}
			if (attrVal != null) {
				sslProps.put( "SSL_PRIVATE_KEY_PASSWORD", attrVal );
			}

			// get SSL cipher suites
			attrVal = (String) spas.getAttribute("SSL_CIPHER_SUITES");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_CIPHER_SUITES");
			}
            if( attrVal != null)
            {
                sslProps.put( "SSL_CIPHER_SUITES", attrVal );
            }
            
            // get SSL CA certificates dir
            attrVal = (String) spas.getAttribute("SSL_CA_CERTIFICATES_DIR");
            if (attrVal == null) {
                // not in service cfg, then take from measge service cfg
                attrVal = (String) mainProps.get("SSL_CA_CERTIFICATES_DIR");
            }
            
            if (attrVal != null)
            {
                sslProps.put( "SSL_CA_CERTIFICATES_DIR", attrVal );
            }

			// get client authentication flag
			// Note: this property is configured as a String for message service and as Boolean for service ports
			attrVal = null;
			// Boolean.toString yields "true" or "false", the same String form read from mainProps,
			// so sslProps holds a String whichever source supplied the flag.
			bcAuth = (Boolean) spas.getAttribute("SSL_CLIENT_AUTHENTICATION");
			if (bcAuth != null) {
				// service port has this attribute set, pick up from service port
				attrVal = bcAuth.toString();
			}
			else {
				// not in service port, take from main
				attrVal = (String) mainProps.get("SSL_CLIENT_AUTHENTICATION");
				if (attrVal == null)
				{			
					attrVal = "false";
				}
			}
			sslProps.put( "SSL_CLIENT_AUTHENTICATION", attrVal );
			
			// get ssl debug flag.
			// Note: this property is configured as a String for message service and as Boolean for service ports
			attrVal = null;
			bcAuth = (Boolean) spas.getAttribute("SSL_DEBUG");
			if (bcAuth != null) {
				// service port has this attribute set, pick up from service port
				attrVal = bcAuth.toString();
			}
			else {
				// not in service port, take from main
				attrVal = (String) mainProps.get("SSL_DEBUG");
				if (attrVal == null)
				{			
					attrVal = "false";
				}
			}
			sslProps.setProperty("SSL_DEBUG", attrVal );
			

			// JSSE parameters have no fallback to mainProps; a key missing from this set is left
			// out of sslProps.
			IAttributeSet attrSet = (IAttributeSet) spas.getAttribute("JSSE_PARAMETERS");
			if( attrSet != null )
			{
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_ALIAS");
				if (attrVal != null)
				{
					sslProps.put("JSSE_KEYSTORE_ALIAS", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_KEY_PASSWORD");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYSTORE_KEY_PASSWORD", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_LOCATION");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYSTORE_LOCATION", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_PASSWORD");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYSTORE_PASSWORD", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_TYPE");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYSTORE_TYPE", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_TRUSTSTORE_LOCATION");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_TRUSTSTORE_LOCATION", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_TRUSTSTORE_PASSWORD");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_TRUSTSTORE_PASSWORD", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_TRUSTSTORE_TYPE");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_TRUSTSTORE_TYPE", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_TRUSTMANAGER");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_TRUSTMANAGER", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYMANAGER");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYMANAGER", attrVal );
				}
			}
			
		}// end else
    }
}
