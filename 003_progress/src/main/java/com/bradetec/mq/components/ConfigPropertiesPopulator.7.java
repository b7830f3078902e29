package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.broker.HTTPSAcceptor;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.net.ssl.CRLStore;
import progress.message.net.ssl.LDAPCRLStore;
import progress.message.net.ssl.LDAPCRLStoreParameters;

/**
 * Static helpers that copy configuration attribute sets into broker properties, the CRL store and
 * HTTP direct holders. s_bindHelper starts null and every binding path dereferences it, so it must
 * be assigned before any of these run.
 */
public abstract class ConfigPropertiesPopulator {
	private static ConfigurationChangeBindHelper s_bindHelper = null;

	/**
	 * While true, the "is created" log messages for protocol and URL entries are suppressed.
	 */
	private static boolean m_isLoadingFromDS = true;
	
	
	private static void getBrokerSSLAttributes( IAttributeSet spas, Properties mainProps)
	{
		// Precedence is the attribute set, then a value already in mainProps, then the JSSE
		// provider default; the result is always written back.
		String providerClass = (String) spas.getAttribute("SSL_PROVIDER_CLASS");
		if (providerClass == null) {
			providerClass = (String)mainProps.get("SSL_PROVIDER_CLASS");
			if (providerClass == null) {
				providerClass = "progress.message.net.ssl.jsse.jsseSSLImpl";
			}
		}
		mainProps.put("SSL_PROVIDER_CLASS", providerClass);
		
		// Blank or whitespace-only values are skipped, so they never overwrite a property already
		// in mainProps.
		String certChain = (String) spas.getAttribute("SSL_CERTIFICATE_CHAIN");
		if (certChain != null && certChain.trim().length() > 0)
			mainProps.put("SSL_CERTIFICATE_CHAIN", certChain);
		
		String certChainForm = (String) spas.getAttribute("SSL_CERTIFICATE_CHAIN_FORM");
		if (certChainForm != null && certChainForm.trim().length() > 0)
			mainProps.put("SSL_CERTIFICATE_CHAIN_FORM", certChainForm);
		
		String privateKey = (String) spas.getAttribute("SSL_PRIVATE_KEY");
		if (privateKey != null && privateKey.trim().length() > 0)
			mainProps.put("SSL_PRIVATE_KEY", privateKey);
		
		String privateKeyPassword = (String) spas.getAttribute("SSL_PRIVATE_KEY_PASSWORD");
		if (privateKeyPassword != null && privateKeyPassword.trim().length() > 0)
			mainProps.put("SSL_PRIVATE_KEY_PASSWORD", privateKeyPassword);
		
		// Only null is checked here, so an empty cipher suite string is still copied.
		String cipherSuites = (String) spas.getAttribute("SSL_CIPHER_SUITES");
		if (cipherSuites != null)
			mainProps.put("SSL_CIPHER_SUITES", cipherSuites);
		
		String caCertsDir = (String) spas.getAttribute("SSL_CA_CERTIFICATES_DIR");
		if (caCertsDir != null && caCertsDir.trim().length() > 0)
			mainProps.put("SSL_CA_CERTIFICATES_DIR", caCertsDir);
		
		// Boolean attributes are stored as the strings "true" or "false".
		Boolean sslTLSV1Only = (Boolean) spas.getAttribute("ENABLE_TLSV1_ONLY");
		if (sslTLSV1Only != null)
			mainProps.put("ENABLE_TLSV1_ONLY", sslTLSV1Only.toString());
		
		Boolean sslSSLV3Only = (Boolean) spas.getAttribute("ENABLE_SSLV3_ONLY");
		if (sslSSLV3Only != null)
			mainProps.put("ENABLE_SSLV3_ONLY", sslSSLV3Only.toString());
		
		Boolean bClientAuth = (Boolean) spas.getAttribute("SSL_CLIENT_AUTHENTICATION");
		if (bClientAuth != null)
			mainProps.put("SSL_CLIENT_AUTHENTICATION", bClientAuth.toString());
		
		// SSL_DEBUG and DO_CRL_CHECKING are always written, defaulting to "false" when absent.
		Boolean bSslDebug = (Boolean) spas.getAttribute("SSL_DEBUG");
		if(bSslDebug != null) {
			mainProps.setProperty("SSL_DEBUG", bSslDebug.toString());
		}
		else {
			mainProps.put("SSL_DEBUG", "false");
		}
		
		Boolean bCRLChecking = (Boolean)spas.getAttribute("DO_CRL_CHECKING");
		if(bCRLChecking != null) {
			mainProps.setProperty("DO_CRL_CHECKING", bCRLChecking.toString());
		}
		else {
			mainProps.put("DO_CRL_CHECKING", "false");
		}

		// This only turns CRL debug on; a false or missing SSL_DEBUG does not turn it off.
		if(bSslDebug != null && bSslDebug.booleanValue()) {
			CRLStore.setDebug(true);
			CRLCachePolicy.setDebug(true);
			LDAPCRLStoreParameters.setDebug(true);
		}
		// CA policies and LDAP store parameters are set up only when CRL checking is enabled.
		if(bCRLChecking != null && bCRLChecking.booleanValue()) {
			// as is reused for the CA list, each CA entry, then the primary and backup connection
			// sets.
			IAttributeSet as = null;
			as = (IAttributeSet)spas.getAttribute("CA_LIST");
			if(as != null) {
				// prepare a changeHandler to deal with caList changes
				s_bindHelper.bindAddNewCRLCachePolicyChangeHandler(as);
				// get the attributes
				HashMap caList = as.getAttributes();
				Iterator iter = caList.values().iterator();
				while(iter.hasNext()) {
					as = (IAttributeSet) iter.next();
					String dn = (String) as.getAttribute("LDAP_DN");
					Long interval = (Long)as.getAttribute("PERIODIC_CACHE_REFRESH_TIME");
					// 60*60*24 = 86400, the 24 hours counted in seconds.
					long refreshInterval = 60*60*24; // use 24 hours if not specified
					if(interval != null) {
						refreshInterval = interval.longValue();
					}
					
					Long lifetime = (Long)as.getAttribute("MAX_CACHE_LIFETIME");
					// -1 is passed through unchanged when MAX_CACHE_LIFETIME is absent.
					long cacheLifeTime = -1;
					if(lifetime != null) {
						cacheLifeTime = lifetime.longValue();
					}
					
					CRLCachePolicy policy = CRLCachePolicy.addPolicy(null,
																	dn,
																	refreshInterval,
																	cacheLifeTime);
					s_bindHelper.bindCRLCachePolicyChangeHandler(policy, as);
				}
			}
	
			// Assumes the configured store is an LDAPCRLStore; any other store type fails this
			// cast.
			LDAPCRLStore crlStore = (LDAPCRLStore)CRLStore.getStore();
			
			as = (IAttributeSet)spas.getAttribute("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES");
			if(as != null) {
				// LDAP_SERVER_URL must be present, since it is dereferenced below.
				String url = (String)as.getAttribute("LDAP_SERVER_URL");
				LDAPCRLStoreParameters primary = new LDAPCRLStoreParameters(url);
				
				// look for SSL parameters
				if(url.toLowerCase().startsWith("ldaps")) {
					IAttributeSet sslParams = (IAttributeSet)as.getAttribute("LDAP_SSL_PARAMETERS");
					if(sslParams != null) {
						primary.setTrustStore((String)sslParams.getAttribute("JSSE_TRUSTSTORE_LOCATION"));
						primary.setTrustStorePassword((String)sslParams.getAttribute("JSSE_TRUSTSTORE_PASSWORD"));
						primary.setKeyStoreType((String)sslParams.getAttribute("JSSE_KEYSTORE_TYPE"));
						primary.setKeyStore((String)sslParams.getAttribute("JSSE_KEYSTORE_LOCATION"));
						primary.setKeyStorePassword((String)sslParams.getAttribute("JSSE_KEYSTORE_PASSWORD"));
					}
				}
				
				// A null mechanism, or one other than SIMPLE or EXTERNAL, leaves the
				// authentication set by the constructor.
				String authType = (String)as.getAttribute("LDAP_AUTH_MECHANISM");
				if(authType != null) {
					if(authType.equalsIgnoreCase("SIMPLE")) {
						String user = (String)as.getAttribute("LDAP_SERVER_USER");
						String pwd = (String)as.getAttribute("LDAP_SERVER_PASSWORD");
						primary.setSimpleAuth();
						primary.setPrincipal(user);
						primary.setCredentials(pwd);
					}
					else if(authType.equalsIgnoreCase("EXTERNAL")) {
						primary.setExternalAuth();
					}
				}
				
				crlStore.setPrimaryCRLStoreParameters(primary);
			}
			
			as = (IAttributeSet)spas.getAttribute("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES");
			// Same steps as the primary server, applied to the backup parameters.
			if(as != null) {
				String url = (String)as.getAttribute("LDAP_SERVER_URL");
				LDAPCRLStoreParameters backup = new LDAPCRLStoreParameters(url);

				// look for SSL parameters
				if(url.toLowerCase().startsWith("ldaps")) {
					IAttributeSet sslParams = (IAttributeSet)as.getAttribute("LDAP_SSL_PARAMETERS");
					if(sslParams != null) {
						backup.setTrustStore((String)sslParams.getAttribute("JSSE_TRUSTSTORE_LOCATION"));
						backup.setTrustStorePassword((String)sslParams.getAttribute("JSSE_TRUSTSTORE_PASSWORD"));
						backup.setKeyStoreType((String)sslParams.getAttribute("JSSE_KEYSTORE_TYPE"));
						backup.setKeyStore((String)sslParams.getAttribute("JSSE_KEYSTORE_LOCATION"));
						backup.setKeyStorePassword((String)sslParams.getAttribute("JSSE_KEYSTORE_PASSWORD"));
					}
				}

				String authType = (String)as.getAttribute("LDAP_AUTH_MECHANISM");
				if(authType != null) {
					if(authType.equalsIgnoreCase("SIMPLE")) {
						String user = (String)as.getAttribute("LDAP_SERVER_USER");
						String pwd = (String)as.getAttribute("LDAP_SERVER_PASSWORD");
						backup.setSimpleAuth();
						backup.setPrincipal(user);
						backup.setCredentials(pwd);
					}
					else if(authType.equalsIgnoreCase("EXTERNAL")) {
						backup.setExternalAuth();
					}
				}
				
				crlStore.setBackupCRLStoreParameters(backup);
			}	
		}

		// Unlike the SSL_ attributes above, these are only null-checked, so empty strings are
		// copied.
		IAttributeSet attrSet = (IAttributeSet)spas.getAttribute("JSSE_PARAMETERS");
		if(attrSet != null) {
			String keyStoreAlias = (String)attrSet.getAttribute("JSSE_KEYSTORE_ALIAS");
			if(keyStoreAlias != null ) {
				mainProps.put("JSSE_KEYSTORE_ALIAS", 
					keyStoreAlias);
			}
			
			// Key Password 
			String keyStoreKeyPassword = (String)attrSet.getAttribute("JSSE_KEYSTORE_KEY_PASSWORD");
			if(keyStoreKeyPassword != null ) {
				mainProps.put("JSSE_KEYSTORE_KEY_PASSWORD", 
					keyStoreKeyPassword);
			}
			
			String keyStore = (String)attrSet.getAttribute("JSSE_KEYSTORE_LOCATION");
			if(keyStore != null) {
				mainProps.put("JSSE_KEYSTORE_LOCATION", keyStore);
			}
			
			String keyStorePassword = (String)attrSet.getAttribute("JSSE_KEYSTORE_PASSWORD");
			if(keyStorePassword != null) {
				mainProps.put("JSSE_KEYSTORE_PASSWORD", 
					keyStorePassword);
			}
			
			String keyStoreType = (String)attrSet.getAttribute("JSSE_KEYSTORE_TYPE");
			if(keyStoreType != null) {
				mainProps.put("JSSE_KEYSTORE_TYPE", keyStoreType);
			}
			
			String trustStore = (String)attrSet.getAttribute("JSSE_TRUSTSTORE_LOCATION");
			if(trustStore != null) {
				mainProps.put("JSSE_TRUSTSTORE_LOCATION", 
					trustStore);
			}
			
			String trustStorePassword = (String)attrSet.getAttribute("JSSE_TRUSTSTORE_PASSWORD");
			if(trustStorePassword != null) {
				mainProps.put("JSSE_TRUSTSTORE_PASSWORD", 
					trustStorePassword);
			}
			
			String trustStoreType = (String)attrSet.getAttribute("JSSE_TRUSTSTORE_TYPE");
			if(trustStoreType != null) {
				mainProps.put("JSSE_TRUSTSTORE_TYPE", 
					trustStoreType);
			}
			
			String trustManager = (String)attrSet.getAttribute("JSSE_TRUSTMANAGER");
			if(trustManager != null) {
				mainProps.put("JSSE_TRUSTMANAGER", trustManager);
			}
			
			String keyManager = (String)attrSet.getAttribute("JSSE_KEYMANAGER");
			if(keyManager != null) {
				mainProps.put("JSSE_KEYMANAGER", keyManager);
			}
		}
	}
	
	
	/**
	 * Builds one protocol holder per referenced element and installs the set on the acceptor. A
	 * null hdas returns early and leaves the acceptor's holder unset.
	 */
	private static void getHTTPDirectParams(IComponentContext context, IAttributeSet hdas, 
			HTTPAcceptor httpAcceptor)
	{
		if (hdas == null) {
			return;
		}
		
		HTTPDirectInboundHolder inboundHolder = new HTTPDirectInboundHolder(httpAcceptor.getAcceptorConfigID());
		Reference ref = null;
		
		String hdceCID = null;
		IElement hdce = null;
		HTTPDirectInboundProtocolHolder idph = null;
		Iterator iterator = hdas.getAttributes().values().iterator();
		while(iterator.hasNext()) {
			// every value in hdas must be a Reference
			ref = (Reference) iterator.next();
			hdceCID = ref.getElementName();
			hdce = context.getConfiguration(hdceCID, true);
			idph = processHTTPDirectProtocol(context, hdce, httpAcceptor);
			inboundHolder.addHTTPDirectInboundProtocolHolder(idph);
		}
		httpAcceptor.setHTTPDirectInboundHolder(inboundHolder);
	}

	
	/**
	 * handlerType must be non-null and is expected to be DIRECT, SOAP, JMS or WS. The holder is
	 * built first, then content mappings and inbound properties are applied to it.
	 */
	static HTTPDirectInboundProtocolHolder processHTTPDirectProtocol(IComponentContext context, 
			IElement element, HTTPAcceptor httpAcceptor)
	{
		Hashtable contentMaps = null;
		HTTPDirectInboundProtocolHolder idph = null;
		
		IAttributeSet das = element.getAttributes();
		String handlerName = (String) das.getAttribute("DIRECT_NAME");
		String handlerType = (String) das.getAttribute("DIRECT_TYPE");
		String handlerFactory = (String)das.getAttribute("DIRECT_FACTORY");
		
		IAttributeSet contentSet = (IAttributeSet)das.getAttribute("DIRECT_CONTENT_MAP");
		if(contentSet != null) {
			contentMaps = getDirectContentMapInfo(contentSet);
		}
		
		// change handlers are not bound for the fault-tolerant peer acceptor
		if(!httpAcceptor.isFTPeerAcceptor()){
			s_bindHelper.bindDirectProtocolConfigChangeHandler(das, handlerName, httpAcceptor);
		} 
		if(!m_isLoadingFromDS) {
			context.logMessage("HttpDirect protocol entry \""+handlerName+"\" is created ", 3);
		}
		IAttributeSet urlSet = (IAttributeSet) das.getAttribute("DIRECT_URL_MAP");
		
		if(!httpAcceptor.isFTPeerAcceptor()) {
			// Bound even when urlSet is null, so a URL map added later can be handled.
			s_bindHelper.bindAddNewAcceptorDirectURLHandler(urlSet, handlerName, handlerType, httpAcceptor);
		}
		
		// With no URL map the protocol gets an empty holder.
		if (urlSet == null) {
			idph = new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
		} else if (handlerType.equals("DIRECT")) {
			idph = getDirectURLEntries(context, handlerName, urlSet, httpAcceptor);
		} else if (handlerType.equals("SOAP")) {
			idph = getSOAPURLEntries(context, handlerName, urlSet, httpAcceptor);
		} else if (handlerType.equals("JMS")) {
			idph = getJMSURLEntries(context, handlerName, urlSet, httpAcceptor);
		}else if (handlerType.equals("WS")) {
			idph = getSOAPURLEntries(context, handlerName, urlSet, httpAcceptor);
		}

		if(contentMaps != null) {
			idph.setContentMappings(contentMaps);
		}
		
		String protocol = null;
		if (handlerType.equals("DIRECT")) {
			// The DIRECT protocol name follows the acceptor class: HTTPSAcceptor gives "HTTPS",
			// anything else "HTTP".
			if(httpAcceptor instanceof HTTPSAcceptor) {
				protocol = "HTTPS";
			} else {
				protocol = "HTTP";
			}
			// the default factory applies only when DIRECT_FACTORY is not configured
			if(handlerFactory == null) {
				handlerFactory = "com.bradetec.net.http.direct.DirectHttpProtocolHandlerFactory";
			}
		} else if (handlerType.equals("SOAP")) {
			if(handlerFactory == null) {
				handlerFactory = "com.bradetec.net.http.soap.SoapHttpProtocolHandlerFactory";
			}
			protocol = "SOAP";
		} else if (handlerType.equals("JMS")) {
			protocol = "JMS";
			if(handlerFactory == null) {
				handlerFactory = "com.bradetec.net.http.jms.JmsHttpProtocolHandlerFactory";
			}
		} else if (handlerType.equals("WS")) {
			protocol = "WS";
			if(handlerFactory == null) {
				handlerFactory = "com.bradetec.net.http.ws.WSHttpProtocolHandlerFactory";
			}
		}
		idph.setInboundProps(handlerName, protocol, handlerFactory);
		
		return idph;
	}
	
	
	/**
	 * Maps HTTP_TYPE to JMS_TYPE. An empty set returns null instead of an empty table, so the
	 * caller skips setContentMappings. Entries missing either type are dropped. A repeated
	 * HTTP_TYPE keeps whichever entry HashMap iteration reaches last.
	 */
	private static Hashtable getDirectContentMapInfo(IAttributeSet contentSet)
	{
		HashMap map = contentSet.getAttributes();
		int count = map.size();
		if(count == 0) {
			return null;
		}
		
		Hashtable mappings = new Hashtable(count);
		IAttributeSet cmas = null;
		String httpType = null;
		String jmsType = null;
		Iterator iterator = map.values().iterator();
		while(iterator.hasNext()) {
			cmas = (IAttributeSet) iterator.next();
			httpType = (String) cmas.getAttribute("HTTP_TYPE");
			jmsType = (String) cmas.getAttribute("JMS_TYPE");
			if (httpType != null && jmsType != null) {
				mappings.put(httpType, jmsType);
			}
		}
		return mappings;
	}


	/**
	 * Each value in urlSet must be a Reference; each referenced element becomes one inbound entry.
	 */
	private static HTTPDirectInboundProtocolHolder getDirectURLEntries(IComponentContext context,
			String handlerName, IAttributeSet urlSet, HTTPAcceptor httpAcceptor)
	{
		Reference urlRef = null;
		String urlceCID = null;
		IElement urlCE = null;
		
		HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder = new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
		HashMap map = urlSet.getAttributes();
		Iterator iterator = map.values().iterator();
		while(iterator.hasNext()) {
			urlRef = (Reference) iterator.next();
			urlceCID = urlRef.getElementName();
			urlCE = context.getConfiguration(urlceCID, true);
			HTTPDirectInboundEntry entry = processDirectURLEntry(context, urlCE, handlerName, httpAcceptor);
			inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);
		}
		return inboundDirectProtocolHolder;
	}
	
	
	/**
	 * The element type selects the request mode and its defaults: SEND_ONEWAY gives ttl 1000*60 =
	 * 60000 and priority 4; SEND_REPLY uses the same plus timeout 60; RECEIVE gives timeout 3. Any
	 * other type leaves requestMode, ttl, priority and timeout null.
	 */
	static HTTPDirectInboundEntry processDirectURLEntry(IComponentContext context, IElement element,
			String handlerName, HTTPAcceptor httpAcceptor)
	{
		IAttributeSet das=null;
		String elementType=null;
		String requestMode = null;
		Long timeout = null;
		String user = null;
		String pwd = null;
		String deliveryMode = null;
		String destinationType = null;
		String destinationName = null;
		Integer priority = null;
		Long ttl = null;
		Boolean notifyUndelivered = null;
		Boolean preserveUndelivered = null;
		String url = null;
		Boolean httpBasic = null;
		Boolean configUser = null;
		Boolean sslCertificate = null;
		
		das = element.getAttributes();
		IElementIdentity id = element.getIdentity();
		
		elementType = id.getType();
		requestMode = null;
		if(elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY")) {
			requestMode = "Oneway";
			ttl = (Long)das.getAttribute("TIME_TO_LIVE");
			if(ttl == null) {
				ttl = new Long(1000*60);
			}
			priority = (Integer)das.getAttribute("PRIORITY");
			if(priority == null) {
				priority = new Integer(4);
			}
			notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");
			preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");
		}
		else if(elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY")) {
			requestMode = "ContentReply";
			ttl = (Long)das.getAttribute("TIME_TO_LIVE");
			if(ttl == null) {
				ttl = new Long(1000*60);
			}
			priority = (Integer)das.getAttribute("PRIORITY");
			if(priority == null) {
				priority = new Integer(4);
			}
			timeout = (Long)das.getAttribute("TIMEOUT");
			if(timeout == null) {
				timeout = new Long(60);
			}
			notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");
			preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");
		}
		else if(elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE")) {
			requestMode = "Receive";
			timeout = (Long)das.getAttribute("TIMEOUT");
			if(timeout == null) {
				timeout = new Long(3);
			}
		}

		url = (String)das.getAttribute("URL");
		user = (String)das.getAttribute("USER");
		pwd = (String)das.getAttribute("PASSWORD");
			
		deliveryMode = (String)das.getAttribute("DELIVERY_MODE");
		destinationType = (String)das.getAttribute("DESTINATION_TYPE");
		destinationName = (String)das.getAttribute("DESTINATION_NAME");
		// The AUTHENTICATION set must be present, since it is read without a null check.
		IAttributeSet as = (IAttributeSet)das.getAttribute("AUTHENTICATION");
		httpBasic = (Boolean)as.getAttribute("HTTP_BASIC");
		sslCertificate = (Boolean)as.getAttribute("SSL_CERTIFICATE");
		configUser = (Boolean)as.getAttribute("CONFIG_USER");
		// CONFIG_USER defaults to true when not configured.
		if(configUser == null) {
			configUser = new Boolean(true);
		}
		HTTPDirectInboundEntry entry = new HTTPDirectInboundEntry(url, deliveryMode, 
				destinationType, destinationName, priority, ttl, user, pwd, requestMode, timeout, preserveUndelivered, 
				notifyUndelivered, null, null, httpBasic, sslCertificate, configUser);
		// Runs after construction because it reads the preserve flag from the entry itself.
		configureHTTPDirectUndelivered(entry, das);
		
		s_bindHelper.bindDirectURLConfigChangeHandler(das, entry, handlerName, httpAcceptor);
		if(!m_isLoadingFromDS) {
			context.logMessage("HttpDirect url entry \""+url+"\" is created ", 3);
		}
		return entry;
	}


	private static void configureHTTPDirectUndelivered(HTTPDirectInboundEntry entry, IAttributeSet das)
	{
		// Undelivered messages default to the QUEUE "SonicMQ.deadMessage" when no destination is
		// configured.
		if(entry.getPreserveUndelivered()) {
			String uDestinationType = (String)das.getAttribute("UNDELIVERED_DESTINATION_TYPE");
			if (uDestinationType == null) {
				uDestinationType = "QUEUE";
			}
			String uDestinationName = (String)das.getAttribute("UNDELIVERED_DESTINATION_NAME");
			if (uDestinationName == null) {
				uDestinationName = "SonicMQ.deadMessage";
			}
			entry.configureUndelivered(uDestinationType, uDestinationName);
		}
	}
		
}
