package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpConfigInfo;

import java.util.Hashtable;

/**
 * Configuration information for JMS over HTTP.
 * 
 */
public class JmsHttpConfig
{
    private boolean dupDetect = false;
    private boolean reqConfirm = false;
    private Boolean oneway = null;
    public int contentReplyTimeout = 0;
    private boolean isReceive = false;
    public boolean headerAuthentication = false;
    public boolean basicAuthentication = false;
    public boolean certificateAuthentication = false;
    public boolean userPreconfigured = false;
    public String user = null;
    private Hashtable contentMaps = null;
    
    public JmsHttpConfig(HttpConfigInfo config)
    {
        // Get booleans
        dupDetect = config.getBooleanElement("DuplicateDetect", false);
        reqConfirm = config.getBooleanElement("RequestConfirm", false);
        
        // Get request type mode
        String requestMode = config.getStringElement("RequestMode");
        
        if (requestMode != null && requestMode.equalsIgnoreCase("Receive"))
        {
        	// Receive mode is treated as ContentReply so it is never oneway.
        	requestMode = "ContentReply";
        	isReceive = true;
        }

        // Any mode other than ContentReply or Receive, including none, is oneway.
        if (requestMode != null && requestMode.equalsIgnoreCase("ContentReply"))
            oneway = new Boolean(false);
        else
            oneway = new Boolean(true);
        
        if (isReceive())
        {
        	// Receive waits default to 3 s with a floor of 1 s; e.g. a configured 0 becomes 1.
        	contentReplyTimeout = config.getIntElement("ContentReplyTimeout", 3);
        	// MUST be at least 1 second, or default of 3 seconds
        	contentReplyTimeout = Math.max(contentReplyTimeout, 1);
        }
        else
        {
	        // Get request timeout, must be at least 10 seconds
	        contentReplyTimeout = config.getIntElement("ContentReplyTimeout", 60);
	        // MUST be at least 10 seconds, or default of 60 seconds
	        contentReplyTimeout = Math.max(contentReplyTimeout, 10);
        }
		// Authentication
		// Get HTTP header authentication type
		headerAuthentication = config.getBooleanElement("HTTP_HEADER", false);
		basicAuthentication= config.getBooleanElement("HTTP_BASIC", false);
		certificateAuthentication= config.getBooleanElement("SSL_CERTIFICATE", false);
		// Unlike the other authentication switches, a preconfigured user is the default.
		userPreconfigured = config.getBooleanElement("CONFIG_USER", true);
        user = config.getStringElement("User");
		
        // get content mappings per config data
        contentMaps = config.getContentMappings();
		
    }
    /**
     * @return Returns the dupDetect.
     */
    public boolean isDupDetect()
    {
        return dupDetect;
    }
    /**
     * @return Returns the reqConfirm.
     */
    public boolean isRequestConfirm()
    {
        return reqConfirm;
    }
    /**
     * @return Returns the oneWay.
     */
    public boolean isOneway()
    {
     	// An unset mode counts as oneway.
     	if (oneway == null)
     		return true;
     		
        return oneway.booleanValue();
    }
    
    public boolean isReceive()
    {
    	return isReceive;
    }

    public boolean headerAuthentication()
    {
    	return headerAuthentication;
    }

    public Hashtable getContentMappings() { return contentMaps; }
}
