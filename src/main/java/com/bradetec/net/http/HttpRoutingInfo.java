/*
 * The constructor is the only place a value is derived: when the given proxy config is missing or
 * has a blank host and the code runs inside a broker, it builds one from the broker-wide proxy
 * settings in Config. The remaining fields are stored as given, and only the proxy config can be
 * replaced afterwards.
 */
package com.bradetec.net.http;

import java.net.URL;

import progress.message.broker.Config;
import progress.message.net.http.client.tunnel.HttpProxyConfig;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.zclient.SessionConfig;

/**
 * Container class for information related to a routing configuration:
 * URL, route type, credentials and HTTP proxy settings.
 */
public class HttpRoutingInfo {

	// the url of the routing destination
	private String m_urlString = null;
	/**
	 * Stored as given; it is not parsed from m_urlString here, so the two may differ.
	 */
	private URL m_url = null;

	// routeType of this routing provider
	private int m_routeType;
    
    
    private String m_username = null;
    private String m_password = null;
    
    
    private IHttpProxyConfig m_httpProxyConfig;
    
    public HttpRoutingInfo(
                                  String urlString, 
                                  URL url,                                  
                                  int routeType,
                                  String username,
                                  String password,
                                  IHttpProxyConfig pConfig){
    	
    	m_urlString = urlString;       
        m_url = url;        
        m_routeType = routeType;
        
        m_username = username;
        m_password = password;
        
        // fall back to the broker-wide proxy if no proxy host was given
        if(
            (
                (pConfig==null) ||
                (pConfig.getHost()==null) ||
                (pConfig.getHost().trim().length()==0)
            )
            &&
            (SessionConfig.IN_BROKER)
        ){
            // Example: pConfig host "  ", IN_BROKER true and a PROXY_HOST of "proxy" yields a new
            // HttpProxyConfig from Config's protocol, host, port and credentials. With no
            // broker-wide host, the given pConfig is kept as is, blank host included.
            String brokerWideProxyHost = Config.PROXY_HOST;
            
            if(
                (brokerWideProxyHost!=null) &&
                (brokerWideProxyHost.trim().length()!=0)
            ){
                String brokerWideProxyProtocol = Config.PROXY_PROTOCOL;
                pConfig = new HttpProxyConfig(
                    brokerWideProxyProtocol,
                    brokerWideProxyHost,
                    Integer.parseInt(Config.PROXY_PORT),
                    Config.PROXY_USER_NAME, Config.PROXY_PASSWORD
                );
            }
        }
                
        // A null config leaves the field null, so getHttpProxyConfig returns null until
        // setHttpProxyConfig is called.
        if(pConfig!=null){
        	m_httpProxyConfig = pConfig;
        }
    }
    

    public String getUrlString() {
        return m_urlString;
    }

    public URL getURL() {
    	return m_url;
    }
    
    public String getUsername() {
    	return m_username;
    }
    
    public String getPassword() {
    	return m_password;
    }
    
    public int getRouteType() {
        return m_routeType;
    }
    
    IHttpProxyConfig getHttpProxyConfig(){
        return m_httpProxyConfig;
    }
    
    void setHttpProxyConfig(IHttpProxyConfig proxyConfig){
        // Replaces the config without the broker-wide fallback the constructor applies; null is
        // stored as is.
        m_httpProxyConfig = proxyConfig;
    }
}
