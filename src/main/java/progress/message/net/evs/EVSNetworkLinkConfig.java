/*
 * Builds and holds the settings for one EVS network link and hands them to the link layer through
 * plain getters. The four-argument private constructor fills outgoing-link fields from
 * SessionConfig defaults and the proxy configuration; the public Hashtable and Applet constructors
 * chain to it, store their property source, then call readProperties. The listening-link
 * constructor sets its own fields from a typed Properties map without chaining, then also calls
 * readProperties. Every property lookup tries applet parameters first, then the map, then the
 * supplied default.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.zclient.SessionConfig;

/**
 *
 * JMS Implementation of EVS INetworkLinkConfig
 * 
 */
public class EVSNetworkLinkConfig implements INetworkLinkConfig
{
	/**
	 * The two property sources; when m_applet is set it wins in every lookup, and when both are
	 * null each lookup returns its default.
	 */
	private Hashtable m_props = null;
	private Applet m_applet = null;
	private boolean m_isStringProps;
	/**
	 * Links built through the private constructor overwrite this with
	 * USE_EVS_BLOCKING_HTTP_CLIENT; only the listening-link constructor keeps this initial value.
	 */
	private boolean m_useBlocking = SessionConfig.USE_EVS_BLOCKING;
	private String m_linkType;
	private String m_remoteHost;
	private int m_remotePort;
	private int m_backLog;
	private String m_localHost;
	private int m_localPort;

	private boolean m_tcpNoDelay;
	private static final boolean m_tcpKeepAlive = false;
	private int m_socketMinRcvBufferSize;
	private int m_socketMinSendBufferSize;
	private int m_socketMaxRcvBufferSize;
	private int m_socketMaxSendBufferSize;
	private int m_socketInitialRcvBufferSize;
	private int m_socketInitialSendBufferSize;
	/**
	 * Nothing in this class assigns this field, so getSocketSoTimeout returns 0.
	 */
	private int m_socketSoTimeout = 0;

	/**
	 * Set only by the private constructor, so it stays false for listening-link configs.
	 */
	private boolean m_useHTTPProxy = false;
	IHttpProxyConfig m_proxyConfig = null;
	
	private IHTTPCredentialsProvider m_httpCreds;
	
	// Separate credentials provider for the HTTP proxy
	private IHTTPCredentialsProvider m_httpProxyCreds;
	
	// HTTP props
	private boolean m_HTTPAllowInteraction = false;
	private int m_HTTPMaxRequestSize;
	private int m_HTTPRequestRetries;
	private boolean m_HTTPMapHostNameToIP;
	private long m_HTTPServerReadResponseTimeout;
	private long m_HTTPServerIdleTimeout;
	private long m_HTTPServerConnectionIdleTimeout;
	private boolean m_httpPipeliningEnabled = true;
	private Properties m_HTTPCustomHeaders = new Properties();
	/**
	 * Connect and close timeouts come only from SessionConfig; no property lookup overrides them.
	 */
	private int m_httpConnectTimeout = SessionConfig.HTTP_CONNECT_TIMEOUT;
	private int m_httpCloseTimeout = SessionConfig.HTTP_CLOSE_TIMEOUT;
	
	
	/**
	 * Shared setup for outgoing links: takes the remote endpoint, picks buffer sizes by link type
	 * and derives the proxy settings and credentials from pConfig.
	 */
	private EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, IHttpProxyConfig pConfig)
	{
		m_linkType = linkType;
		
		m_remoteHost = remoteHost;
		
		m_remotePort = remotePort;
		// No local endpoint is configured here; getLocalPort returns -1 and
		// getLocalInterfaceAddress returns null for these links.
		m_localPort = -1;
		m_localHost = null;
		
		m_tcpNoDelay = SessionConfig.TCP_NODELAY;

		
		

		// The match is case-sensitive: "http" gets the HTTP buffer sizes, while "HTTP", "https"
		// and any other type get the plain socket sizes.
		if ("http".equals(m_linkType)) {
			m_socketMaxRcvBufferSize = SessionConfig.HTTP_SOCKET_MAX_RCV_BUFFER_SIZE;
			m_socketMaxSendBufferSize = SessionConfig.HTTP_SOCKET_MAX_SEND_BUFFER_SIZE;
			m_socketMinRcvBufferSize = SessionConfig.HTTP_SOCKET_MIN_RCV_BUFFER_SIZE;
			m_socketMinSendBufferSize = SessionConfig.HTTP_SOCKET_MIN_SEND_BUFFER_SIZE;
			m_socketInitialRcvBufferSize = SessionConfig.HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE;
			m_socketInitialSendBufferSize = SessionConfig.HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE;
		}
		else {
			m_socketMaxRcvBufferSize = SessionConfig.SOCKET_MAX_RCV_BUFFER_SIZE;
			m_socketMaxSendBufferSize = SessionConfig.SOCKET_MAX_SEND_BUFFER_SIZE;
			m_socketMinRcvBufferSize = SessionConfig.SOCKET_MIN_RCV_BUFFER_SIZE;
			m_socketMinSendBufferSize = SessionConfig.SOCKET_MIN_SEND_BUFFER_SIZE;
			m_socketInitialRcvBufferSize = SessionConfig.SOCKET_INITIAL_RCV_BUFFER_SIZE;
			m_socketInitialSendBufferSize = SessionConfig.SOCKET_INITIAL_SEND_BUFFER_SIZE;
		}
		
		m_useBlocking = SessionConfig.USE_EVS_BLOCKING_HTTP_CLIENT;
		
		m_proxyConfig = pConfig;
		
		// The proxy counts as enabled only when a config exists and its host has non-blank text; a
		// host of "  " trims to length 0 and leaves it disabled.
		if(m_proxyConfig == null || m_proxyConfig.getHost() == null || m_proxyConfig.getHost().trim().length() == 0) {
			m_useHTTPProxy = false;
		}
		else {
			m_useHTTPProxy = true;
			
			String user = m_proxyConfig.getUserName();
			String password = m_proxyConfig.getUserPassword();
			
			// If either the user name or the password is null or empty, the default provider is
			// used instead of a user/password provider.
			if(user == null || password == null || user.length() <= 0 || password.length() <= 0) {
				m_httpProxyCreds = HTTPClientFactory.getDefaultCredentialsProvider();
			}
			else {
				// Create the credentials provider
				m_httpProxyCreds = HTTPClientFactory.createCredentialsProvider(user,password);
			}	
		}
		
		// Always the default provider here; the listening-link constructor never sets it, so
		// getHTTPCredentialsProvider returns null there.
		m_httpCreds = HTTPClientFactory.getDefaultCredentialsProvider();
	}
	
	public EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, java.util.Hashtable props, IHttpProxyConfig pConfig)
	{
		this(linkType, remoteHost, remotePort, pConfig);
		
		// m_props must be stored before readProperties runs, because every lookup reads it.
		m_props = props;
		
		readProperties();
	}

	public EVSNetworkLinkConfig(String linkType, String remoteHost, int remotePort, java.applet.Applet props, IHttpProxyConfig pConfig)
	{
		this(linkType, remoteHost, remotePort, pConfig);
		
		// The applet is stored before readProperties so lookups use its parameters instead of
		// m_props.
		m_applet = props;
		
		readProperties();
	}

	/**
	 * Listening-link setup: it does not chain to the private constructor, so the remote host stays
	 * null, the remote port 0, the proxy disabled and both credential providers null.
	 */
	public EVSNetworkLinkConfig(String linkType, ProgressInetAddress address, int localPort, int backLog, Properties props)
	{
		m_linkType = linkType;
		
		m_backLog = backLog;
		
		m_localPort = localPort;
		m_localHost = address.getHostAddress(false);
		
		m_props = props;
		
		// The final true argument means the map must hold a Boolean, Integer or Long object under
		// these keys, since the value is cast to that type rather than parsed from a String.
		m_tcpNoDelay = getBooleanProperty("TCP_NODELAY", true, true);
		
		m_socketMaxRcvBufferSize = getIntProperty("SOCKET_MAX_RCV_BUFFER_SIZE", 64*1024, true);
		m_socketInitialRcvBufferSize = getIntProperty("SOCKET_INITIAL_RCV_BUFFER_SIZE", 2*1024, true);
		m_socketMinRcvBufferSize = getIntProperty("SOCKET_MIN_RCV_BUFFER_SIZE", 2*1024, true);
		m_socketMaxSendBufferSize = getIntProperty("SOCKET_MAX_SEND_BUFFER_SIZE", 64*1024, true);
		m_socketInitialSendBufferSize = getIntProperty("SOCKET_INITIAL_SEND_BUFFER_SIZE", 2*1024, true);
		m_socketMinSendBufferSize = getIntProperty("SOCKET_MIN_SEND_BUFFER_SIZE", 2*1024, true);
		
		
		// The property keys do not match the field names: HTTP_CLIENT_IDLE_TIMEOUT fills the
		// server idle timeout and HTTP_BROKER_READ_TIMEOUT the connection idle timeout.
		m_HTTPServerIdleTimeout=getLongProperty("HTTP_CLIENT_IDLE_TIMEOUT", 10000, true);		
		m_HTTPServerReadResponseTimeout=getLongProperty("HTTP_CLIENT_READ_TIMEOUT", 10000,  true);
		m_HTTPServerConnectionIdleTimeout=getLongProperty("HTTP_BROKER_READ_TIMEOUT", 20000,  true);
		
		m_httpPipeliningEnabled = getBooleanProperty("ENABLE_HTTP_PIPELINING", true, true);
		
		readProperties();
	}
	
	
	/**
	 * Reads the HTTP settings for every constructor; its lookups pass false, so values in a map
	 * are expected as Strings and parsed.
	 */
	private final void readProperties()
	{
		// HTTP properties
		m_HTTPMaxRequestSize = getIntProperty("HTTP_REQUEST_SIZE",65535, false);
		m_HTTPRequestRetries = getIntProperty("HTTP_RETRY_ATTEMPTS", 3, false);
		
		m_HTTPAllowInteraction = getBooleanProperty("HTTP_ALLOW_INTERACTION", false, false);
		m_HTTPMapHostNameToIP = getBooleanProperty("HTTP_MAP_HOST_TO_IP", true, false);
		
		
		// Custom HTTP headers
		int customHTTPProps = getIntProperty("httpCustomHeaderCount", 0, false);
		// Header pairs are read by index from 0 to count-1; a count of 2 reads
		// httpCustomHeaderName_0/httpCustomHeaderValue_0 and
		// httpCustomHeaderName_1/httpCustomHeaderValue_1.
		int i=0;
		String name;
		String value;
		while(i<customHTTPProps) {
			name = getStringProperty("httpCustomHeaderName_"+i, null);
			// A missing name or value only prints a stack trace; the loop goes on and still
			// attempts the put.
			if(name == null)
				(new RuntimeException("Missing property httpCustomHeaderName_"+i+"!")).printStackTrace();
			
			value = getStringProperty("httpCustomHeaderValue_"+i, null);
			if(value == null)
				(new RuntimeException("Missing property httpCustomHeaderValue_"+i+"!")).printStackTrace();
			
			m_HTTPCustomHeaders.put(name,value);
			i++;
		}
		
		
	}
	
	/**
	 * Same lookup order as the typed readers, but the map value is always cast to String.
	 */
	public String getStringProperty(String propName, String defaultValue)
    {
        if (m_applet != null)
        {
            String val = m_applet.getParameter(propName);

            if (val == null)
                return defaultValue;
            else
                return val;
        }

        if (m_props == null)
            return (defaultValue);

        String val = (String) m_props.get(propName);

        if (val == null)
            return (defaultValue);
        return (val);
    }
	
	/**
	 * Parsed text is true only for "true" in any letter case; "yes" or "1" give false.
	 */
	private boolean getBooleanProperty(String propName, boolean defaultValue, boolean valIsObject)
	{
		if (m_applet != null)
		{
			String val = m_applet.getParameter(propName);

			if (val == null)
				return defaultValue;
			else
				return Boolean.valueOf(val).booleanValue();
		}

		if (m_props == null)
			return (defaultValue);

		if (!valIsObject)
		{
			String val = (String) m_props.get(propName);

			if (val == null)
				return defaultValue;
			else
				return Boolean.valueOf(val).booleanValue();
		}
		else
		{
			Boolean val = (Boolean) m_props.get(propName);

			if (val == null)
				return (defaultValue);
			return (val.booleanValue());
		}
	}

	/**
	 * Text values go through Integer.parseInt, so a non-numeric value throws NumberFormatException
	 * out of the calling constructor.
	 */
	private int getIntProperty(String propName, int defaultValue, boolean valIsObject)
	{
		if (m_applet != null)
		{
			String val = m_applet.getParameter(propName);

			if (val == null)
				return defaultValue;
			else
				return Integer.parseInt(val);
		}

		if (m_props == null)
			return (defaultValue);

		if (!valIsObject)
		{
			String val = (String) m_props.get(propName);

			if (val == null)
				return (defaultValue);
			else
				return Integer.parseInt(val);
		}
		else
		{
			Integer val = (Integer) m_props.get(propName);

			if (val == null)
				return (defaultValue);
			return (val.intValue());
		}
	}

	/**
	 * Same lookup rules as getIntProperty, parsing text with Long.parseLong and casting map values
	 * to Long.
	 */
	private long getLongProperty(String propName, long defaultValue, boolean valIsObject)
	{
		if (m_applet != null)
		{
			String val = m_applet.getParameter(propName);

			if (val == null)
				return defaultValue;
			else
				return Long.parseLong(val);
		}

		if (m_props == null)
			return (defaultValue);

		if (!valIsObject)
		{
			String val = (String) m_props.get(propName);

			if (val == null)
				return (defaultValue);
			else
				return Long.parseLong(val);
		}
		else
		{
			Long val = (Long) m_props.get(propName);

			if (val == null)
				return (defaultValue);
			return (val.longValue());
		}
	}

	public final String getLinkType()
	{
		return m_linkType;
	}

	
	public final boolean getBlockingIO()
	{
		return m_useBlocking;
	}
	
	public String getLocalInterfaceAddress()
	{
		return m_localHost;
	}

	public int getLocalPort()
	{
		return m_localPort;
	}
	
    public String getRemoteInterfaceAddress()
	{
		return m_remoteHost;
	}
	
    public int getRemotePort()
    {
		return m_remotePort;
	}
	
    public int getTCPServerBackLog()
	{
		return m_backLog;
	}
	
    public boolean getTCPKeelAlive()
	{
		// Always false, from the static constant.
		return m_tcpKeepAlive;
	}
	
    public boolean getTCPNoDelay()
	{
		return m_tcpNoDelay;
	}
	
    
	
	/**
	 * @return The value used for the blocking socket read timeout
	 */
	public int getSocketSoTimeout()
	{
		return m_socketSoTimeout;
	}

	public int getSocketMaxSendBufferSize() {
		return m_socketMaxSendBufferSize;
	}

	public int getSocketMaxRcvBufferSize() {
		return m_socketMaxRcvBufferSize;
	}

	
	/**
	 * @return Returns the initial Send Buffer size for the socket.
	 */
	public final int getSocketInitialSendBufferSize()
	{
		return m_socketInitialSendBufferSize;
	}

	/**
	 * @return Returns the initial Receive Buffer size for the socket.
	 */
	public final int getSocketInitialRcvBufferSize()
	{
		return m_socketInitialRcvBufferSize;
	}

	/**
	 * @return Returns the minimum Send Buffer size for the socket.
	 */
	public final int getSocketMinSendBufferSize()
	{
		return m_socketMinSendBufferSize;
	}

	/**
	 * @return Returns the minimum Receive Buffer size for the socket.
	 */
	public final int getSocketMinRcvBufferSize()
	{
		return m_socketMinRcvBufferSize;
	}
	
    /**
     * Linger is always off, and the linger time is fixed at 10, independent of any property.
     */
    public boolean getTCPLinger()
	{
		return false;
	}

	
	
    public int getTCPLingerTime()
	{
		return 10;
	}
	
	
	public IHTTPCredentialsProvider getHTTPCredentialsProvider()
	{
		return m_httpCreds;
	}
	
	
	
	public boolean getHTTPMapHostToIp()
	{
		return m_HTTPMapHostNameToIP;
	}
	
	
	public int getHTTPMaxMessagetSize()
	{
		return m_HTTPMaxRequestSize;
	}
	
	public int getHTTPRetryAttempts()
	{
		return m_HTTPRequestRetries;
	}

	public boolean getHTTPAllowUserInteraction()
	{
		return m_HTTPAllowInteraction;
	}


	public long getHTTPServerReadResponseTimeout()
	{
		return m_HTTPServerReadResponseTimeout;
	}


	public long getHTTPServerLinkIdleTimeout()
	{
		return m_HTTPServerIdleTimeout;
	}

	public long getHTTPServerConnectionIdleTimeout()
	{
		return m_HTTPServerConnectionIdleTimeout;
	}

	public boolean getHTTPPipeliningEnabled()
	{
		return m_httpPipeliningEnabled;
	}

	public int getHTTPConnectTimeout() {
		return m_httpConnectTimeout;
	}
	
	public int getHTTPCloseTimeout() {
		return m_httpCloseTimeout;
	}
	
	
	public Properties getHTTPCustomHeaders()
	{
		return m_HTTPCustomHeaders;
	}
	
	
	// Specific HTTP client props for the proxy
	
	public boolean getHTTPProxyEnabled() {
		return m_useHTTPProxy;
	}
	
	
	/**
	 * Tunnels only when a proxy is enabled and the link type is not "http" in any case: "https"
	 * gives true, "HTTP" gives false.
	 */
	public final boolean getHTTPProxyTunnel() {
		// tunnel through the proxy for every link type except plain http
		if(m_proxyConfig != null && m_useHTTPProxy) {
			if(m_linkType.equalsIgnoreCase("http"))
				return false;
			else
				return true;
		}
		else {
			return false;
		}
	}
	
	public final String getHTTPProxyProtocol() {
		// Returns the config's values whenever a config object exists, even when a blank host left
		// the proxy disabled.
		if(m_proxyConfig != null) {
			return m_proxyConfig.getProtocol();
		}
		else {
			return null;
		}
	}
	
	
	public String getHTTPProxyHost()
	{
		if(m_proxyConfig != null) {
			return m_proxyConfig.getHost();
		}
		else {
			return null;
		}
	}
	
	public int getHTTPProxyPort()
	{
		if(m_proxyConfig != null) {
			return m_proxyConfig.getPort();
		}
		else {
			// -1 means no proxy config was supplied.
			return -1;
		}
	}

	public IHTTPCredentialsProvider getHTTPProxyCredentialsProvider()
	{
		// Null unless the private constructor found a proxy host; then either the default provider
		// or one built from the user name and password.
		return m_httpProxyCreds;
	}
}
