/*
 * Builds a table of HttpConfigInfo objects from a broker Properties holder, keyed by URL for
 * inbound entries or by node name for outbound entries. The constructor reads either the inbound
 * or the outbound holder, depending on the type argument, and sends each entry through
 * addInboundEntry or addOutboundEntry. Those same methods, along with the update and remove
 * methods, edit the table again after construction. Lookups go by exact key (getByName) or by the
 * longest token match against a URL (getBestByName). Once onDeleted unregisters the manager from
 * its acceptor and renames it "DELETED", isActive reports false.
 */
package com.bradetec.net.http;

import com.bradetec.net.http.ws.WSHttpConfigInfo;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.resources.prMessageFormat;

public class HttpConfigManager
{
    
    // identifies the different configManager entries
    private String m_managerName = null;
    
    /**
     * Holds one HttpConfigInfo per key; a key already present is never replaced by an add method,
     * so the first entry for a URL or node wins.
     */
    private Hashtable m_table = new Hashtable();	// Hashtable (String, HttpConfigInfo)
    private boolean m_initialized = false;
    private AcceptorHolder m_acceptorHolder = AcceptorHolder.getAcceptorHolder();
    /**
     * Assigned only on the inbound path of the constructor; outbound managers leave it null.
     */
    private HTTPAcceptor m_acceptor = null;
    
    // global content mapping for inbound entries
    private Hashtable m_inboundContentMap = null;
    
    
    public HttpConfigManager(Properties p, String type, String protocol)
    {
	// At most one of these two holders is read, chosen by the type string; any other type leaves
	// both null, which ends the constructor early below.
	Object h_inbound = null;
	Object h_outbound = null;
	
	// the type selects which holder this ConfigManager reads
	if(p != null && type.equals("INBOUND"))
	{
            h_inbound = p.get("HTTP_INBOUND_HOLDER");
            
            if (Config.DS_DEBUG)
                System.out.println("HttpConfigManager.ctor: inbound config, vector of inbound entries = " + h_inbound);
	}
	else if(p != null && type.equals("OUTBOUND"))
	{
            h_outbound = p.get("HTTP_OUTBOUND_HOLDER");
            
            if (Config.DS_DEBUG)
                System.out.println("HttpConfigManager.ctor: outbound config, outbound holder = " + h_outbound);
	}
        else
        {
            if (Config.DS_DEBUG)
                System.out.println("HttpConfigManager.ctor: either props null or not inbound/outbound, type = " + type + ", props = " + p + ", returning from ctor...");
        }
        
        // The HTTP_DEBUG setting is compared case-insensitively, and this only ever turns the
        // shared debug flag on, never off.
        if (Config.HTTP_DEBUG != null && Config.HTTP_DEBUG.equalsIgnoreCase("TRUE"))
            HttpConstants.DEBUG = true;
				
	HTTPDirectInboundProtocolHolder ih = null;
	HTTPDirectOutboundHolder oh = null;
	HTTPDirectInboundEntry inEntry = null;
	HTTPDirectOutboundEntry outEntry = null;
	
	// With no holder found, the manager is marked initialized with an empty table, so isActive
	// returns false until entries are added dynamically.
	if(h_inbound == null && h_outbound == null)
	{
            m_initialized = true;
            return;
	}

	// Control reaches here only when one holder was found, which happens only for type INBOUND or
	// OUTBOUND, so the else branch is the OUTBOUND case.
	if(type.equals("INBOUND"))
	{
            ih = (HTTPDirectInboundProtocolHolder)h_inbound;
            // The acceptor is looked up by the holder's acceptor ID and cast to HTTPAcceptor;
            // wsConfig later hands it to every WS entry.
            m_acceptor = (HTTPAcceptor) m_acceptorHolder.getAcceptor(ih.getAcceptorID());
            m_managerName = ih.getEntryName();
            
            // The holder's content mappings are processed before any entry is added, so
            // addInboundEntry finds m_inboundContentMap already set and attaches this same map to
            // every inbound entry.
            Hashtable contentMappings = ih.getContentMappings();
            if (contentMappings != null)
                m_inboundContentMap = processWildcardContentTypes(contentMappings);
            
            Vector entries = ih.getHTTPDirectInboundEntries();
            Enumeration e = entries.elements();
            
            String url = null;
            Properties props = null;
            HttpConfigInfo info = null;    
    
            while( e.hasMoreElements() )
            {
                inEntry = (HTTPDirectInboundEntry)e.nextElement();
                
                // A null map is passed because the holder-level mappings were already stored
                // above; addInboundEntry only falls back to its argument when no map has been set.
                addInboundEntry(inEntry, null);
                
                if (Config.DS_DEBUG)
                    System.out.println("HttpConfigManager.ctor: added new inbound entry for url = " + url);
           }
           
           // clear the entries vector
           entries.clear();
	}
	else
	{
            // The name includes the protocol, so each protocol gets its own outbound manager with
            // a distinct name.
            m_managerName = "HttpConfigManagerOutBound_" + protocol;
	    oh = (HTTPDirectOutboundHolder)h_outbound;
	    Enumeration e = oh.getHTTPDirectOutboundProtocolHolders();
	    
	    while(e.hasMoreElements())
	    {
	    	HTTPDirectOutboundProtocolHolder h = (HTTPDirectOutboundProtocolHolder)e.nextElement();
	    	String protocolType = h.getProtocol();
	    		
	    	//only add the same protocol 
	    	if (protocolType.equalsIgnoreCase(protocol))
	    	{
		    	h.getOutboundFactory();
		    	Vector entries = h.getHTTPDirectOutboundEntries();
		    	Enumeration ee = entries.elements();
		    
		    	String node = null;
		    	Properties props = null;
		    	HttpConfigInfo info = null;
		    	
		    	while(ee.hasMoreElements())
		    	{
                            outEntry = (HTTPDirectOutboundEntry)ee.nextElement();
                            
                            addOutboundEntry(outEntry);
                    }
		}
	    }
	}
	
	m_initialized = true;
    }
	
    /**
     * Exact lookup by key: a URL for inbound managers or a node name for outbound ones; returns
     * null when absent.
     */
    public HttpConfigInfo getByName(String key)
    {
	return (HttpConfigInfo)m_table.get(key);
    }
	
    /**
     * Splits the URL on both '/' and '\' and asks each stored config how many tokens it matches;
     * the config with the highest count wins. For "/a/b/c" the tokens are {"a","b","c"}. Only a
     * strictly greater count replaces the current best, so among tied configs the first one met in
     * Hashtable order is kept. If no config scores above zero, null is returned.
     */
    public HttpConfigInfo getBestByName(String urlName)
    {
	HttpConfigInfo bestConfigInfo = null;
	int longest = 0;
        
        // Consecutive separators give no empty tokens, so "//a\\b" yields {"a","b"}, and an empty
        // string yields an empty array.
        StringTokenizer stObj = new StringTokenizer(urlName, "/\\");
        int count = stObj.countTokens();
        String[] tokensArr = new String[count];
        int i = 0;
        while(i < count)
        {
            tokensArr[i] = stObj.nextToken();
            i++;
        }
        
        Enumeration e = m_table.elements();

        while(e.hasMoreElements())
        {
            	HttpConfigInfo config = (HttpConfigInfo)(e.nextElement());
            	count = config.checkBestMatch(tokensArr);
            
            	if(count > longest)
            	{
                    longest = count;
                    bestConfigInfo = config;
            	}
        }
        return bestConfigInfo;
    }
    
    public void printAllUrl()
    {

        System.out.println("Contents in the HttpConfigManger: "+ m_managerName);
        Enumeration e = m_table.keys();
        while(e.hasMoreElements())
        {
                String url = (String)e.nextElement();
                System.out.println("\turl = "+url);
        }
    }
    
    /**
     * Chooses a file-based reader when HTTP_CONFIGURATION_URL is null or empty. Otherwise it
     * instantiates the class named by HTTP_CONFIGURATION_READER, and returns null when that name
     * is null or empty.
     */
    public XmlConfigReader createReader(String type)throws ConfigurationException
    {
    	XmlConfigReader xmlReader = null;
		String umfConfigurationURL = Config.getProperty("HTTP_CONFIGURATION_URL");
		if((umfConfigurationURL == null) || (umfConfigurationURL.equals("")))
		{
            xmlReader = new XmlConfigFileReader();
		}
		else
		{
			HttpConstants.DEBUG("Reading configuration from UMF", 1);
			String readerClassName = Config.getProperty("HTTP_CONFIGURATION_READER");
			if((readerClassName != null) && (!readerClassName.equals("")))
			{
				// instantiate the configured XmlConfigReader subclass by reflection
				try 
				{
					// The class needs a public no-argument constructor and must extend
					// XmlConfigReader. Instantiation failures and a failed cast land in the
					// generic catch below.
					Class readerClass = Class.forName(readerClassName);
					xmlReader = (XmlConfigReader)readerClass.newInstance();
				} 
				catch (ClassNotFoundException cnfe) 
				{
					// Both error messages carry the class name and the current time formatted by
					// HttpHelper, filling the two arguments of the resource string.
					Object[] args = {readerClassName, HttpHelper.SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};
					String errorMsg = prAccessor.getString("HTTP_DIRECT_CLASS_NOT_FOUND");
					throw new ConfigurationException(prMessageFormat.format(errorMsg, args));
				} 
				catch (Exception e) 
				{
					Object[] args = {readerClassName, HttpHelper.SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};
					String errorMsg = prAccessor.getString("HTTP_DIRECT_CLASS_LOAD_ERROR");
					throw new ConfigurationException(prMessageFormat.format(errorMsg, args));
				}
			}
			
		}
		
		return xmlReader;
    }
	
	/**
	 * Collects the properties shared by every send-style mode (oneway, content reply, WS);
	 * receiveConfig builds its own set instead.
	 */
	public Properties getSendProperties(HTTPDirectInboundEntry entry)
	{
		Properties props = new Properties();
	
 		String dest_type = entry.getDestinationType();
 		String dest_name = entry.getDestinationName();	
			
		//set configuration property for destination
		if ( (dest_type != null) && (dest_name != null) )
		{
			// The type is compared case-insensitively: QUEUE and TOPIC pick their own keys, and
			// any other type treats the name as a URL. No destination key is written unless both
			// type and name are non-null.
			if (dest_type.equalsIgnoreCase("QUEUE"))
				props.put("DestinationQueue", dest_name);
			else if ( dest_type.equalsIgnoreCase("TOPIC") )
				props.put("DestinationTopic", dest_name);
			else
				props.put("DestinationURL", dest_name);
		}
				
		//set configuration property for username
		String username = entry.getUsername();
		if ( username != null )
			props.put("User", entry.getUsername());
		
		//set configuration property for DeliveryMode
		String deliveryMode = entry.getDeliveryMode();
		if ( deliveryMode != null )
			props.put("DeliveryMode", deliveryMode);
		
		//set configuration property for TTL
		
		props.put("TimeToLive", Long.toString(entry.getTTL()));
		
		//set configuration property for Priority
		props.put("Priority", Integer.toString(entry.getPriority()));
		
		//set configuration property for Message Type
		String type = entry.getType();
		if ( type != null )
			props.put("Type", type);
		
		//set configuration property for NotifyUndelivered
		props.put("NotifyUndelivered", Boolean.valueOf(entry.getNotifyUndelivered()).toString());
		
		//set configuration property for PreserveUndelivered
		props.put("PreserveUndelivered", Boolean.valueOf(entry.getPreserveUndelivered()).toString());
		
		//set configuration property for UndeliveredDestination
		if ( entry.getPreserveUndelivered() )
		{
			// Properties rejects null values, so when PreserveUndelivered is true, both
			// undelivered getters must return non-null or put throws NullPointerException.
			props.put("UNDELIVERED_DESTINATION_TYPE", entry.getUndeliveredDestinationType());
			props.put("UNDELIVERED_DESTINATION_NAME", entry.getUndeliveredDestinationName());
		}
		
		configAuthentication(props, entry);
		//set configuration property for Duplicate Detection
		props.put("DuplicateDetect", Boolean.valueOf(entry.getDuplicateDetect()).toString());
				
		return props;
	}
	
	/**
	 * Adds RequestMode "Oneway" to the shared send properties; the node name becomes the config's
	 * key.
	 */
	public HttpConfigInfo sendOnewayConfig(String nodename, HTTPDirectInboundEntry entry)
	{
		Properties props = getSendProperties(entry);
			
		//set configuration property for RequestMode
		props.put("RequestMode", "Oneway");
			
		return new HttpConfigInfo(nodename, props);
	}
		
	/**
	 * Same as the oneway case, plus the entry's timeout stored as ContentReplyTimeout.
	 */
	public HttpConfigInfo sendReplyConfig(String nodename, HTTPDirectInboundEntry entry)
	{
		Properties props = getSendProperties(entry);
			
		//set configuration property for RequestMode
		props.put("RequestMode", "ContentReply");
			
		//set configuration property for ContentReplyTimeout
		props.put("ContentReplyTimeout", Long.toString(entry.getTimeout()));
			
			
		return new HttpConfigInfo(nodename, props);
	}
	
	/**
	 * Builds a WSHttpConfigInfo that keeps the entry itself along with the properties, and gives
	 * it this manager's acceptor. It also creates the shared WSDL cache on the first WS entry if
	 * it does not yet exist.
	 */
	public HttpConfigInfo wsConfig(String nodename, HTTPDirectInboundEntry entry)
	{
		Properties props = getSendProperties(entry);
			
		//set configuration property for RequestMode
		props.put("RequestMode", "WS");
			
		//set configuration property for ContentReplyTimeout
		props.put("ContentReplyTimeout", Long.toString(entry.getTimeout()));
		
		if ( entry.getSOAPRoles() != null )
			props.put("SOAP_ROLES", entry.getSOAPRoles());
			
		if ( entry.getWSDLLocation() != null )
			props.put("WSDL_LOCATION", entry.getWSDLLocation());
			
		WSHttpConfigInfo wsConfigInfo = new WSHttpConfigInfo(nodename, props, entry);
		wsConfigInfo.setHTTPAccptor(m_acceptor);
	
		//initialize the WSDL cache
		if ( AgentRegistrar.getWSDLCache() == null )
			AgentRegistrar.initWSDLCache();
	
		return wsConfigInfo;
	}
	
	/**
	 * Receive mode skips getSendProperties, so none of the delivery, TTL, priority, undelivered or
	 * duplicate-detection keys are set.
	 */
	public HttpConfigInfo receiveConfig(String nodename, HTTPDirectInboundEntry entry)
	{
		Properties props = new Properties();
			
		//set configuration property for RequestMode
		props.put("RequestMode", "Receive");
			
		String dest_type = entry.getDestinationType();
	 	String dest_name = entry.getDestinationName();	
			
		//set configuration property for Receive Destination
		if ( (dest_type != null) && (dest_name != null) )
		{
			// Only QUEUE gets its own key here; TOPIC and every other type fall through to
			// ReceiveURL, unlike the send path.
			if (dest_type.equalsIgnoreCase("QUEUE"))
				props.put("ReceiveQueue", dest_name);
			else
				props.put("ReceiveURL", dest_name);
		}
			
		//set configuration property for username
		String username = entry.getUsername();
		if ( username != null )
			props.put("User", username);
			
		configAuthentication(props, entry);
		
			
		//set configuration property for ContentReplyTimeout
		props.put("ContentReplyTimeout", Long.toString(entry.getTimeout()));
		
		if ( entry.getWSDLLocation() != null )
			props.put("WSDL_LOCATION", entry.getWSDLLocation());
			
		return new HttpConfigInfo(nodename, props);
	}
	
	/**
	 * Writes all four authentication flags as "true" or "false" strings, so every inbound config
	 * carries each key.
	 */
	private void configAuthentication(Properties props, HTTPDirectInboundEntry entry)
	{
		props.put("HTTP_BASIC", Boolean.valueOf(entry.getBasicAuthentication()).toString());
		props.put("SSL_CERTIFICATE", Boolean.valueOf(entry.getCertificateAuthentication()).toString());
		props.put("CONFIG_USER", Boolean.valueOf(entry.getUserPreconfigured()).toString());
		props.put("HTTP_HEADER", Boolean.valueOf(entry.getHeaderAuthentication()).toString());
	}
    
    // supports dynamic configuration
    public void addInboundEntry(HTTPDirectInboundEntry entry, Hashtable contentMap)
    {
        if (entry == null)
            return;
        
        HttpConfigInfo info = null;
        
        String url = entry.getURL();
        
        if (Config.DS_DEBUG)
            System.out.println("HttpConfigManager.addInboundEntry: url = " + url + ", entry = " + entry);
        
        if(m_table.containsKey(url))
            return;
        
        String requestMode = entry.getRequestMode();
        if (requestMode.equalsIgnoreCase("Oneway"))
            info = sendOnewayConfig(url, entry);
        else if (requestMode.equalsIgnoreCase("ContentReply"))
            info = sendReplyConfig(url, entry);
        else if (requestMode.equalsIgnoreCase("WS"))
            info = wsConfig(url, entry);
        else
            info = receiveConfig(url, entry);
        
        // add content mapping; m_inboundContentMap may already be set at ctor time
        
        if (m_inboundContentMap == null)
        {
            // otherwise use the content map passed in
            if (contentMap != null)
                m_inboundContentMap = processWildcardContentTypes(contentMap);
        }
        
        info.setContentMappings(m_inboundContentMap);
        
        
        m_table.put(url, info);
    }
    
    /**
     * Re-keys an existing config: it is removed under the old URL, its URL reset, and stored under
     * newURL, overwriting any config already there. The entry's URL is updated too, so a later
     * removeInboundEntry with this entry finds it.
     */
    public void updateInboundEntryURL(HTTPDirectInboundEntry entry, String newURL)
    {
        if (entry == null)
            return;
        
        String url = entry.getURL();
        
        if (Config.DS_DEBUG)
            System.out.println("HttpConfigManager.updateInboundEntryURL: existing url = " + url + ", entry = " + entry + " new URL = " + newURL);
        
        if(!m_table.containsKey(url))
            return;
        
        HttpConfigInfo info = (HttpConfigInfo) m_table.get(url);
        if (info == null)
            return;
        
        // Removal comes before the put so that the old key does not stay behind when newURL
        // differs.
        m_table.remove(url);
        info.resetUrl(newURL);
        m_table.put(newURL, info);
        entry.setURL(newURL);
    }
    
    
    
    
    // supports dynamic configuration
    public void removeInboundEntry(HTTPDirectInboundEntry entry)
    {
		if (entry == null)
            return;
		
        // The entry's current URL is the key, so a renamed entry must have gone through
        // updateInboundEntryURL first.
        String url = entry.getURL();
		
		if (Config.DS_DEBUG)
			System.out.println("HttpConfigManager.removeInboundEntry: url = " + url);
        
        if(m_table.containsKey(url))
            m_table.remove(url);
    }
    
    // supports dynamic configuration
    public void removeOutboundEntry(String nodeName)
    {
        if (Config.DS_DEBUG)
            System.out.println("HttpConfigManager.removeOutboundEntry: node = " + nodeName + " this configManager : " + getManagerName());
        
        if(m_table.containsKey(nodeName))
            m_table.remove(nodeName);
    }
    
    /**
     * Copies the content mappings, reducing wildcard keys like "text/*" to "text".
     */
    private Hashtable processWildcardContentTypes(Hashtable cMap)
    {
        Hashtable myMap = new Hashtable();
        
        Enumeration e = cMap.keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            String value = (String)cMap.get(key);
            if (value == null)
                continue;
            
            if (!key.equals("*/*"))
            {
                int index = key.indexOf("/*");
                if (index > 0)
                    key = key.substring(0, index);
            }
            
            myMap.put(key, value);
        }
        
        return myMap;
    }
    
    /**
     * Unregisters by the current name before renaming, because the acceptor knows the manager by
     * that name; after this isActive returns false.
     */
    public void onDeleted()
    {
        m_acceptor.unregisterConfigManager(m_managerName);
        m_table.clear();
        m_managerName = "DELETED";
    }
    
    public boolean isActive()
    {
        // Active only with at least one entry and a name that is set and not "DELETED".
        if(!m_table.isEmpty() && !(m_managerName == null) && (!m_managerName.equals("DELETED")))
            return true;
        else
        return false;
    }   
    
    public String getManagerName()
    {    
        return m_managerName;
    }
    
    /**
     * Adds an outbound config keyed by node name unless that node is already present. Here
     * "Oneway" is matched case-sensitively, so any other spelling takes the content-reply branch.
     * Properties rejects null values, so the node, protocol and request mode must be non-null.
     */
    public void addOutboundEntry(HTTPDirectOutboundEntry outEntry)
    {
        String node = outEntry.getNodeName();   
		    
        if (Config.DS_DEBUG)
            System.out.println("HttpConfigManager.ctor: node = " + node + ", entry = " + outEntry);
            
            
        if(!m_table.containsKey(node))
        {	
			Properties props = new Properties();
            props.put("NODE", node);
            props.put("PROTOCOL", outEntry.getProtocol());
            String requestMode = outEntry.getRequestMode();
            props.put("RequestMode", requestMode);
            if("Oneway".equals(requestMode))
            {
                // Oneway entries get a timeout and a retry count; the content-reply settings are
                // left out.
                props.put("OnewayTimeout", Integer.toString(outEntry.getTimeout()));
                props.put("OnewayRetries", Integer.toString(outEntry.getRetryCount()));
            }
            else
            {
                // set only if not null
                String crUser = outEntry.getContentReplyUserName();
                if (crUser != null)
                    props.put("ContentReplyUser", outEntry.getContentReplyUserName());
                
                props.put("ContentReplyTimeout", Integer.toString(outEntry.getContentReplyTimeout()));
                props.put("ContentReplyRetries", Integer.toString(outEntry.getContentReplyRetryCount()));
            }
            // The retry interval is written for both modes.
            props.put("RetryInterval", Integer.toString(outEntry.getRetryInterval()));
            
            HttpConfigInfo configInfo = new HttpConfigInfo(node, props);
            
            // Outbound content mappings belong to each node and get the same wildcard reduction,
            // unlike inbound entries, which share one manager-wide map.
            Hashtable contentMappings = outEntry.getContentMappings();
            if (contentMappings != null)
                configInfo.setContentMappings(processWildcardContentTypes(contentMappings));
            
            m_table.put(node, configInfo); 
            
            if (Config.DS_DEBUG)
            	System.out.println("HttpConfigManager.ctor: added new outbound entry for node = " + node);
        }
    }
}
