package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import progress.message.broker.Acceptor;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.PeerInfoHolder;

/**
 * These static helpers copy directory configuration attributes into broker objects and broker
 * Properties.
 */
public abstract class ConfigPropertiesPopulator
{
    /**
     * Shared by all loaders. It must be set before loadCertificateStore or getWSSecurityAttributes
     * runs, because both call it without a check.
     */
    private static ConfigurationChangeBindHelper s_bindHelper = null;

    /**
     * Used for getting the direct outbound entry for a given protocol
     */
    static HTTPDirectOutboundEntry createHttpDirectOutbouondEntry(IAttributeSet rdas, String nodeName, String protocol)
    {
        Boolean contentReply = (Boolean)rdas.getAttribute("CONTENT_REPLY");
        //JMS destination does not support content reply
        
        if(protocol.equals("JMS"))
        {
            // JMS always runs one-way, whatever the configured flag says. The null check below
            // must stay before the unboxing on line 57.
            contentReply = new Boolean(false);
        }
        
        if (contentReply == null)
            contentReply = new Boolean(false);
            
        String contentreplyUserName = null;
        Integer contentreplyTimeout = null;
        Integer contentreplyRetryCount = null;
        String requestMode = null;
        
        if(contentReply)
        {
            requestMode = "ContentReply";
            contentreplyUserName = (String)rdas.getAttribute("CONTENT_REPLY_USER_NAME");
            
            // Every dot in the reply user name becomes '$', so "a.b.c" becomes "a$b$c".
            if(contentreplyUserName != null && contentreplyUserName.indexOf(".") != -1)
            	contentreplyUserName = contentreplyUserName.replace('.','$');
            	
            contentreplyTimeout = (Integer)rdas.getAttribute("CONTENT_REPLY_TIMEOUT");
            // The content-reply defaults are a timeout of 60 and 0 retries. In Oneway mode the
            // user name, timeout and retry count all stay null.
            if(contentreplyTimeout == null)
            	contentreplyTimeout = new Integer(60);
            contentreplyRetryCount = (Integer)rdas.getAttribute("CONTENT_REPLY_RETRY_COUNT");
            if(contentreplyRetryCount == null)
            	contentreplyRetryCount = new Integer(0);
        }
        else
        {
            requestMode = "Oneway";
        }
        
        // The one-way defaults are a timeout of 30, 0 retries and a retry interval of 3. They
        // apply in both modes.
        Integer onewayTimeout = (Integer)rdas.getAttribute("ONEWAY_TIMEOUT");
        if(onewayTimeout == null)
        	onewayTimeout = new Integer(30);
        Integer onewayRetryCount = (Integer)rdas.getAttribute("ONEWAY_RETRY_COUNT");
        if(onewayRetryCount == null)
        	onewayRetryCount = new Integer(0);
        Integer retryInterval = (Integer)rdas.getAttribute("RETRY_INTERVAL");
        if(retryInterval == null)
        	retryInterval = new Integer(3);

        // also get the Map
        IAttributeSet rdcas = (IAttributeSet)rdas.getAttribute("DIRECT_CONTENT_MAP");
        // The content map stays null when the DIRECT_CONTENT_MAP set is absent.
        Hashtable contentMaps = null;
        if(rdcas != null)
            contentMaps = getDirectContentMapInfo(rdcas);

        return new HTTPDirectOutboundEntry(nodeName, protocol, requestMode, onewayTimeout, onewayRetryCount, retryInterval,
				contentreplyUserName, contentreplyTimeout, contentreplyRetryCount, contentMaps);
    }

    /**
     * The result is null only when neither peer holder was built. When there is no backup
     * reference, the backup holder and its URL list are null.
     */
    public static FTPairPeerInfoHolder getFTPairPeerInfoHolder(IComponentContext context, String bname, IElement primarybce)
    {
        FTPairPeerInfoHolder result = null;
        PeerInfoHolder primaryPeerInfo = null;
        PeerInfoHolder backupPeerInfo = null;

        primaryPeerInfo = getPeerInfoHolder(context, primarybce, bname, true);
        IAttributeSet primarybuas = primarybce.getAttributes();
        IAttributeSet primarycers = (IAttributeSet) primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference backupref = (Reference) primarycers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
        if(backupref != null)
        {
            String backupCID = backupref.getElementName();
            boolean needsUpdates = false;
            // The backup element is read without update notification, unlike the acceptor elements
            // below.
            IElement backupbce = context.getConfiguration(backupCID, needsUpdates);
            backupPeerInfo = getPeerInfoHolder(context, backupbce, bname, false);
        }
        if (primaryPeerInfo != null || backupPeerInfo != null)
            result =
                new FTPairPeerInfoHolder(
                    primaryPeerInfo,
                    backupPeerInfo,
                    (primaryPeerInfo != null ? primaryPeerInfo.getIBAcceptorUrls() : null),
                    (backupPeerInfo != null ? backupPeerInfo.getIBAcceptorUrls() : null));
        return result;
    }

    private static PeerInfoHolder getPeerInfoHolder(
        IComponentContext context,
        IElement bce,
        String bname,
        boolean isPrimary)
    {
        // The CONFIG_ELEMENT_REFERENCES, DEFAULT_ACCEPTORS and BROKER_CLUSTER_PARAMETERS sets, the
        // acceptor reference and ACCEPTOR_URL must all be present. Otherwise this method throws
        // NullPointerException.
        IAttributeSet buas = bce.getAttributes();
        IAttributeSet cers = (IAttributeSet) buas.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        String aCID = aref.getElementName();
        boolean needsUpdate = true;
        IElement ace = context.getConfiguration(aCID, needsUpdate);
        IAttributeSet adas = ace.getAttributes();
        IAttributeSet daas = (IAttributeSet) adas.getAttribute("DEFAULT_ACCEPTORS");
        Reference interbrokerAcceptorRef =
            (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
        // If no interbroker acceptor is configured, the primary acceptor is used. If both
        // references are missing, the next line throws NullPointerException.
        if (interbrokerAcceptorRef == null)
        {
            interbrokerAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
        }
        String iaCID = interbrokerAcceptorRef.getElementName();
        IElement iaCE = context.getConfiguration(iaCID, true);
        IAttributeSet iadas = iaCE.getAttributes();
        String iaURL = (String) iadas.getAttribute("ACCEPTOR_URL");
        String iaName = (String) iadas.getAttribute("ACCEPTOR_NAME");
        // Strip away the bind-to-specified-host suffix (if present) of the acceptor URL
		if (iaURL.endsWith(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY))
			iaURL = iaURL.substring(0, iaURL.lastIndexOf(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));
        IAttributeSet bcas = (IAttributeSet) buas.getAttribute("BROKER_CLUSTER_PARAMETERS");
        Boolean pLB = (Boolean) bcas.getAttribute("ENABLE_LOAD_BALANCING");
        // Load balancing counts as enabled when the attribute is absent.
        if(pLB == null)
        	pLB = new Boolean(true);
        Integer pWeight = (Integer) bcas.getAttribute("LOAD_BALANCING_WEIGHT");
        if(pWeight == null)
        {
        	// The weight defaults to follow the load-balancing flag: 1 when balancing is on and 0
        	// when it is off. An explicit weight is kept even if balancing is off.
        	if(pLB.booleanValue())
        		pWeight = new Integer(1);
        	else
        		pWeight = new Integer(0);
        }

        Reference pbaRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
        String pbaCID = pbaRef.getElementName();
        IElement pbaCE = context.getConfiguration(pbaCID, true);
        IAttributeSet pbadas = pbaCE.getAttributes();
        String primaryAcceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
        
        // Strip away the bind-to-specified-host suffix (if present) of the acceptor URL
        if (primaryAcceptorURL.endsWith(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY))
            primaryAcceptorURL = primaryAcceptorURL.substring(0, primaryAcceptorURL.lastIndexOf(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));

        String peerDefaultRoutingURL = (String) daas.getAttribute("DEFAULT_ROUTING_URL");
        Hashtable peerURLTable = new Hashtable();
        Hashtable peerProtocolsTable = new Hashtable();
        // The two tables are new and empty here, so only this call can fill them. The
        // acceptor-name lookup below depends on it.
        getPeerAcceptorInfo(context, ace, peerDefaultRoutingURL, peerURLTable, bname, isPrimary, peerProtocolsTable);
        ArrayList ibAcceptorUrls = new ArrayList();
        // The interbroker acceptor URL always comes first in the list. Other URLs found under the
        // same acceptor name follow in table order, and copies of the first URL are skipped.
        ibAcceptorUrls.add(iaURL);
        Vector v = (Vector) peerURLTable.get(iaName);
        if (v != null)
        {
            for (int i = 0; i < v.size(); i++)
            {
                String url = (String) v.elementAt(i);
                if (!url.equals(iaURL))
                    ibAcceptorUrls.add(url);
            }
        }
        PeerInfoHolder holder =
            new PeerInfoHolder(bname, primaryAcceptorURL, pLB, pWeight, ibAcceptorUrls, peerURLTable, peerProtocolsTable );
        return holder;
    }
    
    /** Utility method to populate the BrokerCertificateStore with certificates. Looks up the certificate store element reference in the given attributes.
     * 
     * @param configElementRefs A list of attributes to search for the certificate store element reference. If the reference is not found, nothing is loaded.
     * @param mainProps Destination Properties class to which the certificate store is added. 
     * @throws CertificateException
     * @throws KeyStoreException
     */
    private static void loadCertificateStore(IAttributeSet configElementRefs, Properties mainProps) throws CertificateException, KeyStoreException
    {
    	AttributeName name = new AttributeName("CERTIFICATE_STORE_ELEMENT_REF");
    	Reference ref = (Reference)configElementRefs.getAttribute(name);
    	if(ref == null)
    		return;
    	
		String cCID = ref.getElementName();
		IElement certStore = BrokerComponent.getComponentContext().getConfiguration(cCID, true);
		if(certStore == null)
		{
			BrokerComponent.getComponentContext().logMessage("Unable to retrieve the certificate store element from DS.", 2);
		}
		else
		{
			name = new AttributeName("CERTIFICATES");
			IAttributeSet certificates = (IAttributeSet)certStore.getAttribute(name);
			if(certificates == null)
			{
				BrokerComponent.getComponentContext().logMessage("Unable to retrieve the certificate store attributes from DS.", 2);
			}
			else
			{
        		// get an instance of the certificate store, put into main properties for the broker
        		BrokerCertificateStore store = BrokerCertificateStore.getInstance();
        		// The store is published and bound before any certificate is read. If the X.509
        		// factory cannot be created, the store stays in the properties but init is never
        		// called.
        		mainProps.put("CERTIFICATE_STORE_ELEMENT_REF", store);        		
   				BrokerComponent.getComponentContext().logMessage("Loading broker certificate store", 3);
   				
   				// setup dynamic updates for this store
   				s_bindHelper.bindCertStoreChangeHandler(certificates, store);
            	
            	// create a new certificate, add to store
            	int size = certificates.getAttributes().size();
            	HashMap x509certs=null;
            	// With no certificate attributes, init receives null rather than an empty map.
            	if(size > 0)
            	{
            		x509certs = new HashMap(size);            	
                	Iterator iter = certificates.getAttributes().values().iterator();
                	CertificateFactory certFactory = null;
                	try
                	{
                		certFactory = CertificateFactory.getInstance("X.509");
                	}
                	catch(CertificateException ex)
                	{
               			BrokerComponent.getComponentContext().logMessage("Unable to populate broker certificate store : " + ex.getMessage(), 2);
                		return;
                	}
                	while(iter.hasNext())
                	{
                		// Certificates are keyed by their URL. Blank URLs are skipped, and so are
                		// objects that are not X.509 certificates.
                		String certURL = (String)iter.next();
                		try
                		{
                			if(certURL == null || certURL.trim().length() == 0)
                				continue;
                			URL url = new URL(certURL);
                			URLConnection connection = url.openConnection();                			
                			InputStream is = connection.getInputStream();
                			Object o1 = certFactory.generateCertificate(is);
                			if(o1 instanceof X509Certificate)
                			{
                				X509Certificate cert = (X509Certificate)o1;
                				x509certs.put(certURL, cert);
                			}
                		}
                		catch(Exception ex)
                		{
               				// A failing URL is logged and skipped, and the remaining certificates
               				// still load.
               				BrokerComponent.getComponentContext().logMessage("Unable to load certificate from " + certURL + " : " + ex.getMessage(), 2);                			
                		}
                	}
            	}
        		store.init(x509certs);
			}
		}
    }

    
	/**
	 * Utility method to populate the BrokerTrustStore, BrokerKeyStore, and BrokerCredentials
	 * with the information from the WS-Security configuration attributes.
	 * @param wsas the WS Security Attribute Set to process, containing the WSSecurity element configuration.
	 * @param mainProps destination Properties to which the key stores and credentials are added.
	 * @throws CertificateException
	 */
	private static void getWSSecurityAttributes(
		IAttributeSet wsas,
		Properties mainProps)
		throws CertificateException
	{
			// public key store
			BrokerKeyStore keyStore = null;
			
			IAttributeSet ksas =
				(IAttributeSet) wsas.getAttribute("BROKER_KEYSTORE");
                        if(ksas != null)
			{
			    // The store instance is created and bound even when no location is given. It goes
			    // into the properties only after a successful load.
			    keyStore = BrokerKeyStore.getInstance("JKS");
			    s_bindHelper.bindBrokerKeyStoreChangeHandler(ksas, keyStore);
				String keyStoreFormat =
					(String) ksas.getAttribute("KEYSTORE_FORMAT");
				String keyStoreURL =
					(String) ksas.getAttribute("KEYSTORE_LOCATION");
				String keyStorePassword =
					(String) ksas.getAttribute("KEYSTORE_PASSWORD");
				
				// if there's a URL specified, initialize the key store now.
				if(keyStoreURL != null)
				{
                    BrokerComponent.getComponentContext().logMessage("Loading broker key store", 3);
					try
					{
						keyStore.load(keyStoreURL, (keyStorePassword==null?null:keyStorePassword.toCharArray()));
						mainProps.put("BROKER_KEYSTORE", keyStore);
					}
					catch(Exception ex)
					{
						BrokerComponent.getComponentContext().logMessage("Unable to load broker key store \"" + keyStoreURL + "\"; reason: " + ex.getMessage(), 2);
					}
				}
			}
						
			// trust store
			BrokerTrustStore trustStore = null;
			IAttributeSet tsas =
				(IAttributeSet) wsas.getAttribute("BROKER_TRUSTSTORE");
                        if(tsas != null)
			{
			    // As with the key store, the trust store is published only when loading from its
			    // location succeeds.
			    trustStore = BrokerTrustStore.getInstance("JKS");
			    s_bindHelper.bindBrokerTrustStoreChangeHandler(tsas, trustStore);
				String trustStoreFormat =
					(String) tsas.getAttribute("KEYSTORE_FORMAT");
				String trustStoreURL =
					(String) tsas.getAttribute("KEYSTORE_LOCATION");
				String trustStorePassword =
                    (String) tsas.getAttribute("KEYSTORE_PASSWORD");
					
				if(trustStoreURL != null)
				{
                    BrokerComponent.getComponentContext().logMessage("Loading broker trust store", 3);
					try
					{
						trustStore.load(trustStoreURL, (trustStorePassword==null?null:trustStorePassword.toCharArray()));
						
                        mainProps.put("BROKER_TRUSTSTORE", trustStore);
                        
					}
					catch(Exception ex)
					{						
                        BrokerComponent.getComponentContext().logMessage("Unable to load broker trust store \"" + trustStoreURL + "\"; reason: " + ex.getMessage(), 2);
					}
				}
			}
            
			// broker credentials element
			IAttributeSet bcas = (IAttributeSet)wsas.getAttribute("BROKER_CREDENTIALS");            	
            if(bcas != null)
			{
			    // If there is no BROKER_KEYSTORE set, keyStore is null when the credentials
			    // handler is bound.
			    s_bindHelper.bindBrokerCredentialsChangeHandler(bcas, keyStore);
				String utName = (String)bcas.getAttribute("USERNAMETOKEN_USERNAME");            	
				// A username token is published only when both name and password are non-empty.
				// Whitespace-only values pass this check because there is no trim.
				if(utName != null && utName.length() > 0)
				{                          
					// check that the password contains a valid string
					String utPwd  = (String)bcas.getAttribute("USERNAMETOKEN_PASSWORD");            	
					if(utPwd == null || utPwd.length()==0)
					{
                        BrokerComponent.getComponentContext().logMessage("Password for the broker Username token cannot be null or empty string.", 2);
					}
					else
					{
						mainProps.put("USERNAMETOKEN_USERNAME", utName);
						mainProps.put("USERNAMETOKEN_PASSWORD", utPwd);
					}
				}
				
				String x509Alias = (String) bcas.getAttribute("X509TOKEN_ALIAS");
			    // The X.509 checks trim first, so a blank alias or a password made only of spaces
			    // is rejected here.
			    if (x509Alias != null &&  x509Alias.trim().length() > 0)
			    {
			        // check to see that the X509Token password is valid string
			        String x509Pwd = (String)bcas.getAttribute("X509TOKEN_PASSWORD");
			        if (x509Pwd == null || x509Pwd.trim().length() == 0)
			        {
                        BrokerComponent.getComponentContext().logMessage("Private key password for the broker X.509 token cannot be null or empty string.", 2);
			        }
			        else
			        {
                        // Get the broker key store and set the alias and password within the store
                        BrokerKeyStore ks = (BrokerKeyStore)mainProps.get("BROKER_KEYSTORE");
			            if(ks != null)
			            {
				            try
			                {
	                            // The alias and password are published only after the key store
	                            // accepts them as the default certificate.
	                            ks.setDefaultCertificate(x509Alias, x509Pwd);
	                            
			                    mainProps.put("X509TOKEN_ALIAS", x509Alias);
			                    mainProps.put("X509TOKEN_PASSWORD", x509Pwd);
			                }
				            catch(KeyStoreException ex)
				            {
	                            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), 2); 
			                }
			            }
			        }
			    }
			}                        
            
			Boolean dsigPrefixList = (Boolean)wsas.getAttribute("WS_SIGNATURE_PREFIXLIST_REQUIRED");
			// The flag is copied only when configured, so an absent attribute leaves no key in the
			// properties.
			if(dsigPrefixList != null)
				mainProps.put("WS_SIGNATURE_PREFIXLIST_REQUIRED", dsigPrefixList);
		}
              
	/**
	 * Utility method to populate the broker props with the information from the
	 * WS Reliable Messaging configuration attributes.
	 * @param wras the WS Reliable Messaging Attribute Set to process, containing the WS-RM element configuration.
	 * @param mainProps destination Properties to which the WSRM properties are added.
	 */
    private static void getWSRMAttributes(IAttributeSet wras, Properties mainProps)
	{
		// get the number of initial sequencecontrol receiver threads
		Integer sequenceControlThreads = (Integer)wras.getAttribute("SEQUENCE_CONTROL_THREADS");
		// The thread count is copied only when configured. An absent attribute adds no key.
		if(sequenceControlThreads != null)
			mainProps.put("SEQUENCE_CONTROL_THREADS", sequenceControlThreads);
	}
}
