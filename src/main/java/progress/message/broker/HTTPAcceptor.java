package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpConfigManager;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.server.HttpConnectionHandler;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;

public class HTTPAcceptor extends Acceptor implements IAcceptor
{
	//The optional HTTPDirectInbound holder by which additional protocols
    // may be added.
	HTTPDirectInboundHolder m_httpDirectInboundHolder;
    
    //Managers for per-protocol state of the Acceptor.
    //Each may contain several URL entries for Inbound dispatching.
    private Hashtable m_configManagers			   	 = new Hashtable();
    
    // The original name of the acceptor looked up in Acceptor Holder
    private String                       m_acceptorConfigID   = null;
    
    //The connection handler set through registerConnectionHandler
    private HttpConnectionHandler m_connectionHandler = null;
    
	/** default values */
	static String s_DEFAULT_HTTP_DEBUG = null;
	static String s_DEFAULT_HTTP_MIN_THREADS = null;
	static String s_DEFAULT_HTTP_MAX_THREADS = null;
	static String s_DEFAULT_HTTP_THREAD_IDLE_TIMEOUT_IN_MILLISECS = null;
	static String s_DEFAULT_HTTP_CONNECTION_CLEANUP_INTERVAL = null;
	static String s_DEFAULT_HTTP_CLIENT_IDLE_TIMEOUT_IN_MILLISECS = null;
	static String s_DEFAULT_HTTP_CLIENT_READ_TIMEOUT_IN_MILLISECS = null;
	static String s_DEFAULT_HTTP_BROKER_READ_TIMEOUT_IN_MILLISECS = null;

	/** Construct an HTTP acceptor for the given URL. */
	public HTTPAcceptor(String name, String url, String externalUrl, Properties properties )	throws ESocketConfigException
	{
		this(name, url, externalUrl, "http", properties);
	}

	/** Construct an acceptor for the given URL and protocol. */
	public HTTPAcceptor(String name, String url, String externalUrl, String protocol, Properties properties
			) throws ESocketConfigException
	{
		super(name, url, externalUrl, protocol, properties);
		m_name = name;
		
		// An explicit bind address takes priority. Otherwise the acceptor binds to the resolved
		// hostname only when restricted to it, and to the any-local address in all other cases.
		if(m_bindAddr == null && m_hostname != null)
		{
			try 
			{
				if(m_bindToSpecifiedIpOrHostOnly)
					m_bindAddr = ProgressInetAddress.getByName(m_hostname);
				else
					m_bindAddr = ProgressInetAddress.getLocalAnyLocalAddress();
				ProgressInetAddress.showIPAddressDiagnostic("HTTPAcceptor " + m_name + " bindAddress = " + m_bindAddr + ", hostname = " + m_hostname, null);
			} 
			catch (UnknownHostException e) 
			{
				// Resolution failure is logged but not rethrown; the acceptor keeps a null bind
				// address.
				ProgressInetAddress.showIPAddressDiagnostic("HTTPAcceptor " + m_name + " unable to determine bindAddress for host " + m_hostname, e);
 			}
		}
		
		/*
		 * For HTTP and HTTPS we use the HTTP server socket
		 */
		m_properties.put("PROTOCOL", "HTTP");
		
		int socketType = ProgressSocketFactory.getType( m_protocol );
		m_socketFactory = ProgressSocketFactory.getFactory( socketType );
		
	}

    
	/**
	 * Every default is stored as a string and falls back when the argument is null. For example,
	 * the client read timeout defaults to 50500 ms, which is 50.5 seconds.
	 */
	public static void setDefaultHTTPParams(
			Boolean httpDebug, 
			Integer httpMinThreads, 
			Integer httpMaxThreads, 
			Long httpThreadIdleTimeout, 
			Long httpConnectionCleanupInterval, 
			Long httpClientIdleTimeout, 
			Long httpClientReadTimeout, 
			Long httpBrokerReadTimeout )
	{
		// default http debug value is "false"
		// default http client idle timeout is 10 seconds
		// default http client read timeout is 50.5 seconds
		// default http broker read timeout is 20 seconds
		

		String val = ((httpDebug != null) ? httpDebug.toString() : "false");
		
		s_DEFAULT_HTTP_DEBUG = new String(val);
		
		val = ((httpMinThreads != null) 
					? httpMinThreads.toString() 
					: String.valueOf(2));
		
		s_DEFAULT_HTTP_MIN_THREADS = new String(val);

		val = ((httpMaxThreads != null) 
					? httpMaxThreads.toString() 
					: String.valueOf(512));
		
		s_DEFAULT_HTTP_MAX_THREADS = new String(val);
		
		val = ((httpThreadIdleTimeout != null) 
					? httpThreadIdleTimeout.toString() 
					: "60000");
		
		s_DEFAULT_HTTP_THREAD_IDLE_TIMEOUT_IN_MILLISECS = new String(val);
		
		
		val = ((httpConnectionCleanupInterval != null) 
					? httpConnectionCleanupInterval.toString() 
					: "60000");
		
		s_DEFAULT_HTTP_CONNECTION_CLEANUP_INTERVAL = new String(val);
		
		val = ((httpClientIdleTimeout != null) 
				? httpClientIdleTimeout.toString() 
				: String.valueOf(10000L));
		
		// default is 10000
		s_DEFAULT_HTTP_CLIENT_IDLE_TIMEOUT_IN_MILLISECS = new String(val);
		
		
		val = ((httpClientReadTimeout != null) 
				? httpClientReadTimeout.toString() 
						: String.valueOf(50500L));
		
		// default is 50500
		s_DEFAULT_HTTP_CLIENT_READ_TIMEOUT_IN_MILLISECS = 
		      new String(val);
		
		
		val = ((httpBrokerReadTimeout != null) 
				? httpBrokerReadTimeout.toString() 
						: String.valueOf(20000L));
		
		// default is 20000
		s_DEFAULT_HTTP_BROKER_READ_TIMEOUT_IN_MILLISECS = 
		      new String(val);
	}
	
	
	/**
	 * This binds the global direct inbound holder to the acceptor and creates a config manager for each of its
	 * protocols. The entry name of each protocol is used as the key for further work on each protocol.
	 */
	public void setHTTPDirectInboundHolder(HTTPDirectInboundHolder holder)
	{
		m_httpDirectInboundHolder = holder;

		// use the entrynames of each protocol to create the <KEY,Config manager> for that protocol
		Enumeration enumeration = m_httpDirectInboundHolder.getHTTPDirectInboundProtocolHolders();
		while (enumeration.hasMoreElements())
		{
			HTTPDirectInboundProtocolHolder protocolHolder = (HTTPDirectInboundProtocolHolder) enumeration
					.nextElement();

			// pass the protocol holder in the config mgr for further info
			Properties props = new Properties();
			props.put("HTTP_INBOUND_HOLDER", protocolHolder);
			// Config managers are created only when this acceptor's config id is registered in the
			// acceptor holder; m_acceptorConfigID must be set first, or none are made.
			if (AcceptorHolder.getAcceptorHolder().getAcceptor(m_acceptorConfigID) != null)
			{
				HttpConfigManager configMgr = new HttpConfigManager(props, "INBOUND",protocolHolder.getInboundProtocol());
				registerConfigManager(protocolHolder.getEntryName(), configMgr);
			}
		}
	}
	public HTTPDirectInboundHolder getHTTPDirectInboundHolder()
	{
		return m_httpDirectInboundHolder;
	}

	/**
	 * putting in property the property object representing the acceptor. Currently puts in the http definitions
	 * 
	 */
	@Override
	void createServerSocket() throws IOException
	{
		// The inbound holder travels to the socket factory through the properties, so it must be
		// set before the server socket is created.
		if (m_httpDirectInboundHolder != null)
			m_properties.put("HTTP_DIRECT_INBOUND_HOLDER", m_httpDirectInboundHolder);
	
		m_serverSocket = m_socketFactory.createProgressServerSocket
			( m_principal, m_port, m_backlog, m_bindAddr, m_properties);
	}

	/*
	 * close structures and print shutdown message.
	 */
	private
	void
		PrintEnd()
	{
		setAcceptorState(0);

		// log shutdown message
		String messageFormat = prAccessor.getString("STR350");
		Object[] patternArg = { m_name };
		BrokerComponent.getComponentContext().logMessage(MessageFormat.format(messageFormat,
				    patternArg), 3);
	}

	/** Register the configuration manager for a protocol entry, unless one is already registered. */
	public void registerConfigManager(String entryName, HttpConfigManager mgr)
	{
		// Null or empty entry names are ignored. The first manager registered for a name is kept,
		// and later ones are dropped.
		if (entryName == null || entryName.equals(""))
			return;

		if (Config.DS_DEBUG)
			System.out.println("HttpAcceptor.registerConfigManager for protocol entry " + entryName + " accp_name = "
					+ getAcceptorName() + " prot = " + getProtocol());

		if (!m_configManagers.containsKey(entryName))
			m_configManagers.put(entryName, mgr);
	}

	/** When a protocol is deleted, the config mgr is also deleted. */
	public void unregisterConfigManager(String entryName)

	{
		if (Config.DS_DEBUG)
			System.out.println("HttpAcceptor.unregisterConfigManager for entry: " + entryName + " accp_name = "
					+ getAcceptorName() + " prot = " + getProtocol());

		if (m_configManagers.containsKey(entryName))
			m_configManagers.remove(entryName);
	}

	public HttpConfigManager getConfigManager(String entryName)
	{
		if (entryName == null)
			return null;
		if (Config.DS_DEBUG)
		{
			System.out.println("HttpAcceptor.getConfigManager for entryName " + entryName + " accp_name = "
					+ getAcceptorName() + " prot = " + getProtocol());
		}

		return (HttpConfigManager) m_configManagers.get(entryName);
	}

	public void setAcceptorConfigID(String acceptorConfigID)
	{
		m_acceptorConfigID = acceptorConfigID;
	}

	public String getAcceptorConfigID()
	{
		return m_acceptorConfigID;
	}

	/**
	 * Add a new protocol for this acceptor - as part of a new autoprotocol.
	 */
	public void addProtocolEntry(HTTPDirectInboundProtocolHolder protocolEntry)
	{
		if (Config.DS_DEBUG)
			System.out.println("HttpAcceptor.addProtocolEntry for type " + protocolEntry.getInboundProtocol()
					+ " accp_name = " + getAcceptorName() + " accep.prot = " + getProtocol());

		// if it is not already added, add it
		String entryName = protocolEntry.getEntryName();
		// An entry that already has a manager is ignored, and nothing is added to the global
		// holder or the connection handler.
		if (m_configManagers.containsKey(entryName))
			return;
		// Add to the holder only if it is in the broker space
		if (AcceptorHolder.getAcceptorHolder().getAcceptor(m_acceptorConfigID) != null)
		{
			// 	pass the protocol holder in the config mgr for further info
		Properties props = new Properties();
		props.put("HTTP_INBOUND_HOLDER", protocolEntry);
		HttpConfigManager configMgr = new HttpConfigManager(props, "INBOUND", protocolEntry.getInboundProtocol());
		registerConfigManager(protocolEntry.getEntryName(), configMgr);
		}
		

		// Dont forget to add it to the global holder if the acceptor is part of one:
		if (getHTTPDirectInboundHolder() != null)
		{
			getHTTPDirectInboundHolder().addHTTPDirectInboundProtocolHolder(protocolEntry);
		}
		// add the protocol to the right acceptor
		HttpXProtocolHandlerFactory factory = null;
		HttpConnectionHandler handler = getHttpConnectionHandler();
		// Without a registered connection handler, no protocol factory is loaded.
		if (handler != null)
			factory = handler.loadHttpFactory(protocolEntry,null);

		// Position 0 makes the new factory the first one consulted.
		if (factory != null)
			handler.insertProtocolFactory(factory, 0);
	}

	public void removeProtocolEntry(String entryName)
	{
		if (Config.DS_DEBUG)
			System.out.println("HttpAcceptor.removeProtocolEntry for entry " + entryName);
		// The manager stays registered and the holder keeps the entry; only onDeleted is called on
		// it.
		HttpConfigManager configMgr = getConfigManager(entryName);
		if (configMgr != null)
			configMgr.onDeleted();  //stop accepting the protocols. 
		// cannot remove it from the global holder nor unregister it from the acceptors.
	}

	// below are the methods for direct inbound protocols.

	/**
	 * Add the new direct.inbound url to the protocol entry whose name is passed in
	 */
	public void addURLEntry(HTTPDirectInboundEntry entry, String parentName)
	{
		if (Config.DS_DEBUG)
			System.out.println(" HttpAcceptor.addURLEntry for protocol entry: " + parentName + " accp_name = " + super.getAcceptorName()
					+ " accep.prot = " + super.getProtocol());
		// Entries under a parent name with no manager are silently dropped; the same holds for
		// update and remove.
		HttpConfigManager configMgr = getConfigManager(parentName);
		if (configMgr != null)
			configMgr.addInboundEntry(entry, null);

		if (Config.DS_DEBUG)
			System.out.println("in HttpAcceptor.addURLEntry for entry " + entry.toString());
	}

	/**
	 * Update the url of the given url entry . BUt the parent has to be common
	 */
	public void updateURLEntry(HTTPDirectInboundEntry entry, String parentName, String newURL)
	{
		if (Config.DS_DEBUG)
			System.out.println(" HttpAcceptor.updateURLEntry for protocol entry: " + parentName + " accp_name = " + super.getAcceptorName()
					+ " accep.prot = " + super.getProtocol());
		HttpConfigManager configMgr = getConfigManager(parentName);
		if (configMgr != null)
			configMgr.updateInboundEntryURL(entry, newURL);
		if (Config.DS_DEBUG)
			System.out.println("in HttpAcceptor.updateURLEntry for entry " + entry.toString() + " new url = " + newURL);
	}

	public void removeURLEntry(HTTPDirectInboundEntry entry, String name)
	{
		if (Config.DS_DEBUG)
			System.out.println("HttpAcceptor.removeURLEntry for name " + name + " accp_name = " + super.getAcceptorName()
					+ " accep.prot = " + super.getProtocol());
		HttpConfigManager configMgr = getConfigManager(name);
		if (configMgr != null)
			configMgr.removeInboundEntry(entry);
	}
	
	
	public void registerConnectionHandler(HttpConnectionHandler handler)
	{
		m_connectionHandler = handler;
	}
	
	public HttpConnectionHandler getHttpConnectionHandler()
	{
		return m_connectionHandler;
	}
}
