/*
 * Starts and stops a message broker. startBroker loads the configuration, checks the license and
 * security settings, creates the replication channels and hands control to the BrokerStateManager.
 * That manager calls back into stateChangeComplete or stateChangeFailed, and those callbacks start
 * the acceptors that listen for client connections or record a failure. The thread in start blocks
 * on a shared startupNotificationObject until those callbacks mark the broker ready or failed.
 * Configuration is read from the Properties map stored in m_dsProps by fixed keys, and lifecycle
 * state lives in the owning component through getState and setState. The class also publishes
 * acceptor URL notifications to clients and shuts the broker down in a fixed order.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.mq.components.ConfigurationChangeBindHelper;
import com.bradetec.mq.components.ReplicationConnDef;
import com.bradetec.security.pcs.IPluggableCipherSuite;
import com.bradetec.security.pcs.SonicCipherSuite;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import progress.message.client.ENetworkFailure;
import progress.message.crypto.DESString;
import progress.message.db.Db;
import progress.message.dd.NoDupDetectDb;
import progress.message.ft.ReplicationChannel;
import progress.message.net.ProgressInetAddress;
import progress.message.security.SecurityCache;
import progress.message.util.server.OStream;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

/**
 * This class starts the broker and its acceptors for incoming connections.
 */

public final class Broker implements IStateController
{
    /*  The AgentRegistrar that hold common and persistent data for
    * the Broker. */
    private AgentRegistrar reg;

    /**
     * Taken from the properties or created in startBroker. It drives the security, QoP and
     * interbroker checks and supplies the banner text.
     */
    private BrokerLicenseMgr runtimeLM = null;
    /**
     * Stays 0 until a startup failure path sets it to 1. getSeverity reports it.
     */
    private int m_severity = 0;
    /**
     * Holds only acceptors that startAcceptor saw begin listening. shutdown stops them, destroy
     * destroys them, and getRedirectURLs scans them.
     */
    private ArrayList acceptors = new ArrayList();
    /**
     * Monitor shared between the thread waiting in start and the threads reporting progress. Every
     * state change on it is followed by notifyAll while its lock is held, so a change is never
     * missed by the waiter.
     */
    private startupNotificationObject m_syncObject = new startupNotificationObject();
    /**
     * Copied from Config.DEBUG in startBroker. It only decides whether interrupts and shutdown
     * errors are logged.
     */
    private boolean DEBUG = false;
    
    /**
     * Makes acceptClients run at most once, and makes initAcceptor a no-op until it is true. It is
     * read and written under the AcceptorHolder lock.
     */
    private boolean m_acceptClients = false;

    /**
     * Set by markAsExiting and reset in startBroker. start treats an interrupt as expected while
     * it is true.
     */
    public static volatile boolean exiting = false;

    /**
     * Set once, under the broker's lock, by the first shutdown call so that later calls wait
     * instead of repeating the work. While it is true, network failures while publishing acceptor
     * notifications are ignored.
     */
    public static volatile boolean s_inShutdown = false;
	
	/**
	 * getState and setState delegate to this component, so it must be non-null before either is
	 * used.
	 */
	private BrokerComponent m_component;
	/**
	 * The broker most recently started by startBroker. getBroker and printEnd depend on it.
	 */
	public static Broker s_broker;
	
	/** The new line character expressed as string value.*/
	public static final String NEWLINE  = System.getProperty("line.separator");

	/**
	 * The configuration getters return values only while this is true and m_dsProps has been set.
	 */
	private static boolean m_isMFComponent = true;

	/**
	 * While null, getDefaultRoutingURL falls back to the AcceptorHolder's routing URL.
	 */
	private String m_defaultRoutingURL = null;
	
	private Thread m_acceptorThread = null;

	/**
	 * The properties passed to startBroker, or null before then. The two FTPEER accessors below
	 * dereference it without a check, so they need startBroker to have run.
	 */
	private Properties m_dsProps = null;
	/**
	 * Returns the FTPEER_ACCEPTOR_HOLDER entry, or null when none is stored.
	 * notifyClientsOfAcceptorChange reads standby URLs from it.
	 */
	public AcceptorHolder getFTPeerAcceptorHolder()
	{
		return (AcceptorHolder)m_dsProps.get("FTPEER_ACCEPTOR_HOLDER");
	}
	/**
	 * Stores the new holder and returns the one it replaced. A null argument throws
	 * NullPointerException because Properties rejects null values.
	 */
	public AcceptorHolder setFTPeerAcceptorHolder(AcceptorHolder ah)
	{
		AcceptorHolder old = (AcceptorHolder)m_dsProps.get("FTPEER_ACCEPTOR_HOLDER");
		m_dsProps.put("FTPEER_ACCEPTOR_HOLDER", ah);
		return old;
	}
	/**
	 * Returns the same Properties object that startBroker stored, so an entry put through it is
	 * seen by every getter in this class.
	 */
	public Properties getConfigProperties()
	{
		return m_dsProps;
	}

	/**
	 * A non-null array notifies only the names it lists, and an empty array notifies none. Only a
	 * null array falls back to every acceptor name in the AcceptorHolder.
	 */
	public void notifyClientsOfAcceptorsChange(String changedAcceptorNames[])
	{
		if (changedAcceptorNames != null)
		{
			for (int i=0; i < changedAcceptorNames.length; i++)
				notifyClientsOfAcceptorChange(changedAcceptorNames[i]);
			return;
		}
		
		Enumeration acceptorNames = AcceptorHolder.getAcceptorHolder().getAcceptorNames();
		while(acceptorNames.hasMoreElements())
		{
			String name = (String)acceptorNames.nextElement();
			notifyClientsOfAcceptorChange(name);
		}
	}

    /**
     * Publishes on "$ISYS.acceptor." plus the trimmed name a message listing the local URLs, then
     * the standby URLs, for that acceptor. Each side prefers non-blank external URLs, then the
     * default routing URL, then the acceptors' plain URLs. Example: acceptors named "a" with
     * external URLs "e1" and "" give the local list ["e1"]. With no external URLs and no routing
     * URL, they give both plain URLs.
     */
    private void notifyClientsOfAcceptorChange(final String acceptorName)
	{
		// Nothing is published unless the state manager reports the broker active.
		if(!BrokerStateManager.getBrokerStateManager().isActive())
		{
			return;
		}

		ArrayList localUrlList = new ArrayList();
		ArrayList standbyUrlList = new ArrayList();

		AcceptorHolder ah = AcceptorHolder.getAcceptorHolder();
		String localDefaultRouting = ah.getDefaultRoutingURL();
		//=== if no external url is set then fall back to the default routing url or the local urls
		if (acceptorName != null)
		{
			Enumeration<Acceptor> enu = ah.getAcceptors(acceptorName);
			if (enu != null)
			{
				while(enu.hasMoreElements())
				{
					Acceptor acc = enu.nextElement();
					String externalURL = acc.getExternalURL();
					// An external URL that is null or only whitespace is skipped, so it cannot
					// suppress the fallbacks below.
					if (externalURL != null && externalURL.trim().length() != 0)
					{
						localUrlList.add(externalURL);							
					}					
				}
			}
		}

		// The fallbacks apply only when no external URL was found. The default routing URL wins
		// over the plain acceptor URLs.
		if (localUrlList.size() == 0)
		{
			if(localDefaultRouting != null)
			{
				localUrlList.add(localDefaultRouting);
			}
			else if (acceptorName != null)
			{
				Enumeration<Acceptor> enu = ah.getAcceptors(acceptorName);
				if (enu != null)
				{
					while(enu.hasMoreElements())
					{
						Acceptor acc = enu.nextElement();
						localUrlList.add(acc.getURL());
					}
				}					
			}
		}		

		// need standby acceptor info also
		ah = getFTPeerAcceptorHolder();
		// With no peer holder stored, the standby list stays empty and the message carries a
		// standby count of 0.
		if (ah != null)
		{
			// The standby side applies the same three-step choice, but against the peer's holder.
			String standbyDefaultRouting = ah.getDefaultRoutingURL();
			if (acceptorName != null)
			{
				Enumeration<Acceptor> enu = ah.getAcceptors(acceptorName);
				if (enu != null)
				{
					while(enu.hasMoreElements())
					{
						Acceptor acc = enu.nextElement();
						String externalURL = acc.getExternalURL();
						if (externalURL != null && externalURL.trim().length() != 0)
						{
							standbyUrlList.add(externalURL);
						}
					}
				}
			}

			if (standbyUrlList.size() == 0)
			{
				if(standbyDefaultRouting != null)
				{
					standbyUrlList.add(standbyDefaultRouting);
				}
				else if (acceptorName != null)
				{
					Enumeration<Acceptor> enu = ah.getAcceptors(acceptorName);
					if (enu != null)
					{
						while(enu.hasMoreElements())
						{
							Acceptor acc = enu.nextElement();
							standbyUrlList.add(acc.getURL());
						}
					}					
				}
			}
		}
		
		// Converting to arrays fixes each count so that the int written matches the number of
		// strings that follow.
		String [] localurls = new String [localUrlList.size()];
		localUrlList.toArray(localurls);
		String [] standbyurls = new String [standbyUrlList.size()];
		standbyUrlList.toArray(standbyurls);
		try
		{
			Message request = new Message("$ISYS.acceptor." + acceptorName.trim());	
			// Wire layout: an int count, then that many UTF strings for local URLs, then the same
			// pair for standby URLs. Readers must consume them in this order.
			request.writeInt(localurls.length);
			for (int i=0; i < localurls.length; i++)
			{
				request.writeUTF(localurls[i]);
			}
			request.writeInt(standbyurls.length);
			for (int i=0; i < standbyurls.length; i++)
			{
				request.writeUTF(standbyurls[i]);
			}
			Envelope env = new Envelope(request);
			try
			{
				//! for internal use only
				AgentRegistrar.getAgentRegistrar().getAdminSession().publishInternal(env, 0,false,true);
			}
			catch(ENetworkFailure enf)
			{
				// A network failure during shutdown is dropped. Otherwise it is rethrown to the
				// outer catch, which only logs it.
				if (!isInShutdown()) throw enf;	
			}
		}
		catch(Exception ex)
		{
			// Every failure is logged at level 2 and swallowed, so callers never see a failed
			// notification.
			BrokerComponent.getComponentContext().logMessage(ex, 2);
		}
	}

	/**
	 * Joins with commas the URL of every started acceptor with this name, using the external URL
	 * unless it is null. Example: two matches, one with external URL "e1" and one with only plain
	 * URL "u2", give "e1,u2". Returns null for a null or empty name, or when nothing matches. Here
	 * an empty external URL is used as is.
	 */
	public String getRedirectURLs(String acceptorName)
	{
		if(acceptorName == null || acceptorName.equals(""))
		{
			return null;
		}

		String urls = null;

		for(ListIterator it = acceptors.listIterator(); it.hasNext(); )
		{			
			Acceptor acceptor = (Acceptor)it.next();
			if(acceptor != null && acceptor.getAcceptorName().equals(acceptorName))
			{				
				String url = acceptor.getExternalURL();
				if (url == null) url = acceptor.getURL();
				if(url != null)
				{	
					if(urls == null)
					{
						urls = url;
					}
					else
					{
						urls = urls + "," + url;
					}
				}
			}
		}

		return urls;
	}

	public String getDefaultRoutingURL()
	{
		// An explicit routing URL set on this broker takes precedence over the holder's value.
		if(m_defaultRoutingURL == null)
		{
			AcceptorHolder ah = AcceptorHolder.getAcceptorHolder();
			if (ah != null)
			{
				return ah.getDefaultRoutingURL();
			}
			return null;
		}

		return m_defaultRoutingURL;
	}
	
	/*
	 * Gets the queue hashtable from the configuration properties
	 */
	public Hashtable getQueuesHashtable()
	{
		// Every configuration getter here follows the same rule: it returns null before
		// startBroker stores the properties or when the key is absent, and otherwise returns the
		// stored entry cast to the declared type.
		Hashtable queues = null;
		if (m_isMFComponent && m_dsProps != null)
		{
			queues = (Hashtable) m_dsProps.get("QUEUES_HASHTABLE");
		}
		return queues;
	}
	/**
	 * Reads the ROUTES_VECTOR entry under the same null rules.
	 */
	public Vector getRoutesVector()
	{
		Vector routes = null;
		if (m_isMFComponent && m_dsProps != null)
		{
			routes = (Vector) m_dsProps.get("ROUTES_VECTOR");
		}
		return routes;
	}
	/**
	 * Reads the GLOBAL_SUBSCRIPTIONS_VECTOR entry under the same null rules.
	 */
	public Vector getGlobalSubscriptionsVector()
	{
		Vector subscriptions = null;
		if (m_isMFComponent && m_dsProps != null)
		{
			subscriptions = (Vector) m_dsProps.get("GLOBAL_SUBSCRIPTIONS_VECTOR");
		}
		return subscriptions;
	}

	/**
	 * Get the clustername
	 */
	public String getClusterName()
	{
		if (m_isMFComponent && m_dsProps != null)
		{
			return (String)m_dsProps.get("CLUSTER_NAME");
		}
		return null;
	}
		
	/**
	 * Get the PeerInfo table from the configuration properties
	 */
	public Hashtable getClusterPeerInfoTable()
	{
		Hashtable peerInfoTable = null;
		if (m_isMFComponent && m_dsProps != null)
		{
			peerInfoTable = (Hashtable) m_dsProps.get("PEER_INFO_HASHTABLE");
		}
		return peerInfoTable;
	}

	/**
	 * Get the cluster information for a peer by table's key.
	 */
	public FTPairPeerInfoHolder getPeerInfoHolder(String peerBrokerName)
	{
		// Checked first because Hashtable.get throws NullPointerException on a null key.
		if (peerBrokerName == null)
		{
			return null;
		}
		Hashtable peerInfoTable = null;
		FTPairPeerInfoHolder holder=null;
		if (m_isMFComponent && m_dsProps != null)
		{
			peerInfoTable = (Hashtable) m_dsProps.get("PEER_INFO_HASHTABLE");
			if (peerInfoTable != null)
			{
				// The peer table is keyed by peer broker name. An unknown name yields null.
				holder = (FTPairPeerInfoHolder) peerInfoTable.get(peerBrokerName);
			}
		}
		return holder;
	}

	
	/**
	 * Gets the HTTPDirect outbound details from the configuration properties
	 * @return the HTTPDirect outbound holder
	 */
	public HTTPDirectOutboundHolder getHTTPDirectOutboundHolder()
	{
		HTTPDirectOutboundHolder oh = null;
		if (m_isMFComponent && m_dsProps != null)
		{
			oh = (HTTPDirectOutboundHolder) m_dsProps.get("HTTP_OUTBOUND_HOLDER");
		}
		return oh;
	}
	
	/**
	 * Gets the SecurityCache from the configuration properties
	 * @return the SecurityCache
	 */
	public SecurityCache getSecurityCache()
	{
		SecurityCache cache = null;
		if (m_isMFComponent && m_dsProps != null)
		{
			cache = (SecurityCache) m_dsProps.get("SECURITY_CACHE");
		}
		return cache;
	}
	
	/**
	 * The authentication SPI settings of an external authentication domain, from the configuration
	 * properties (null when the domain is not external).
	 */
	public com.bradetec.mq.components.ExternalDomainAuthSPIConfig getExternalDomainAuthSPIConfig()
	{
		if (m_isMFComponent && m_dsProps != null)
			return (com.bradetec.mq.components.ExternalDomainAuthSPIConfig) m_dsProps.get("ExternalDomainAuthSpiConfig");
		return null;
	}

	 /**
     * Constructor for Broker
     */
    public Broker(BrokerComponent component)
    {
			// Only stores the component. No configuration is read until start is called.
			m_component = component;
    }

	/**
	 * Start Broker
	 *
	 */
	public void start(Properties properties)
	{
        // startBroker prepares the broker and hands over to the state manager. Readiness and
        // failure are reported later from other threads through m_syncObject.
        startBroker(properties);
        
        
        // this will wait until the broker is started, shutdown or startup is aborted
        try
		{
			// The loop re-checks its condition after every wake-up. start returns once recovery is
			// complete and the main acceptor has started, or once the waiting state is reached.
			// Example: stateChangeComplete(9) alone is not enough, and start continues to wait
			// until acceptClients sets the main-acceptor flag.
			synchronized(m_syncObject)
			{
			    while (!m_syncObject.isBrokerReady() && !m_syncObject.hasStartupFailed())
			    {
			        m_syncObject.wait();
			    }
			}
			
			if (m_syncObject.hasStartupFailed())
			{
			    // Without a stored throwable a generic start failure is thrown. With one, its
			    // message (or its toString when the message is null) is registered as an error
			    // condition. A RuntimeException is rethrown as is, and any other throwable is
			    // wrapped in one.
			    Throwable startupThrowable = m_syncObject.getStartupThrowable();
			    if (startupThrowable == null)
			    {
			        throw new RuntimeException(prAccessor.getString("brokerStartFailure"));
			    }
			    else
			    {
			        String message = startupThrowable.getMessage();
			        if (message == null)
			        {
			            message = startupThrowable.toString();
			        }
			        BrokerComponent.getComponentContext().registerErrorCondition(message, 1);
                    if (startupThrowable instanceof RuntimeException)
                    {
                        throw (RuntimeException)startupThrowable;
                    }
                    else
                    {
    			        throw new RuntimeException(startupThrowable.getMessage(), startupThrowable);
                    }
			    }
			}
		}
		catch (InterruptedException ie)
		{
		    getBroker();
			// if we are exiting then ignore this exception
			if (Broker.exiting || getBroker().getState() == 4 || getBroker().getState() == 1)
			{
				return;
			}
			// if we did not trigger the interrupt log for debugging.
			if (DEBUG)
			{
			    BrokerComponent.getComponentContext().logMessage(ie, 7);
			}
		}
	}

	/**
	 * Loads the configuration and starts up the broker.
	 * 
	 */
	private void startBroker(Properties properties)
	{
		// A failed configuration load is logged and leaves every broker field untouched.
		if (!Config.loadConfig(properties, false))
		{
		    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR047"), 1);
			return;
		}
		
		// Must run before getAgentRegistrar below, which returns the registrar this call creates.
		AgentRegistrar.initAgentRegistrar();

		/** Set the Static s_broker property to the current Broker object. */
	    s_broker = this;
	    // These static flags are reset because a previous shutdown in the same process leaves them
	    // true.
	    Broker.exiting = false;
		s_inShutdown = false;
		
		reg = AgentRegistrar.getAgentRegistrar();
		
		reg.setProvisionMonitor((ProvisionMonitor)properties.get("PROVISION_MONITOR"));

		m_isMFComponent = true;

		m_dsProps = properties;

		DEBUG = Config.DEBUG;

		try
		{
			try
			{
				// A license manager passed in the properties is used in preference to one created
				// from Config.CONTROL_NUMBER.
				runtimeLM = (BrokerLicenseMgr) properties.get("LICENSE_MANAGER");
				if(runtimeLM == null)
				{
					runtimeLM = (BrokerLicenseMgr)
						BrokerLicenseMgr.createLicenseMgr(Config.CONTROL_NUMBER);
				}
				
				//! validate that license key of "evaluation" type are not expired
				runtimeLM.evalExpiredCheck();
				
				// Check if license is going to expire
				runtimeLM.checkExpiration();
			}
			catch (EExpiredEvaluationLicenseKey elke)
			{
				// Each known startup exception aborts the component with its own message. The
				// method returns without touching the broker state.
				BrokerComponent.getBrokerComponent().abort(elke.getMessage(), 0);
				return;
			}
			catch (ELogFileException lfe)
			{
				BrokerComponent.getBrokerComponent().abort(lfe.getMessage(), 0);
				return;
			}
			catch (EStartupFailure esf)
			{
				BrokerComponent.getBrokerComponent().abort(esf.getMessage(), 0);
				return;
			}
			catch (Exception e)
			{
				setSeverity(1);
				// Replaces a missing control number with the text "null". The formatted STR286
				// message then has a value, and later reads of Config.CONTROL_NUMBER see that
				// text.
				if(Config.CONTROL_NUMBER == null) Config.CONTROL_NUMBER = "null";
				String mf = prAccessor.getString("STR286");
				Object[] ob = { Config.CONTROL_NUMBER };
				BrokerComponent.getBrokerComponent().abort(MessageFormat.format(mf, ob), 0);
				return;
			}

			// A license without security, combined with a configuration that demands security, is
			// fatal.
			if (!runtimeLM.isSecurityEnabled())
			{
				if (Config.ENABLE_SECURITY)
				{
					setSeverity(1);
					BrokerComponent.getBrokerComponent().abort(Config.NO_SECURITY_MSG, 0);
					return;
				}
			}
			else
			{
				// Turn off security services according to whether security is actually enabled
				// and qop is allowed
				if (Config.ENABLE_SECURITY)
				{
					// Each effective flag is the security switch ANDed with its own property. QoP
					// additionally requires the license to allow it. Example: security on and
					// ENABLE_QOP_SECURITY on, with isQoPEnabled false, leaves
					// Config.ENABLE_QOPSECURITY false.
					boolean securityEnabled = 
			            Config.getBooleanProperty("ENABLE_SECURITY", Config.ENABLE_SECURITY);
					
					boolean qopSecurityEnabled = 
						Config.getBooleanProperty("ENABLE_QOP_SECURITY", Config.ENABLE_QOPSECURITY);
					
					boolean accessMediationEnabled = 
	                    Config.getBooleanProperty("ENABLE_ACCESS_MEDIATION", Config.ENABLE_ACCESS_MEDIATION);
					boolean setJMSXUserID = 
                        Config.getBooleanProperty("SET_JMSXUSERID", Config.SET_JMSXUSERID);

					// initialize the secure random generator, in the background when security is enabled
					if(securityEnabled)
					{
						// With security enabled the secure random is set up on a separate thread,
						// so startup does not wait for it.
						new Thread()
						{
						   public void run() 
						   {
							   ProgressSecureRandom.theSecureRandom(null);
						   }
						}.start();

					}
					else
					{
						ProgressSecureRandom.theSecureRandom();
					}
					
					Config.ENABLE_QOPSECURITY = securityEnabled && qopSecurityEnabled	&& runtimeLM.isQoPEnabled();
					Config.ENABLE_ACCESS_MEDIATION = (securityEnabled && accessMediationEnabled);
					Config.SET_JMSXUSERID = (securityEnabled && setJMSXUserID);
				}
			}

			// Interbroker use configured without a license for it aborts startup.
			if (!runtimeLM.m_enableInterbroker && Config.ENABLE_INTERBROKER)
			{
				setSeverity(1);
				BrokerComponent.getBrokerComponent().abort(Config.NO_INTERBROKER_MSG, 0);
				return;
			}

			String banner = getBanner();
			// With no component context the banner goes to standard output, otherwise to the log
			// at level 4.
			if(BrokerComponent.getComponentContext() == null)
			{
				OStream.println(banner);
			}
			else
			{
			    BrokerComponent.getComponentContext().logMessage(banner, 4);
			}

            // create the replication channels
            Hashtable replicationConnDefs = (Hashtable)properties.get("REPLCONNS_TABLE");    	
            if (replicationConnDefs != null)
            {
                Enumeration enu = replicationConnDefs.elements();
			
                while (enu.hasMoreElements())
                {
                    ReplicationConnDef def = (ReplicationConnDef) enu.nextElement();

                    // One channel is created per replication connection definition. Binding its
                    // attribute set afterwards lets configuration changes reach the live channel.
                    ReplicationChannel ch = ReplicationChannel.addChannel(def.getName(),
                            def.getProtocol(),
                            def.getPrimaryAddr(),
                            def.getPrimaryPort(),
                            def.getBackupAddr(),
                            def.getBackupPort(),
                            def.getWeight(),
                            def.getProperties());
                    
                    // now bind an attribute change handler to the channel for the replication connection definition component
                    ConfigurationChangeBindHelper bindHelper = BrokerComponent.getBrokerComponent().getChangeBindHelper();
                    bindHelper.bindReplicationChannelChangeHandler(ch, def.getAttributeSet());
                    
                }
            }
			 
			//now set the default cipher suite
			IPluggableCipherSuite cipherSuite = AgentRegistrar.getCipherSuite();
			// A cipher suite set earlier in the registrar is kept. Only a missing one is replaced
			// with the library's default instance.
			if (cipherSuite == null)
			{
				cipherSuite = SonicCipherSuite.getInstance();
				AgentRegistrar.setCipherSuite(cipherSuite);
			}

            // reset the Broker State Manager
			BrokerStateManager.resetBrokerStateManager();
			BrokerStateManager.getBrokerStateManager().registerStartupController(this);
			BrokerStateManager.getBrokerStateManager().setStateStartup(this);
			
		}
		catch (Throwable e)
		{
			// The throwable is kept in m_syncObject, and a state of 3 is moved to 4 before the
			// component is aborted.
			setSeverity(1);
			m_syncObject.setStartupThrowable(e);
			if (getState() == 3)
			{
				setState((short) 4);
			}
			try
			{
				// abort may throw EBrokerAborted. Catching it ends startBroker quietly.
				BrokerComponent.getBrokerComponent().abort(prAccessor.getString("brokerStartFailure"), 0);
			}
			catch (EBrokerAborted eba)
			{
				// nothing to do
				return;
			}
		}
	}
	
	/**
	 * Runs once under the AcceptorHolder lock. It starts every non-primary acceptor, collecting
	 * their IOExceptions, then ServiceStartLocal, then the primary acceptor, and signals that the
	 * main acceptor started. A failed primary acceptor does not stop the broker from reaching
	 * state 3. Only an unexpected throwable leaves the state other than 3, which marks the startup
	 * as failed. Acceptor failures are logged as warnings and sent as management notifications.
	 */
	void acceptClients()
	{
		AcceptorHolder holder;
		Integer severity;
		String msg,msg1;
		Iterator itr;
		Acceptor accept;
		holder = AcceptorHolder.getAcceptorHolder();

		synchronized(holder)
		{
			if(m_acceptClients)
			{
				return;
			}

			boolean primaryFailed = false;
			Map acceptorStartErrors = null;
		    Acceptor primaryAcceptor = null;
			
			try
			{
	            // Set before any acceptor is started, because initAcceptor does nothing while this
	            // flag is false.
	            m_acceptClients  = true;
	            Config.NUM_ACCEPTORS = holder.count();
	            
	            // start listening for incoming connections
	            acceptorStartErrors = initAcceptorsInternal();
	            
	            // Start the serverStartLocal
                ServiceStartLocal.start(reg.getAdminConnection());

				// start the main acceptor
                primaryAcceptor = holder.getPrimaryAcceptor();
				try
				{
					initAcceptor(primaryAcceptor);
				}
		        catch (IOException ioexc)
		        {
	                 // A primary acceptor that fails to listen is recorded for the warning in the
	                 // finally block rather than aborting startup.
	                 primaryFailed = true;
		        }
	            
				setState((short) 3);
				
		        // indicate completion of main acceptor service start to service control startup
		        synchronized (m_syncObject)
                {
		            // This satisfies the main-acceptor half of isBrokerReady. The recovery half
		            // comes from stateChangeComplete(9).
		            m_syncObject.setMainAcceptorStarted();
		            m_syncObject.notifyAll();
                }
            }
			catch (Throwable e)
			{
				setSeverity(1);
				m_syncObject.setStartupThrowable(e);
				if (getState() == 3)
				{
					setState((short) 4);
				}
				try
				{
					BrokerComponent.getBrokerComponent().abort(prAccessor.getString("brokerStartFailure"), 0);
				}
				catch (EBrokerAborted eba)
				{
					// nothing to do
				}
			}
			finally
			{
				// Any state other than 3 here means the try block failed. Setting state 1 and
				// flagging the startup as failed wakes the thread waiting in start.
				if (getState() != 3)
				{
					setState((short) 1);
					setStartupFailed();
				}
				else
				{
                    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("brokerStarted"), 3);
				}

		        severity = BrokerComponent.getLevelWarning();
                
                // log any acceptor failures
		        if (primaryFailed == true)
		        {
		             msg = prAccessor.getString("PrimaryAcceptorStartError");
		             BrokerComponent.logMessage(msg, severity);		   
		             BrokerManagementNotificationsHelper.sendAcceptorFailureNotification(primaryAcceptor.getName(), primaryAcceptor.getExternalURL(), true);
		             BrokerComponent.getComponentContext().registerErrorCondition(msg, severity);
		        } 
		        // Each failing non-primary acceptor gets its own notification. The error condition
		        // "Not all acceptors started" is registered only when the primary succeeded, so at
		        // most one condition is registered per run.
		        if (acceptorStartErrors.size() > 0)
		        {
		             msg1 = prAccessor.getString("AcceptorStartError");
		             BrokerComponent.logMessage(msg1, severity);
		             itr = acceptorStartErrors.keySet().iterator();
		             while (itr.hasNext())
		             {
		            	 accept = (Acceptor) itr.next();
		            	 BrokerManagementNotificationsHelper.sendAcceptorFailureNotification(accept.getName(), accept.getExternalURL(), false);
		             }
		             if (primaryFailed == false)
		             {
		                BrokerComponent.getComponentContext().registerErrorCondition("Not all acceptors started", severity); 
		             }
		        }
			}
		}
	}

	/**
	 * Marks the startup as failed and wakes up any thread waiting for the startup.
	 */
	public void setStartupFailed()
	{
	    // notifyAll runs under the same lock that start waits on, so the waiter sees
	    // hasStartupFailed become true.
	    synchronized(m_syncObject)
	    {
	        m_syncObject.setStartupFailed();
            m_syncObject.notifyAll();
	    }
	}	
	
	public static boolean isInShutdown()
	{
	    return s_inShutdown;
	}


	/**
	 * Waits for the listener threads of the given ClientContexts to finish.
	 * Throws an InterruptedException if the wait is interrupted.
	 */
	void waitForClientThreads(ArrayList contexts, long timeout) throws InterruptedException
	{
		// Joins each live listener thread for up to timeout ms in turn, so the total wait can
		// reach the context count times timeout. Example: three live listeners at 5000 ms can take
		// up to 15 s. Contexts without a connection or listener are skipped.
		Iterator iterator = contexts.iterator();
		while (iterator.hasNext())
		{
			IClientContext context = (IClientContext) iterator.next();
			
			AgentConnection connection = context.getConnection();
			if (connection != null)
			{
			    AgentListener listener = connection.getAgentListener();
			    if(listener != null && listener.isAlive())
			    {
			        listener.join(timeout);
			    }
			}
		}
	}
	
	/**
	 * Shuts down this Broker.
     * <p>
	 * <ol>
	 * <li>Disable all acceptors (no new client connections are accepted)</li> 
	 * <li>Call ServiceStartLocal shutdown</li>
	 * <li>shutdown the connections and wait for the client threads</li>
	 * <li>unless transactions are ignored, flush the saver queues</li>
	 * <li>shutdown the remaining threads</li>
	 * </ol>
	 *
	 */
	public void shutdown(int stopBehaviorMask)
	{
		// wait while the broker is still starting up
		while (getState() == 2)
		{
			try
			{
				this.wait(100);
			}
			catch (Exception e)
			{
				// ignore exception and continue
			}
		}

		synchronized (this)
		{
			// A second caller waits on this broker until the component state becomes 1. printEnd
			// sets that state and calls notifyAll on s_broker, which is this object for the
			// running broker.
			if (s_inShutdown)
			{			    
				// shutdown already in process, so just wait for it to complete
				while (BrokerComponent.getBrokerComponent().getState().shortValue() != 1)
				{
					try
					{
						this.wait();
					}
					catch (InterruptedException iex)
					{
						if (DEBUG)
						{
						    BrokerComponent.getComponentContext().logMessage(iex, 7);
						}
					}
				}
				return;
			}
			// Set inside the lock so exactly one caller performs the shutdown.
			s_inShutdown = true;
			this.notify();  // in case a thread is waiting
		}		
		
		// State 4 is also one of the states in which start ignores an interrupt.
		setState((short) 4);

		// Disable all acceptors (no new client connections are accepted)
		for (int i = 0;  i < acceptors.size(); i++)
		{
			// Only acceptors that actually started are in this list, so stopping them blocks new
			// connections.
			Acceptor acceptor = (Acceptor)acceptors.get(i);
			if (acceptor != null)
				acceptor.stopAcceptor();
		}
		
		try
		{
			// Get list of current client contexts before destroying the connection so we can wait for their threads to finish 
			ArrayList contexts = reg.getClientContexts();
			BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR330"), 3);

			// Local services stop before serviceDestroy kills the connections and shuts down the
			// registrar.
			ServiceStartLocal.shutdown();
			
			serviceDestroy();

			if (Config.REPLICATED)
			{
				// Bit 0 of stopBehaviorMask means immediate shutdown. Example: mask 1 passes true
				// and mask 2 passes false. The agent connection and the admin connection are then
				// dropped, and admin disconnect errors are ignored.
				reg.getReplicationManager().shutdown((stopBehaviorMask & 1) != 0);
				reg.getAgentConnection().kill();

				try
				{
				    AgentAdminConnection aac = reg.getAdminConnection();
				    if (aac != null)
					aac.disconnect(true);
				}
				catch (Exception ex)
				{
					// ignore
				}
			}

			// Wait up to five seconds per client thread for the threads of the ClientContexts to finish
			waitForClientThreads(contexts, 5000);

			// stop the cleaner
			if (NoDupDetectDb.isEnabled())
			{
			    // The duplicate-detection cleaner exists only when NoDupDetectDb is enabled.
			    NoDupDetectDb.stopCleaner();
			}

			// stop all the postponed saver
			AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().shutdown();
			AgentRegistrar.getAgentRegistrar().getRemoteRestoreManager().shutdown();
				
			/** Get the MsgSaver. */
			MsgSaver ms = reg.getMsgSaver();
			// When bit 0 of stopBehaviorMask is clear (mask 0 or 2), the block below forces a
			// syncpoint, flushes both savers, logs durable statistics and shuts the state manager
			// down gracefully. It then gives each saver up to 15000 ms to end. When bit 0 is set
			// (mask 1 or 3), all of this is skipped.
			QueueMsgSaver qms = reg.getQueueMsgSaver();

			// if shutdown not immediate
			if ((stopBehaviorMask & 1) == 0)
			{
				/**
				 * See if there is any pending syncpoints to do
				 */
				try
				{
				    // only force a sync point if we are still active
					if (BrokerStateManager.getBrokerStateManager().isActive())
						reg.forceSyncpoint(true);
				}
				catch (InterruptedException iex)
				{
					// This should not happen
					if (DEBUG)
					{
					    BrokerComponent.getComponentContext().logMessage(iex, 7);
					}
				}
	
				/**
				 * Flush the savers.
				 */
				try
				{
					// A saver that is missing or already finished is not flushed, so flush is
					// never called on a dead thread.
					if (ms != null)
					{
						if (ms.isAlive())
							ms.flush();
					}
				}
				catch (InterruptedException iex)
				{
					// This should not happen
					if (DEBUG)
					{
					    BrokerComponent.getComponentContext().logMessage(iex, 7);
					}
				}
	
				try
				{
					if (qms != null)
					{
						if (qms.isAlive())
							qms.flush();
					}
				}
				catch (InterruptedException iex)
				{
					// This should not happen
					if (DEBUG)
					{
					    BrokerComponent.getComponentContext().logMessage(iex, 7);
					}
				}

				// Marked after the flushes so that saving completes before exiting code paths
				// react to the flag.
				markAsExiting();
				
				try
				{
					// log the durable statistics unless the state manager is closed or not active
					int state = BrokerStateManager.getBrokerStateManager().getState();
					if (state != 6 && state != 5)
						AgentRegistrar.getAgentRegistrar().getDurableManager().logDurableStats(true);
				}
				catch (InterruptedException iex)
				{
					// This should not happen
				}

				try
				{
					// now shutdown the BrokerStateManager graceful
					BrokerStateManager.getBrokerStateManager().shutdown(true);
				}
				catch (InterruptedException iex)
				{
					if (DEBUG)
					{
					    BrokerComponent.getComponentContext().logMessage(iex, 7);
					}
				}
	
				/** Give threads some time to shut down. */
				long timeToWait = 15 * 1000;

				BrokerComponent.getComponentContext().logMessage(prAccessor.getString("Waiting for the threads to shut down"), 3);
				// The savers are told to exit before the timed joins, so each join can return
				// early once its thread finishes.
				ms.exiting();
				qms.exiting();

				try
				{
					ms.join(timeToWait);
				}
				catch (InterruptedException iex)
				{
					if (DEBUG)
					{
					    BrokerComponent.getComponentContext().logMessage(iex, 7);
					}
				}

				try
				{
					qms.join(timeToWait);
				}
				catch (InterruptedException iex)
				{
					if (DEBUG)
					{
					    BrokerComponent.getComponentContext().logMessage(iex, 7);
					}
				}
			}
			
			// Repeated here so the immediate path also sets the flags. A second call only writes
			// true again.
			markAsExiting();

            //stop all the logging threads
            reg.getLogManager().shutdown();

            // now shutdown the BrokerStateManager immediate
            try
            {
                // The immediate state-manager shutdown runs in both modes. In graceful mode it
                // follows the graceful shutdown above.
                BrokerStateManager.getBrokerStateManager().shutdown(false);
            }
            catch (InterruptedException iex)
            {
                // ignore
            }         
			
			// just in case the threads are still running
			if (ms != null)
			{
				// Savers still alive after the timed waits are interrupted. The untimed joins
				// below then block until each one ends.
				if (ms.isAlive())
					ms.interrupt();
			}
			// just in case the threads are still running
			if (qms != null)
			{
				if (qms.isAlive())
					qms.interrupt();
			}
			try
			{
				if (ms != null)
				{
					if (ms.isAlive())
						ms.join();
				}
			}
			catch (InterruptedException iex)
			{
				// This should not happen
			}
			try
			{
				if (qms != null)
				{
					if (qms.isAlive())
						qms.join();
				}
			}
			catch (InterruptedException iex)
			{
				// This should not happen
			}
			
			// Runs after the savers are gone, so killing the remaining threads cannot cut off a
			// flush.
			reg.killAllThreads();
			
			BrokerComponent.getComponentContext().logMessage("Broker shutdown tasks completed", 3);


		}
		catch (Throwable e)
		{
			// Any failure is logged only in debug mode. The finally block still runs, so waiting
			// callers are released even when shutdown fails.
			if (DEBUG)
			{
			    BrokerComponent.getComponentContext().logMessage(e, 2);
			}
		}
		finally
		{
			// printEnd sets state 1 and notifies, which ends the wait of any concurrent shutdown
			// caller.
			printEnd();
			beforeExit();
			reg.closeLogFiles();
		}
	}
	

	/**
	 * Destroys each started acceptor and polls every 100 ms until its state is 1, the value
	 * startAcceptor treats as not listening. It then drops the registrar and the acceptor list and
	 * sets state 0. Methods that use reg cannot run afterwards until startBroker runs again.
	 */
	public void destroy()
	{
		for (int i = 0;  i < acceptors.size(); i++)
		{
			Acceptor acceptor = (Acceptor)acceptors.get(i);
			if (acceptor != null)
			{
				acceptor.destroyAcceptor();
				while(acceptor.getAcceptorState() != 1)
				{
					try
					{
						synchronized(Thread.currentThread())
						{
							this.wait(100);
						}
					}
					catch (Exception e)
					{
						// ignore exception and continue
					}
				}
			}

		}
		reg = null;
		acceptors = new ArrayList();

		setState((short) 0);
	}

	public static Broker getBroker()
	{
	    return s_broker;
	}

	public BrokerLicenseMgr getBrokerLicenseMgr()
	{
		return runtimeLM;
	}

	public boolean isMFComponent() {
		return m_isMFComponent;
	}

	/**
	 * Checks by simple socket connection whether the agent is running.
	 *
	 * @param port   the port to check for connection
	 */
	static boolean isAgentRunning(int port)
	{
		// Succeeds only if a TCP connection to the local host name on port can be opened. The
		// socket is closed at once. Any IOException, including an unknown host, yields false.
		boolean isRunning;
		Socket AgentSocket;
		try
		{
			AgentSocket = new Socket(ProgressInetAddress.getLocalHostName(), port);
			AgentSocket.close();
			isRunning = true;
		}
		catch (IOException e)
		{
			isRunning = false;
		}
		return
			isRunning;
	}

	private String getBanner()
	{
		String banner = NEWLINE;
		banner += NEWLINE;
		banner += '\t' + runtimeLM.getProductName() + " [" + prAccessor.getString("STR294") + ' '+ runtimeLM.getSerial() + ']' + NEWLINE;
		banner += '\t' + Config.RELEASE_BANNER + prAccessor.getString("STR274") + 32 + NEWLINE;
		banner += '\t' + Config.COPYRIGHT1 + NEWLINE;
		banner += '\t' + Config.COPYRIGHT2 + NEWLINE;
		banner += NEWLINE;

		banner += runtimeLM.getLicenseBanner();
		
		return banner;
	}

	public static void printEnd()
	{
	    // Uses the static s_broker, so it requires startBroker to have run.
	    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("brokerStopped"), 3);

	    s_broker.setState((short) 1);

	    synchronized (s_broker)
	    {
	        s_broker.notifyAll();
	    }
	}

	public void beforeExit()
	{
		// Shutdown DBMS
		Db.shutdown();
		markAsExiting();
	}

	public int getState()
	{
		// The component's state is a Short and is widened to int here.
		return m_component.getState().shortValue();

	}

	/**
	 * @param state The state to set.
	 */
	private void setState(short state)
	{
		m_component.setState(state);
	}

	/**
	 * Flag that the Broker is exiting.
	 */
	private void markAsExiting()
	{
		exiting = true;

		// Also sets the SessionConfig flag, so code that reads BROKER_EXITING sees the exit.
		SessionConfig.BROKER_EXITING = true;
	}

	/**
	 * Returns the severity value of the broker.
	 *
	 * @return int  <ul><li>
	 * 0 - Clean. No errors detected.  </li><li>
	 *
	 * 1 - Error encountered. </li></ul>
	 */
	public int getSeverity()
	{
		return m_severity;
	}

	/**
	 * Method setSeverity
	 *
	 * @param severity    a  int
	 */
	private void setSeverity(int severity)
	{
		m_severity = severity;
	}

	protected void serviceStart()
	{
		// The registrar flag alone decides whether new connections are taken.
		reg.setAcceptConnection(true);
	}

	protected void serviceStop()
	{
		reg.setAcceptConnection(false);
	}

	protected void serviceDestroy()
	{
		// New connections are refused first, then existing ones are killed, and only then is the
		// registrar shut down.
		reg.setAcceptConnection(false);
		reg.killAllConnections();

		reg.shutdown();
	}

	/**
	 * Unsupported Usage.
	 *
	 */
	protected void serviceAbort()
	{
	    // Both abort variants always throw Error.
	    throw new Error("Unsupported usage");
	}
	
	/**
	 * Unsupported Usage.
	 *
	 */
	protected void serviceAbort(boolean shutdown)
	{
	    throw new Error("Unsupported usage");
	}

	/**
	 * A single shared instance of the nested DESString subclass.
	 */
	private static StringEncrypter desDecrypter = new StringEncrypter();

	/** String Encryption.                            */
	private final static class StringEncrypter extends DESString
	{
		/** Key used to encrypt DES key       */
		private static final byte[] s_data;
		static
		{
			s_data = new byte[]
			{
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
			};
		}

		/**
		 * Hands s_data to DESString through the getSalt hook.
		 */
		protected byte[] getSalt()
		{
			return s_data;
		}
		
		/**
		 * Delegates to DESDecrypt. An IOException from it reaches the caller.
		 */
		final String decrypt(String encoded_string) throws IOException 
    {
			return DESDecrypt(encoded_string);
		}
		
	}
	
    /**
     * Walks every acceptor group held in the AcceptorHolder and starts each acceptor except the
     * primary, which is matched by identity and left to acceptClients. An IOException is recorded
     * per acceptor and the loop continues. Other exceptions propagate. The result is a HashMap, so
     * failures are reported in no fixed order.
     */
    private Map initAcceptorsInternal() throws IOException
	{
		AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
		Map acceptorStartErrors = new HashMap();
		synchronized(holder)
		{
		    Acceptor primaryAcceptor = holder.getPrimaryAcceptor();
		    Enumeration acceptorGroups = holder.getAcceptors();
		    while(acceptorGroups.hasMoreElements()) 
		    {
		         Hashtable table = (Hashtable)acceptorGroups.nextElement();
		         Enumeration acceptors = table.elements();
		         while (acceptors.hasMoreElements())
		         {
		              Acceptor acceptor = (Acceptor)acceptors.nextElement();
		              if (acceptor == primaryAcceptor)
		              {
		            	  continue;
		              }
		              try
		              {
		                   initAcceptor(acceptor);
		              }
		              catch (IOException ioe)
		              {
		                   acceptorStartErrors.put(acceptor, ioe);
		              }
		         }
		    }
		}
        return acceptorStartErrors;
	}

   
	public void initAcceptor(Acceptor acceptor) throws IOException
	{
		AcceptorHolder holder = AcceptorHolder.getAcceptorHolder();
		
		synchronized(holder)
		{
			// Does nothing before acceptClients sets the flag, so acceptors cannot start early.
			if(!m_acceptClients)
      	{
         	return;
      	}
	        // The listen backlog comes from SOCKET_QUEUE_LENGTH and defaults to 50. Example: no
	        // entry gives 50, Integer 100 gives 100. The entry must be an Integer or the cast
	        // fails.
	        Integer sl = (Integer)m_dsProps.get("SOCKET_QUEUE_LENGTH");
	        int socketQueueLength = 50;
	        if (sl != null)
	        {
	             socketQueueLength = sl.intValue();
	        }
	        acceptor.setSocketHandler(reg);
	        acceptor.setSocketQueueLength(socketQueueLength);
	        startAcceptor(acceptor);
		}
	}
	
	private void startAcceptor(Acceptor acceptor) throws IOException
	{
		// After start, the thread waits on the acceptor's own monitor while its state is 0. The
		// acceptor must notify on itself when it leaves state 0, or this wait never ends.
		// Interrupts here are ignored.
		acceptor.start();
		
		//Wait until acceptor has started listening
		synchronized(acceptor)
		{
			while(acceptor.getAcceptorState() == 0)
			{
				try
				{
					acceptor.wait();
				}
				catch (Exception e)
				{
					// ignore exception and continue
				}
			}
		}
		
		// State 1 after the wait means listening failed. The acceptor is then reported with an
		// IOException carrying no message and is not added to the list.
		if(acceptor.getAcceptorState() == 1)
		{
		    throw new IOException();
		}

		acceptors.add(acceptor);					
	}

	/**
	 *
	 * @param acceptor_number    a  int
	 */
	private String getSocketType(int acceptor_number)
	{

	    
		// acceptor_number is 1-based: 1 reads ACCEPTOR_PROTOCOLS[0]. Only a null array is caught,
		// logged, and answered with the STR052 text. An index outside the array throws to the
		// caller.
		String socket_type = null;
		try
		{
			if(DEBUG)
			{
				System.out.println("Broker.acceptor_number is: " + acceptor_number);
			}

			socket_type = Config.ACCEPTOR_PROTOCOLS[acceptor_number - 1];
			if(DEBUG)
			{
				System.out.println("Broker.socket_type is: " + socket_type);
			}
		}
		catch (java.lang.NullPointerException e)
		{
		    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR050"), 1);

			String mf399 = prAccessor.getString("STR051");
			Object[] ob399 = { Integer.toString(acceptor_number), Integer.toString(acceptor_number) };
		    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(mf399, ob399), 3);

		    BrokerComponent.getComponentContext().logMessage(e, 2);

			socket_type = prAccessor.getString("STR052");
		}
		return socket_type;
	}

	/**
	 * Method getSocketPort
	 *
	 *
	 * @param acceptor_number    a  int
	 *
	 * @return int
	 *
	 */
	private int getSocketPort(int acceptor_number)
	{
		// 2506 is returned only when ACCEPTOR_PORTS is null. A null or non-numeric entry makes
		// parseInt throw NumberFormatException to the caller.
		int socket_port = 2506;
		try
		{
			if(DEBUG)
			{
				System.out.println("Broker.acceptor_number is: " + acceptor_number);
			}

			socket_port = Integer.parseInt(Config.ACCEPTOR_PORTS[acceptor_number - 1]);

			if(DEBUG)
			{
				System.out.println("Broker.socket_port is: " + socket_port);
			}
		}
		catch (java.lang.NullPointerException e)
		{
		    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR053"), 1);

			String mf419 = prAccessor.getString("STR054");
			Object[] ob419 = { Integer.toString(acceptor_number), Integer.toString(acceptor_number) };
		    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(mf419, ob419), 3);

			BrokerComponent.getComponentContext().logMessage(e, 2);

		}
		return socket_port;
	}

	/**
	 * Method getInetAddress
	 *
	 *
	 * @param acceptor    the acceptor whose host name is resolved
	 *
	 * @return ProgressInetAddress
	 *
	 */
	private ProgressInetAddress getInetAddress(Acceptor acceptor)
	{
	    ProgressInetAddress broker_address;
		try
		{
		    String hostname = acceptor.getName();
		    
		    // A null, empty or exactly "localhost" name yields null without a lookup. The
		    // comparison is case-sensitive, so "LOCALHOST" is looked up. A failed lookup is logged
		    // and also yields null.
		    if (hostname == null || hostname.equals("") || hostname.equals("localhost"))
		    {
		        broker_address = null;
		    }
		    else
		    {
			    broker_address = ProgressInetAddress.getByName(hostname);
		    }
		}
		catch (UnknownHostException e)
		{
		    BrokerComponent.getComponentContext().logMessage(e, 2);

		    broker_address = null;
		}
		return broker_address;
	}

	private void HTTPDirectConfigurationCheck()
	{
	    //check that a connection factory is specified
    	if( Config.CLIENT_CONTEXT_FACTORY!=null && Config.CLIENT_CONTEXT_FACTORY.length>0 )
    	{
    	    return;
    	}

    	boolean bHttpDirectConfigured = false;

    	// check for http direct configuration
    	
    	//routing
    	if( Config.ROUTING_EXT_FACTORIES!=null && Config.ROUTING_EXT_FACTORIES.length>0 )
    	{
    	    bHttpDirectConfigured = true;
    	}
    	else
    	{
    	    //outbound
        	if( Config.ACCEPTOR_HTTP_X_PROTOCOLS!=null )
        	{
        		// Scans only the first Config.NUM_ACCEPTORS entries. A non-empty protocol array on
        		// any of them counts as configured, as does any routing extension factory. Either
        		// case logs a blank line and the HTTP_DIRECT_CCFACTORY_NOT_SPECIFIED warning.
        		for(int i=0; i<Config.NUM_ACCEPTORS; i++)
        		{
               	    if( Config.ACCEPTOR_HTTP_X_PROTOCOLS[i]!=null 
               	            && Config.ACCEPTOR_HTTP_X_PROTOCOLS[i].length>0 )
               	    {
               	        bHttpDirectConfigured = true;
               	        break;
               	    }
        		}
        	}
    	}
    	
    	if( bHttpDirectConfigured )
    	{
    	    BrokerComponent.getComponentContext().logMessage("", 3);
    	    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("HTTP_DIRECT_CCFACTORY_NOT_SPECIFIED"),
    	                                                            2);
    	}
	}

    public void stateChangeComplete(int status)
    {
        // Status 1 starts accepting clients and, when not replicated, also shuts the state manager
        // down gracefully. Status 3 only starts accepting clients, and repeated calls are no-ops
        // thanks to m_acceptClients. Status 4 sets the waiting state, which counts as ready.
        // Status 9 records recovery. Every other status is ignored.
        switch (status)
        {
        case 1:
            acceptClients();
            if ( ! Config.REPLICATED )
            {
                try 
                { 
                    BrokerStateManager.getBrokerStateManager().shutdown(true); 
                }
                catch (InterruptedException ie)
                {
                    // Restores the interrupt flag so code further up the stack can still see it.
                    Thread.currentThread().interrupt();
                }
            }
            break;
        case 3:
            acceptClients();
            break;
        case 4:
            synchronized(m_syncObject)
            {
                m_syncObject.setWaitingState();
                m_syncObject.notifyAll();
            }
            break;
        case 9:
            synchronized(m_syncObject)
            {
                m_syncObject.setRecoveryComplete();
                m_syncObject.notifyAll();
            }
            break;
        default:
            break;
        }
    }
    
    public void stateChangeFailed(Throwable t, int status)
    {
        // Statuses 7, 8 and 9 flag the startup as failed and store t, so start rethrows it. Every
        // status then aborts the component with t's message, which requires t to be non-null. The
        // expected EBrokerAborted is swallowed.
        switch (status)
        {
            case 7:
            case 8:
            case 9:
                synchronized(m_syncObject)
                {
                    m_syncObject.setStartupFailed();
                    m_syncObject.setStartupThrowable(t);
                    m_syncObject.notifyAll();
                }
                break;
        }
        
        //abort the BrokerComponent
        try
        {
            BrokerComponent.getBrokerComponent().abort(t.getMessage(), t, 1);
        }
        catch(EBrokerAborted ex)
        {
            
        }
    }
    
	/**
	 * Every method is synchronized on this object, the same monitor the waiters use. The callers'
	 * own synchronized blocks therefore just re-enter the lock.
	 */
	class startupNotificationObject
	{
	    private boolean m_recoveryComplete = false;
	    private boolean m_inWaitingState;
	    private boolean m_mainAcceptorStarted = false;
	    private boolean m_startupFailed = false;
	    private Throwable m_startupThrowable = null;
	    
	    startupNotificationObject()
	    {
	        m_inWaitingState = false;
	    }
	    
	    synchronized boolean isBrokerReady()
	    {
	        // Example: recovery complete but main acceptor not started returns false, unless the
	        // waiting state was set, which alone returns true.
	        if ((m_recoveryComplete && m_mainAcceptorStarted) || this.m_inWaitingState)
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
	    }
	    
	    synchronized boolean isRecoveryComplete()
	    {
	        return m_recoveryComplete;
	    }
	    
	    synchronized boolean isMainAcceptorStarted()
	    {
	        return m_mainAcceptorStarted;
	    }
	    
	    synchronized boolean hasStartupFailed()
	    {
	        return m_startupFailed;
	    }
	    
	    synchronized Throwable getStartupThrowable()
	    {
	        return m_startupThrowable;
	    }
	    
	    synchronized void setRecoveryComplete()
	    {
	        m_recoveryComplete = true;
	    }
	    
	    synchronized void setMainAcceptorStarted()
	    {
	        m_mainAcceptorStarted = true;
	    }
	    
	    synchronized void setWaitingState()
	    {
	        m_inWaitingState = true;
	    }
	    
	    synchronized void setStartupFailed()
	    {
	        m_startupFailed = true;
	    }
	    
	    synchronized void setStartupThrowable(Throwable t)
	    {
	        m_startupThrowable = t;
	    }
	    
	    synchronized void setMainAcceptorStopped()
	    {
	        // Clearing this makes isBrokerReady false again unless the waiting state is set.
	        m_mainAcceptorStarted = false;
	    }
	}
}
