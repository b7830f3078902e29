package progress.message.jclient;

import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.security.pass.client.ILogin;

import java.applet.Applet;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.net.ProgressInetAddress;
import progress.message.util.DebugState;
import progress.message.zclient.BrokerURL;
import progress.message.zclient.SessionConfig;

/**
 * JMS connection factory that keeps its settings in an environment table and can be bound in JNDI as a
 * <code>Reference</code>.
 */

public class ConnectionFactory implements javax.jms.ConnectionFactory, Referenceable, Serializable {
	/**
	 * A fixed serial version keeps streams written by other builds of this class readable, as long
	 * as the fields stay compatible.
	 */
	static final long serialVersionUID = -8933574000518832624L;

	public static final String ENABLE_LOCAL_STORE = "EnableLocalStore";
	public static final String LOCAL_STORE_DIRECTORY = "LocalStoreDirectory";
	public static final String LOCAL_STORE_SIZE = "LocalStoreSize";
	public static final String LOCAL_STORE_WAIT_TIME = "LocalStoreWaitTime";
	public static final String RECONNECT_TIMEOUT = "ReconnectTimeout";
	public static final String RECONNECT_INTERVAL = "ReconnectInterval";
	public static final String LOCAL_STORE_LISTENER_FACTORY_CLASS = "LocalStoreListenerFactoryClass";
	public static final String PING_INTERVAL = "pingInterval";
	public static final String FAULT_TOLERANT = "faultTolerant";
	public static final String FAULT_TOLERANT_RECONNECT_TIMEOUT = "faultTolerantReconnectTimeout";
	public static final String INITIAL_CONNECT_TIMEOUT = "initialConnectTimeout";
	public static final String CLIENT_TRANSACTION_BUFFER_SIZE = "clientTransactionBufferSize";
	public static final String FLOW_TO_DISK = "FLOW_TO_DISK";
	public static final String SOCKET_CONNECT_TIMEOUT = "SOCKET_CONNECT_TIMEOUT";
	public static final String LG_ENABLED = "LG_ENABLED";
	public static final String LG_DOWN_STREAM_NODE_TYPE = "LG_DOWN_STREAM_NODE_TYPE";
	public static final String ENABLE_COMPRESSION = "ENABLE_COMPRESSION";
	public static final String COMPRESSION_FACTORY = "COMPRESSION_FACTORY";
	public static final String COMPRESSION_METRICS_LISTENER = "COMPRESSION_METRICS_LISTENER";
	public static final String MINIMIZE_SUBSCRIBER_TRAFFIC = "MINIMIZE_SUBSCRIBER_TRAFFIC";
	public static final String SEND_TIMEOUT = "SEND_TIMEOUT";
	public static final String TCP = "tcp";
	public static final String HTTP = "http";
	public static final String SSL = "ssl";

	// default user name and password are empty strings
	protected static final String CF_EMPTY_PASSWORD = "";
	protected static final String CF_EMPTY_USERNAME = "";

	/**
	 * Key under which an instance of <code>ILogin</code> is placed into the environment.
	 */
	public static final String LOGIN_SPI_OBJECT = "login_spi_object";

	/**
	 * This table holds almost every setting. A Hashtable accepts no null key or value, so any
	 * setter given null throws NullPointerException from put, except the setters that remove the
	 * key on null.
	 */
	protected Hashtable env;

	private String brokerURL;
	private String connectID;
	private String defaultUserName;
	private String defaultPassword;

	/**
	 * This default applies until a constructor replaces it with the parsed host.
	 */
	private String brokerHostName = ProgressInetAddress.getLocalHostName();
	private String brokerProtocol = TCP;
	private int brokerPort;

	private String clientID;
	private Applet applet = null;

	/*
	 * Initialize Sonic diagnostics before the default values are set up.
	 */
	static {
		// The static block runs before the static fields declared after it, so diagnostics exist
		// before the default constants are created.
		DiagnosticsManagerAccess.createManager();
		DebugState.registerSonicDiagnostics();
	}

	/**
	 * <code>Long(0)</code> is the default value of the <code>DELIVERY_CLOSE_TIMEOUT</code> property.
	 */
	public static final Long DELIVERY_CLOSE_TIMEOUT_DEFAULT = new Long(0);

	/**
	 * <code>Integer(0)</code> is the default value of the <code>DELIVERY_DOUBT_WINDOW</code> property.
	 */
	public static final Integer DELIVERY_DOUBT_WINDOW_DEFAULT = new Integer(0);

	/**
	 * <code>Constants.ASYNC_DELIVERY_MODE_DEFAULT</code> is the default value of the <code>ASYNCHRONOUS_DELIVERY_MODE</code> property.
	 * @see Constants#ASYNC_DELIVERY_MODE_DEFAULT
	 */
	public static final Integer ASYNCHRONOUS_DELIVERY_MODE_DEFAULT = Constants.ASYNC_DELIVERY_MODE_DEFAULT;

	/**
	 * Creates a ConnectionFactory for the broker on the local host.
	 */
	public ConnectionFactory() throws JMSException {
		this(ProgressInetAddress.getLocalHostName());
	}

	// for use by internal Reference/Object Factory
	protected ConnectionFactory(Hashtable factoryEnv) throws JMSException {
		// The four-argument constructor has already filled a fresh table with defaults; that table
		// is thrown away at line 127, and the defaults are filled again into factoryEnv. Values
		// already present in factoryEnv are kept.
		this((String) factoryEnv.get("brokerURL"),
				(String) factoryEnv.get("connectID"),
				(String) factoryEnv.get("defaultUserName"), (String) factoryEnv.get("defaultPassword"));

		// The client ID goes through setClientID, so a reference whose clientID holds '#', '*',
		// '$' or '.' fails here with InvalidClientIDException.
		String cid = (String) factoryEnv.get("clientID");
		if (cid != null)
			setClientID(cid);

		// From here on the factory and factoryEnv share one table. Later setter calls change the
		// caller's Hashtable too.
		env = factoryEnv;
		setDefaultProperties();
	}

	/**
	 * Creates a ConnectionFactory for the broker at the specified URL with an empty user name and password.
	 */
	public ConnectionFactory(String brokerURL) throws JMSException {
		this(brokerURL, null, CF_EMPTY_USERNAME, CF_EMPTY_PASSWORD);
	}

	/**
	 * Creates a ConnectionFactory for the broker at the specified URL with the given connect ID and an empty user name and password.
	 */
	public ConnectionFactory(String brokerURL, String connectID) throws JMSException {
		this(brokerURL, connectID, CF_EMPTY_USERNAME, CF_EMPTY_PASSWORD);
	}

	/**
	 * Creates a ConnectionFactory with default user name and password for the broker at the specified URL.
	 */
	public ConnectionFactory(String brokerURL, String defaultUserName, String defaultPassword) throws JMSException {
		this(brokerURL, null, defaultUserName, defaultPassword);
	}

	/**
	 * Creates a ConnectionFactory with connect ID, default user name and password for the broker at the specified URL.
	 */
	public ConnectionFactory(String brokerURL, String connectID, String defaultUserName, String defaultPassword)
			throws JMSException {
		// Defaults are filled before any field is set, so env is non-null and holds every default
		// key even if URL parsing below throws.
		setDefaultProperties();

		this.connectID = connectID;
		// The field keeps the whole string, including any comma-separated list. Only the local
		// copy is cut down to its first entry before parsing.
		this.brokerURL = brokerURL;
		this.defaultUserName = defaultUserName == null ? CF_EMPTY_USERNAME : defaultUserName;
		this.defaultPassword = defaultPassword == null ? CF_EMPTY_PASSWORD : defaultPassword;

		// Check broker URL
		try {
			if (brokerURL != null) {
				// use the first URL of a comma separated list
				int l = brokerURL.indexOf(',');
				brokerURL = (l < 0) ? brokerURL : brokerURL.substring(0, l);
			}
			// A null brokerURL reaches BrokerURL unchanged. Whatever it does with null decides the
			// host, port and protocol.
			BrokerURL objBrokerURL = new BrokerURL(brokerURL);
			brokerHostName = objBrokerURL.getBrokerHostName();
			brokerPort = objBrokerURL.getBrokerPort();
			brokerProtocol = objBrokerURL.getBrokerProtocol();
		} catch (MalformedURLException e) {
			// A malformed URL is rethrown as a JMSException, so callers see only the JMS exception
			// type.
			throw JMSExceptionUtil.createJMSException(e);
		}

	}

	/**
	 * Creates a ConnectionFactory with default user name and password for the broker at the specified hostname, port and protocol.
	 */
	public ConnectionFactory(String brokerURL, int port, String protocol, String defaultUserName,
			String defaultPassword) throws JMSException {
		this(brokerURL, port, protocol, null, defaultUserName, defaultPassword);
	}

	public ConnectionFactory(String brokerURL, int port, String protocol, String connectID, String defaultUserName,
			String defaultPassword) throws JMSException {
		// Defaults are filled first here too, so env is ready before the URL is checked.
		setDefaultProperties();

		this.connectID = connectID;
		this.defaultUserName = defaultUserName == null ? CF_EMPTY_USERNAME : defaultUserName;
		this.defaultPassword = defaultPassword == null ? CF_EMPTY_PASSWORD : defaultPassword;

		// Check broker URL
		try {
			// Host, port and protocol are parsed separately. The stored brokerURL is the string
			// BrokerURL builds back from them, not the caller's argument.
			BrokerURL objBrokerURL = new BrokerURL(brokerURL, port, protocol);
			this.brokerHostName = objBrokerURL.getBrokerHostName();
			this.brokerPort = objBrokerURL.getBrokerPort();
			this.brokerProtocol = objBrokerURL.getBrokerProtocol();
			// Unlike the four-argument constructor, the brokerURL field is set only after parsing
			// succeeds.
			this.brokerURL = objBrokerURL.getBrokerURL();
		} catch (MalformedURLException e) {
			throw JMSExceptionUtil.createJMSException(e);
		}
	}

	/**
	 * Set default properties
	 * 
	 */
	protected void setDefaultProperties() {

		// This method only adds keys that are missing and never overwrites one. Calling it again,
		// as after deserialization or setEnv, keeps user values and only fills gaps.
		if (env == null) {
			env = new Hashtable();
		}

		// Set the default value LocalStoreEnable to false if it is not
		// set before.
		if (env.get(ENABLE_LOCAL_STORE) == null) {
			env.put(ENABLE_LOCAL_STORE, new Boolean(false));
		}

		// Set the default value for the LocalStoreDirectory to the user's working directory
		// It is not set before;
		if (env.get(LOCAL_STORE_DIRECTORY) == null) {
			try {
				// Reading user.dir may throw SecurityException under a security manager. The store
				// directory then falls back to an empty string rather than failing construction.
				env.put(LOCAL_STORE_DIRECTORY, System.getProperty("user.dir"));
			} catch (SecurityException ex) {
				env.put(LOCAL_STORE_DIRECTORY, "");
			}
		}

		// Set the default value for the LocalStoreSize if it is not
		// set before.
		if (env.get(LOCAL_STORE_SIZE) == null) {
			env.put(LOCAL_STORE_SIZE, new Long(10000));
		}

		// Set the default value for the LocalStoreWaitTime if it is not
		// set before.
		if (env.get(LOCAL_STORE_WAIT_TIME) == null) {
			env.put(LOCAL_STORE_WAIT_TIME, new Integer(0));
		}

		// Set the default value for the ReconnectTimeout if it is not set before.
		if (env.get(RECONNECT_TIMEOUT) == null) {
			env.put(RECONNECT_TIMEOUT, new Integer(0));
		}

		// Set the default value for the ReconnectInterval if it is not set before.
		// env.ReconnectInterval is 30 seconds.
		if (env.get(RECONNECT_INTERVAL) == null) {
			env.put(RECONNECT_INTERVAL, new Integer(30));
		}

		// Set the default value for the faultTolerant if it is not set before.
		// By default, not enable it.
		if (env.get(FAULT_TOLERANT) == null) {
			env.put(FAULT_TOLERANT, new Boolean(false));
		}
		// Set the default value for the faultTolerantReconnectTimeout if it is not set before.
		// env.faultTolerantReconnectTimeout is 60 by default
		if (env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT) == null) {
			env.put(FAULT_TOLERANT_RECONNECT_TIMEOUT, new Integer(60));
		}
		// Set the default value for the initialConnectTimeout if it is not set before.
		// env.initialConnectTimeout is 30 by default
		if (env.get(INITIAL_CONNECT_TIMEOUT) == null) {
			env.put(INITIAL_CONNECT_TIMEOUT, new Integer(30));
		}

		// Set the default value for the client Transaction Buffer Size if it is not set before.
		// default size is 0
		if (env.get(CLIENT_TRANSACTION_BUFFER_SIZE) == null) {
			env.put(CLIENT_TRANSACTION_BUFFER_SIZE, new Long(0));
		}

		// Set the default value for the client Flow to Disk mode
		// default value is 0
		if (env.get(FLOW_TO_DISK) == null) {
			env.put(FLOW_TO_DISK, new Integer(0));
		}

		// Set the default value for the client SOCKET_CONNECT_TIMEOUT mode
		// default value is 0
		if (env.get(SOCKET_CONNECT_TIMEOUT) == null) {
			env.put(SOCKET_CONNECT_TIMEOUT, new Integer(0));
		}
		// Set the default value for the MULTI_TOPIC_SPLIT_DELIVERY
		// default value is false
		if (env.get("MULTI_TOPIC_SPLIT_DELIVERY") == null) {
			env.put("MULTI_TOPIC_SPLIT_DELIVERY", new Boolean(false));
		}

		// Set the default value for the QOP_CACHE_SIZE
		// default value is 128
		if (env.get("QOP_CACHE_SIZE") == null) {
			env.put("QOP_CACHE_SIZE", new Integer(128));
		}

		// Set the default value for the MAX_DELIVERY_COUNT
		// default value is 0
		if (env.get("MAX_DELIVERY_COUNT") == null) {
			env.put("MAX_DELIVERY_COUNT", new Integer(0));
		}

		// Set the default value for the ASYNCHRONOUS_DELIVERY_MODE if it is not set before.
		if (env.get("ASYNCHRONOUS_DELIVERY_MODE") == null) {
			// These three defaults use the shared constants, so the getters' fallback values and
			// the stored defaults always agree.
			env.put("ASYNCHRONOUS_DELIVERY_MODE", ASYNCHRONOUS_DELIVERY_MODE_DEFAULT);
		}

		// Set the default value for the DELIVERY_CLOSE_TIMEOUT if it is not set before.
		if (env.get("DELIVERY_CLOSE_TIMEOUT") == null) {
			env.put("DELIVERY_CLOSE_TIMEOUT", DELIVERY_CLOSE_TIMEOUT_DEFAULT);
		}

		// Set the default value for the DELIVERY_DOUBT_WINDOW if it is not set before.
		if (env.get("DELIVERY_DOUBT_WINDOW") == null) {
			env.put("DELIVERY_DOUBT_WINDOW", DELIVERY_DOUBT_WINDOW_DEFAULT);
		}

		// LG properties
		if (env.get(LG_ENABLED) == null) {
			env.put(LG_ENABLED, new Boolean(false));
		}

		if (env.get(LG_DOWN_STREAM_NODE_TYPE) == null) {
			// -1 means no downstream node type is set. getRequireActionalJMSNode is true only when
			// this becomes 1.
			env.put(LG_DOWN_STREAM_NODE_TYPE, new Integer(-1));
		}

		if (env.get(ENABLE_COMPRESSION) == null) {
			env.put(ENABLE_COMPRESSION, new Boolean(false));
		}

		if (env.get(MINIMIZE_SUBSCRIBER_TRAFFIC) == null) {
			env.put(MINIMIZE_SUBSCRIBER_TRAFFIC, new Boolean(false));
		}

		if (env.get(SEND_TIMEOUT) == null) {
			env.put(SEND_TIMEOUT, new Integer(0));
		}
	}

	/**
	 * Sets whether a local store is enabled or not. This property should be set before the connection is established.
	 * 
	 * @param enableOrNot
	 *            Boolean value to indicate whether local store is enabled or not
	 */
	public void setEnableLocalStore(boolean enableOrNot) {
		// Every constructor calls setDefaultProperties, so env is already non-null here. The check
		// matters only if env is later set to null, for example through setEnv(null).
		if (env == null)
			env = new Hashtable();

		env.put(ENABLE_LOCAL_STORE, new Boolean(enableOrNot));
	}

	/**
	 * Sets whether a local store is enabled or not. This property should be set before the connection is established.
	 * 
	 * @param enableOrNot
	 *            Boolean value to indicate whether local store is enabled or not
	 */
	public void setEnableLocalStoreBoolean(Boolean enableOrNot) {
		if (env == null)
			env = new Hashtable();

		env.put(ENABLE_LOCAL_STORE, enableOrNot);
	}

	/**
	 * Gets whether a local store is enabled or not.
	 * 
	 * @return Boolean value to indicate whether local store is enabled or not
	 */
	public boolean isEnableLocalStore() {
		// Unboxing throws NullPointerException if the key is missing. setDefaultProperties makes
		// sure it is present.
		return ((Boolean) env.get(ENABLE_LOCAL_STORE)).booleanValue();
	}

	/**
	 * Gets whether a local store is enabled or not.
	 * 
	 * @return Boolean value to indicate whether local store is enabled or not
	 */
	public Boolean isEnableLocalStoreBoolean() {
		// This returns the stored object as it is. It is non-null only because the defaults were
		// filled.
		return ((Boolean) env.get(ENABLE_LOCAL_STORE));
	}

	/**
	 * Sets the directory location of the local store. This property should be set before the connection is established.
	 * 
	 * @param directory
	 *            the directory location of the local store
	 */
	public void setLocalStoreDirectory(String directory) {
		if (env == null)
			env = new Hashtable();

		env.put(LOCAL_STORE_DIRECTORY, directory);
	}

	/**
	 * Gets the directory location of the local store.
	 * 
	 * @return the directory location of the local store
	 */
	public String getLocalStoreDirectory() {
		return (String) env.get(LOCAL_STORE_DIRECTORY);
	}

	/**
	 * Sets the maximum size of the local store. This property should be set before the connection is established.
	 * 
	 * @param size
	 *            the maximum size of the local store
	 */
	public void setLocalStoreSize(long size) {
		if (env == null)
			env = new Hashtable();

		env.put(LOCAL_STORE_SIZE, new Long(size));
	}

	/**
	 * Sets the maximum size of the local store. This property should be set before the connection is established.
	 * 
	 * @param size
	 *            the maximum size of the local store
	 */
	public void setLocalStoreSizeLong(Long size) {
		if (env == null)
			env = new Hashtable();

		env.put(LOCAL_STORE_SIZE, size);
	}

	/**
	 * Gets the maximum size of the local store.
	 * 
	 * @return the maximum size of the local store
	 */
	public long getLocalStoreSize() {
		// The cast expects a Long. A value of another type placed in the table, such as a String,
		// fails here with ClassCastException.
		return ((Long) env.get(LOCAL_STORE_SIZE)).longValue();
	}

	/**
	 * Gets the maximum size of the local store.
	 * 
	 * @return the maximum size of the local store
	 */
	public Long getLocalStoreSizeLong() {
		return ((Long) env.get(LOCAL_STORE_SIZE));
	}

	/**
	 * Sets the local store wait time.
	 * 
	 * @param seconds
	 *            the wait time in seconds
	 */
	public void setLocalStoreWaitTime(Integer seconds) {
		if (env == null)
			env = new Hashtable();

		env.put(LOCAL_STORE_WAIT_TIME, seconds);
	}

	/**
	 * Gets the local store wait time.
	 * 
	 * @return the wait time in seconds
	 */
	public Integer getLocalStoreWaitTime() {
		return (Integer) env.get(LOCAL_STORE_WAIT_TIME);
	}

	/**
	 * Sets the maximum time limit to try reconnect to the broker again after a connection failure. This property should be set before the connection is established. The default value is 0.
	 * 
	 * @param minutes
	 *            the maximum time limit to try reconnect to the broker again after a connection failure.
	 */
	public void setReconnectTimeout(int minutes) {
		if (env == null)
			env = new Hashtable();

		env.put(RECONNECT_TIMEOUT, new Integer(minutes));
	}

	/**
	 * Sets the maximum time limit to try reconnect to the broker again after a connection failure. This property should be set before the connection is established. The default value is 0.
	 * 
	 * @param minutes
	 *            the maximum time limit to try reconnect to the broker again after a connection failure.
	 */
	public void setReconnectTimeoutInteger(Integer minutes) {
		if (env == null)
			env = new Hashtable();

		env.put(RECONNECT_TIMEOUT, minutes);
	}

	/**
	 * Gets the maximum time limit to try reconnect to the broker again after a connection failure. The default value is 0.
	 * 
	 * @return the maximum time limit to try reconnect to the broker again after a connection failure.
	 */
	public int getReconnectTimeout() {
		// This expects an Integer. The constructor taking a Hashtable keeps whatever types
		// factoryEnv already holds.
		return ((Integer) env.get(RECONNECT_TIMEOUT)).intValue();
	}

	/**
	 * Gets the maximum time limit to try reconnect to the broker again after a connection failure. The default value is 0.
	 * 
	 * @return the maximum time limit to try reconnect to the broker again after a connection failure.
	 */
	public Integer getReconnectTimeoutInteger() {
		return ((Integer) env.get(RECONNECT_TIMEOUT));
	}

	/**
	 * Sets the time interval between reconnect attempts after a connection failure. This property should be set before the connection is established. The default value is 30 seconds.
	 * 
	 * @param seconds
	 *            the time interval between reconnect attempts after a connection failure in seconds.
	 */
	public void setReconnectInterval(int seconds) {
		if (env == null)
			env = new Hashtable();

		env.put(RECONNECT_INTERVAL, new Integer(seconds));
	}

	/**
	 * Sets the time interval between reconnect attempts after a connection failure. This property should be set before the connection is established. The default value is 30 seconds.
	 * 
	 * @param seconds
	 *            the time interval between reconnect attempts after a connection failure in seconds.
	 */
	public void setReconnectIntervalInteger(Integer seconds) {
		if (env == null)
			env = new Hashtable();

		env.put(RECONNECT_INTERVAL, seconds);
	}

	/**
	 * Gets the time interval between reconnect attempts after a connection failure. The default value is 30 seconds.
	 * 
	 * @return the time interval between reconnect attempts after a connection failure in seconds.
	 */
	public int getReconnectInterval() {
		return ((Integer) env.get(RECONNECT_INTERVAL)).intValue();
	}

	/**
	 * Gets the time interval between reconnect attempts after a connection failure. The default value is 30 seconds.
	 * 
	 * @return the time interval between reconnect attempts after a connection failure in seconds.
	 */
	public Integer getReconnectIntervalInteger() {
		return ((Integer) env.get(RECONNECT_INTERVAL));
	}

	public String getUrlsOrUrl() {
		// A null or empty broker list falls back to the single broker URL.
		String urls = (String) env.get("brokerList");
		if (urls != null && urls.length() > 0)
			return urls;
		return getBrokerURL();
	}

	/**
	 * Set the classname of the jclient login spi to be used
	 * 
	 * @param className
	 */
	public void setLoginSPI(String className) {
		// There is no null check on env here. This relies on every constructor creating the table.
		env.put("login_spi_classname", className);
	}

	/**
	 * Get the classname of the jclient login spi presently being used
	 * 
	 * @return the login spi classname
	 */
	public String getLoginSPI() {
		return (String) env.get("login_spi_classname");
	}

	/**
	 * Set the selectorAtBroker property
	 *
	 * @param flag
	 */
	public void setSelectorAtBroker(Boolean flag) {
		if (env == null)
			env = new Hashtable();

		env.put("selectorAtBroker", flag);
	}

	/**
	 * Get the selectorAtBroker property
	 *
	 * @return the selectorAtBroker property, false if not set
	 */
	public Boolean getSelectorAtBroker() {
		// containsKey is used, so a missing key means FALSE. Storing null is impossible because
		// Hashtable rejects null values.
		if (env.containsKey("selectorAtBroker")) {
			return (Boolean) env.get("selectorAtBroker");
		}

		// default value
		return Boolean.FALSE;
	}

	public void setDurableMessageOrder(Boolean durableSubscriberMessageOrder) {
		if (env == null)
			env = new Hashtable();
		env.put("durableSubscriberMessageOrder", durableSubscriberMessageOrder);
	}

	public Boolean getDurableMessageOrder() {
		if (env.containsKey("durableSubscriberMessageOrder")) {
			return (Boolean) env.get("durableSubscriberMessageOrder");
		}
		return Boolean.FALSE;
	}

	/**
	 * Returns the Reference of this object.
	 * 
	 * @return The non-null Reference of this object.
	 * @exception NamingException
	 *                If a naming exception is encountered.
	 */
	public Reference getReference() throws NamingException {
		// AdministeredObjectFactory is named as the factory that rebuilds this object from the
		// reference's string addresses.
		Reference ref = new Reference(ConnectionFactory.class.getName(), AdministeredObjectFactory.class.getName(),
				null);
		addReferences(ref);
		return ref;
	}

	/**
	 * Every value is written as a string. The typed getters turn objects into text, while the
	 * reconnect keys below are cast to String because their setters store text.
	 */
	protected void addReferences(Reference ref) {
		if (env != null) {
			if (env.get(ENABLE_LOCAL_STORE) != null) {
				// Each block writes an address only when its key is present, so missing keys are
				// left out rather than written as null.
				ref.add(new StringRefAddr(ENABLE_LOCAL_STORE, String.valueOf(isEnableLocalStore())));
			}

			if (env.get(LOCAL_STORE_DIRECTORY) != null) {
				ref.add(new StringRefAddr(LOCAL_STORE_DIRECTORY, getLocalStoreDirectory()));
			}

			if (env.get(LOCAL_STORE_SIZE) != null) {
				ref.add(new StringRefAddr(LOCAL_STORE_SIZE, String.valueOf(getLocalStoreSize())));
			}

			if (env.get(RECONNECT_TIMEOUT) != null) {
				ref.add(new StringRefAddr(RECONNECT_TIMEOUT, String.valueOf(getReconnectTimeout())));
			}

			if (env.get(RECONNECT_INTERVAL) != null) {
				ref.add(new StringRefAddr(RECONNECT_INTERVAL, String.valueOf(getReconnectInterval())));
			}

			if (env.get(FAULT_TOLERANT) != null) {
				ref.add(new StringRefAddr(FAULT_TOLERANT, String.valueOf(getFaultTolerant())));
			}

			if (env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT) != null) {
				ref.add(new StringRefAddr(FAULT_TOLERANT_RECONNECT_TIMEOUT,
						String.valueOf(getFaultTolerantReconnectTimeout())));
			}

			if (env.get(INITIAL_CONNECT_TIMEOUT) != null) {
				ref.add(new StringRefAddr(INITIAL_CONNECT_TIMEOUT, String.valueOf(getInitialConnectTimeout())));
			}

			if (env.get(CLIENT_TRANSACTION_BUFFER_SIZE) != null) {
				ref.add(new StringRefAddr(CLIENT_TRANSACTION_BUFFER_SIZE,
						String.valueOf(getClientTransactionBufferSize())));
			}

			if (env.get(FLOW_TO_DISK) != null) {
				ref.add(new StringRefAddr(FLOW_TO_DISK, String.valueOf(getFlowToDisk())));
			}

			if (env.get(SOCKET_CONNECT_TIMEOUT) != null) {
				ref.add(new StringRefAddr(SOCKET_CONNECT_TIMEOUT, String.valueOf(getSocketConnectTimeout())));
			}

			if (env.get("MULTI_TOPIC_SPLIT_DELIVERY") != null) {
				ref.add(new StringRefAddr("MULTI_TOPIC_SPLIT_DELIVERY",
						getSplitMultiTopicDelivery().toString()));
			}

			if (env.get("QOP_CACHE_SIZE") != null) {
				ref.add(new StringRefAddr("QOP_CACHE_SIZE", getQopCacheSize().toString()));
			}

			if (env.get(LOCAL_STORE_WAIT_TIME) != null) {
				ref.add(new StringRefAddr(LOCAL_STORE_WAIT_TIME, String.valueOf(getLocalStoreWaitTime())));
			}

			// only the login SPI classname is stored, not the login SPI object
			String loginSPI = getLoginSPI();
			if (loginSPI != null && loginSPI.length() > 0) {
				ref.add(new StringRefAddr("login_spi_classname", loginSPI));
			}

			if (env.get("defaultTxnBatchSize") != null) {
				ref.add(new StringRefAddr("defaultTxnBatchSize", String.valueOf(getDefaultTxnBatchSize())));
			}

			if (env.get("MAX_DELIVERY_COUNT") != null) {
				ref.add(new StringRefAddr("MAX_DELIVERY_COUNT", String.valueOf(getMaxDeliveryCount())));
			}

			// LG
			if (env.get(LG_ENABLED) != null) {
				ref.add(new StringRefAddr(LG_ENABLED, String.valueOf(getEnableActionalInstrumentation())));
			}

			if (env.get(LG_DOWN_STREAM_NODE_TYPE) != null) {
				ref.add(new StringRefAddr(LG_DOWN_STREAM_NODE_TYPE, String.valueOf(getLGDownStreamNodeType())));
			}

			// Compression
			if (env.get(ENABLE_COMPRESSION) != null) {
				ref.add(new StringRefAddr(ENABLE_COMPRESSION, String.valueOf(getEnableCompression())));
			}

			if (env.get(COMPRESSION_FACTORY) != null) {
				ref.add(new StringRefAddr(COMPRESSION_FACTORY, getCompressionFactory()));
			}

			if (env.get(MINIMIZE_SUBSCRIBER_TRAFFIC) != null) {
				ref.add(new StringRefAddr(MINIMIZE_SUBSCRIBER_TRAFFIC, String.valueOf(getMinimizeSubscriberTraffic())));
			}

			if (env.get(SEND_TIMEOUT) != null) {
				ref.add(new StringRefAddr(SEND_TIMEOUT, String.valueOf(getSendTimeout())));
			}
		}

		// The broker URL, user name and password are written even when env is null. A null value
		// produces an address with null content.
		ref.add(new StringRefAddr("brokerURL", brokerURL));
		if (connectID != null) {
			// An empty connect ID is written as two quote characters, so it can be told apart from
			// an absent one, which writes no address at all.
			if (connectID.length() == 0) {
				ref.add(new StringRefAddr("connectID", "\"\""));
			} else {
				ref.add(new StringRefAddr("connectID", connectID));
			}
		}

		ref.add(new StringRefAddr("defaultUserName", defaultUserName));
		// The default password is written to the reference as plain text.
		ref.add(new StringRefAddr("defaultPassword", defaultPassword));

		if (clientID != null) {
			// Empty client IDs are encoded the same way as connectID: as two quote characters.
			if (clientID.length() == 0) {
				ref.add(new StringRefAddr("clientID", "\"\""));
			} else {
				ref.add(new StringRefAddr("clientID", clientID));
			}
		}

		// Version identifier for compatibility checking.
		ref.add(new StringRefAddr("versionID", "5.0.2"));

		// Reconnect properties
		if (env != null) {
			// These keys are cast to String because their setters store toString() text. A
			// non-String value put in by other means throws ClassCastException here.
			if (env.get("brokerList") != null) {
				ref.add(new StringRefAddr("brokerList", (String) env.get("brokerList")));
			}
			if (env.get("randomizeBrokers") != null) {
				ref.add(new StringRefAddr("randomizeBrokers",
						(String) env.get("randomizeBrokers")));
			}
			if (env.get("loadBalancing") != null) {
				ref.add(new StringRefAddr("loadBalancing", (String) env.get("loadBalancing")));
			}
			if (env.get("clientData") != null) {
				ref.add(new StringRefAddr("clientData",
						(String) env.get("clientData")));
			}
			if (env.get("persistentDelivery") != null) {
				ref.add(new StringRefAddr("persistentDelivery",
						(String) env.get("persistentDelivery")));
			}
			if (env.get("monitorInterval") != null) {
				ref.add(new StringRefAddr("monitorInterval",
						(String) env.get("monitorInterval")));
			}
			if (env.get(PING_INTERVAL) != null) {
				ref.add(new StringRefAddr(PING_INTERVAL, (String) env.get(PING_INTERVAL)));
			}
			if (env.get("prefetchCount") != null) {
				ref.add(new StringRefAddr("prefetchCount", (String) env.get("prefetchCount")));
			}
			if (env.get("prefetchThreshold") != null) {
				ref.add(new StringRefAddr("prefetchThreshold",
						(String) env.get("prefetchThreshold")));
			}
			if (env.get("selectorAtBroker") != null) {
				// selectorAtBroker and durableSubscriberMessageOrder are stored as Boolean
				// objects, unlike the other reconnect keys, so they are converted here.
				ref.add(new StringRefAddr("selectorAtBroker",
						((Boolean) env.get("selectorAtBroker")).toString()));
			}
			if (env.get("durableSubscriberMessageOrder") != null) {
				ref.add(new StringRefAddr("durableSubscriberMessageOrder",
						((Boolean) env.get("durableSubscriberMessageOrder")).toString()));
			}
		}

		// ensure you add the defaults
		ref.add(new StringRefAddr("ASYNCHRONOUS_DELIVERY_MODE", getAsynchronousDeliveryMode().toString()));
		// These are written without a presence check. The getters fall back to the default
		// constants, so the reference always carries all three.
		ref.add(new StringRefAddr("DELIVERY_CLOSE_TIMEOUT", getDeliveryCloseTimeout().toString()));
		ref.add(new StringRefAddr("DELIVERY_DOUBT_WINDOW", getDeliveryDoubtWindow().toString()));
	}

	/**
	 * The given table is taken over, not copied, and defaults are added straight into it.
	 */
	void setEnv(Hashtable factoryEnv) {
		env = factoryEnv;
		setDefaultProperties();
	}

	/**
	 * Default reading restores every field, including env. Filling defaults afterwards gives
	 * missing keys their values when a stream lacks them.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// read in non-static and non-transient properties
		s.defaultReadObject();

		setDefaultProperties();
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		// write out non-static and non-transient properties
		s.defaultWriteObject();
	}

	/**
	 * Set the value of ping interval for <code>Connection</code>s created by this <code>ConnectionFactory</code>
	 * 
	 * @param pingInterval
	 *            ping interval to be set.
	 */
	public void setPingInterval(long pingInterval) {
		setPingIntervalLong(Long.valueOf(pingInterval));
	}

	/**
	 * Return the value of ping interval for <code>Connection</code>s created by this <code>ConnectionFactory</code>.
	 * 
	 * @return long The ping interval set in this <code>ConnectionFactory</code>.
	 */
	public long getPingInterval() {
		return getPingIntervalLong().longValue();
	}

	public void setPingIntervalLong(Long pingInterval) {
		if (env == null)
			env = new Hashtable();

		// The ping interval is stored as text, not as a Long. A null argument throws
		// NullPointerException from toString.
		env.put(PING_INTERVAL, pingInterval.toString());
	}

	/**
	 * Return the value of ping interval for <code>Connection</code>s created by this <code>ConnectionFactory</code>.
	 * 
	 * @return Long The ping interval set in this <code>ConnectionFactory</code>, 0 if not set.
	 */
	public Long getPingIntervalLong() {
		// 0 is returned when there is no table or no entry. A stored value such as " 45 " is
		// trimmed and parsed to 45.
		long pingInterval = 0;

		if (env == null)
			return Long.valueOf(pingInterval);

		String s = (String) env.get(PING_INTERVAL);
		if (s == null)
			return Long.valueOf(pingInterval);

		// Text that is not a number throws NumberFormatException here.
		pingInterval = Long.parseLong(s.trim());
		return Long.valueOf(pingInterval);
	}

	/**
	 * Set the monitor interval (in seconds) for <code>Connection</code>s created by this <code>ConnectionFactory</code>
	 * 
	 * @param monitorInterval
	 *            monitor interval to be set, must not be negative.
	 */
	public void setMonitorInterval(Integer monitorInterval) {
		// A null argument throws NullPointerException on unboxing. Negative values are rejected
		// before the table is touched.
		if (monitorInterval.intValue() < 0)
			throw new IllegalArgumentException(prAccessor.getString("INVALID_INTERVAL"));

		if (env == null)
			env = new Hashtable();

		// This is stored as text like the ping interval, and getMonitorInterval parses it back
		// with trim.
		env.put("monitorInterval", monitorInterval.toString());
	}

	/**
	 * Return the value of monitor interval for <code>Connection</code>s created by this <code>ConnectionFactory</code>.
	 * 
	 * @return Integer The monitor interval set in this <code>ConnectionFactory</code>, 0 if not set.
	 */
	public Integer getMonitorInterval() {
		int monitorInterval = 0;

		if (env == null)
			return Integer.valueOf(monitorInterval);

		String s = (String) env.get("monitorInterval");
		if (s == null)
			return Integer.valueOf(monitorInterval);

		monitorInterval = Integer.parseInt(s.trim());
		return Integer.valueOf(monitorInterval);
	}

	/**
	 * Set the value of fault tolerant mode for <code>Connection</code>s created by this <code>ConnectionFactory</code>.
	 * 
	 * @param faultTolerant
	 *            true or false
	 */
	public void setFaultTolerant(Boolean faultTolerant) {
		if (env == null)
			env = new Hashtable();

		env.put(FAULT_TOLERANT, faultTolerant);
	}

	/**
	 * Return the value of fault tolerant mode for <code>Connection</code>s created by this <code>ConnectionFactory</code>.
	 * 
	 * @return true or false
	 */
	public Boolean getFaultTolerant() {
		return ((Boolean) env.get(FAULT_TOLERANT));
	}

	/**
	 * Set the value of fault tolerant reconnect timeout for <code>Connection</code>s created by this <code>ConnectionFactory</code>.
	 * 
	 * @param seconds
	 *            the fault tolerant reconnect timeout in seconds.
	 */
	public void setFaultTolerantReconnectTimeout(Integer seconds) {
		if (env == null)
			env = new Hashtable();

		env.put(FAULT_TOLERANT_RECONNECT_TIMEOUT, seconds);
	}

	/**
	 * Return the value of fault tolerant reconnect timeout for <code>Connection</code>s created by this <code>ConnectionFactory</code>.
	 * 
	 * @return the fault tolerant reconnect timeout in seconds.
	 */
	public Integer getFaultTolerantReconnectTimeout() {
		return ((Integer) env.get(FAULT_TOLERANT_RECONNECT_TIMEOUT));
	}

	/**
	 * set the initial time interval timeout allowed for clients to finish initial connect.
	 * 
	 * @param seconds
	 *            default is 30 seconds
	 */
	public void setInitialConnectTimeout(Integer seconds) {
		if (env == null)
			env = new Hashtable();

		env.put(INITIAL_CONNECT_TIMEOUT, seconds);
	}

	/**
	 * Get the initial time interval timeout allowed for clients to finish initial connect.
	 * 
	 * @return initial connection time out in seconds
	 */
	public Integer getInitialConnectTimeout() {
		return ((Integer) env.get(INITIAL_CONNECT_TIMEOUT));
	}

	/**
	 * set the size limit for the client transactional journal
	 * 
	 * @param size
	 *            the size limit
	 */
	public void setClientTransactionBufferSize(Long size) {
		if (env == null)
			env = new Hashtable();

		env.put(CLIENT_TRANSACTION_BUFFER_SIZE, size);
	}

	/**
	 * Get the size limit for the client transactional journal
	 * 
	 * @return transaction buffer size limit
	 */

	public Long getClientTransactionBufferSize() {
		return ((Long) env.get(CLIENT_TRANSACTION_BUFFER_SIZE));
	}

	/**
	 * Set the flow to disk mode for <code>Connection</code>s created by this <code>ConnectionFactory</code>
	 * 
	 * @param flag
	 *            flow to disk mode from 0 to 2; other values are ignored
	 */
	public void setFlowToDisk(Integer flag) {
		// Values outside 0 to 2 return silently and leave the earlier mode in place. For example,
		// 3 keeps the previous setting.
		if (flag.intValue() > 2 || flag.intValue() < 0) {
			return;
		}

		if (env == null)
			env = new Hashtable();

		env.put(FLOW_TO_DISK, flag);
	}

	/**
	 * Get the flow to disk mode for <code>Connection</code>s created by this <code>ConnectionFactory</code>
	 * 
	 * @return the flow to disk mode, 0 if not set
	 */

	public Integer getFlowToDisk() {
		Integer val;

		// The key is a default, so the fallback to 0 applies only if something removed it.
		if (env.containsKey(FLOW_TO_DISK)) {
			val = (Integer) env.get(FLOW_TO_DISK);
			return val;
		}

		val = new Integer(0);
		return val;
	}

	/*
	 * set the timeout in milliseconds for connecting to the broker, default is 0.
	 */
	public void setSocketConnectTimeout(Integer milliseconds) {
		if (env == null)
			env = new Hashtable();

		env.put(SOCKET_CONNECT_TIMEOUT, milliseconds);
	}

	/*
	 * return the timeout in milliseconds for connecting to the broker, default is 0
	 */
	public Integer getSocketConnectTimeout() {
		// This falls back to 0 when the key is absent.
		Integer timeout = (Integer) env.get(SOCKET_CONNECT_TIMEOUT);
		if (timeout == null)
			timeout = new Integer(0);
		return timeout;
	}

	protected Hashtable getEnv() {
		return env;
	}

	public String getBrokerURL() {
		return brokerURL;
	}

	public void setBrokerURL(String url) {
		brokerURL = url;
	}

	public String getConnectID() {
		return connectID;
	}

	public void setConnectID(String brokerID) {
		connectID = brokerID;
	}

	public String getDefaultUser() {
		return defaultUserName;
	}

	public void setDefaultUser(String userName) {
		defaultUserName = userName;
	}

	public String getDefaultPassword() {
		return defaultPassword;
	}

	public void setDefaultPassword(String password) {
		defaultPassword = password;
	}

	public String getBrokerHostName() {
		return brokerHostName;
	}

	public void setBrokerHostName(String hostname) {
		brokerHostName = hostname;
	}

	public String getBrokerProtocol() {
		return brokerProtocol;
	}

	public void setBrokerProtocol(String protocol) {
		brokerProtocol = protocol;
	}

	public int getBrokerPort() {
		return brokerPort;
	}

	public void setBrokerPort(int port) {
		brokerPort = port;
	}

	public void setApplet(Applet applet) {
		this.applet = applet;
	}

	/**
	 * Return the applet instance stored in the ConnectionFactory.
	 * 
	 * @return Applet The applet set with setApplet, or null if setApplet was never called.
	 */
	public Applet getApplet() {
		return applet;
	}

	public String getClientID() {
		return clientID;
	}

	/**
	 * Sets the client ID; it must not contain '#', '*', '$' or '.'.
	 */
	public void setClientID(String clientID) throws JMSException {
		// A null clientID throws NullPointerException here. Any of the four listed characters
		// throws InvalidClientIDException, and the old ID is kept.
		if (clientID.indexOf("#") != -1 || clientID.indexOf("*") != -1 || clientID.indexOf("$") != -1
				|| clientID.indexOf(".") != -1) {
			throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID") + clientID);
		}

		this.clientID = clientID;
	}

	/*
	 * Reconnect properties Wrappers
	 */

	/**
	 * should enable loadbalancing
	 * 
	 * @param loadBalancing
	 */
	public void setLoadBalancing(boolean loadBalancing) {
		if (env == null)
			env = new Hashtable();

		// This is stored as the text "true" or "false". The getters parse it with Boolean.valueOf
		// after trimming.
		env.put("loadBalancing", new Boolean(loadBalancing).toString());
	}

	/**
	 * should enable loadbalancing
	 * 
	 * @param loadBalancing
	 */
	public void setLoadBalancingBoolean(Boolean loadBalancing) {
		if (env == null)
			env = new Hashtable();

		env.put("loadBalancing", loadBalancing.toString());
	}

	/**
	 * should enable loadbalancing
	 */
	public boolean getLoadBalancing() {
		if (env == null)
			return false;

		String val = (String) env.get("loadBalancing");
		// Any text other than "true", ignoring case, reads as false.
		return (val != null) ? Boolean.valueOf(val.trim()).booleanValue() : false;
	}

	/**
	 * should enable loadbalancing
	 */
	public Boolean getLoadBalancingBoolean() {
		if (env == null)
			return Boolean.valueOf(false);

		String val = (String) env.get("loadBalancing");
		return (val != null) ? Boolean.valueOf(val.trim()) : Boolean.valueOf(false);
	}

	/**
	 * Sets the load balancing client data; a null or blank value removes it.
	 * 
	 * @param data
	 */
	public void setLoadBalancingClientData(String data) {
		if (env == null)
			env = new Hashtable();

		// Null, or text that is only whitespace, removes the key, so addReferences writes no
		// clientData address.
		if (data == null || data.trim().length() == 0) {
			env.remove("clientData");
		} else {
			env.put("clientData", data);
		}

	}

	/**
	 * Gets the load balancing client data.
	 * 
	 * @return the client data, or null if not set
	 */
	public String getLoadBalancingClientData() {
		if (env == null)
			return null;

		return (String) env.get("clientData");
	}

	/**
	 * set comma delimited list of alternateBrokers
	 */
	public void setConnectionURLs(String alternateBrokers) {
		if (env == null)
			env = new Hashtable();

		// A null list throws NullPointerException from Hashtable.put. An empty string is kept, and
		// getUrlsOrUrl then falls back to the broker URL.
		env.put("brokerList", alternateBrokers);
	}

	/**
	 * get comma delimited list of alternate Brokers
	 * 
	 * @return the list of brokers, or null if not set
	 */
	public String getConnectionURLs() {
		if (env == null)
			return null;
		return (String) env.get("brokerList");
	}

	/**
	 * backward compatible.
	 * 
	 * @param sequential
	 */
	public void setSequential(boolean sequential) {
		if (env == null)
			env = new Hashtable();

		// This stores the opposite of sequential: setSequential(true) writes
		// randomizeBrokers="false".
		env.put("randomizeBrokers", new Boolean(!sequential).toString());
	}

	/**
	 * backward compatible.
	 * 
	 * @param sequential
	 */
	public void setSequentialBoolean(Boolean sequential) {
		if (env == null)
			env = new Hashtable();

		env.put("randomizeBrokers", new Boolean(!sequential.booleanValue()).toString());
	}

	/**
	 * backward compatible.
	 */
	public boolean getSequential() {
		if (env == null)
			return true;
		String val = (String) env.get("randomizeBrokers");
		// No entry means sequential. A stored "true" means randomized, so this returns false.
		return (val == null || !Boolean.valueOf(val.trim()).booleanValue());
	}

	/**
	 * backward compatible.
	 */
	public Boolean getSequentialBoolean() {
		if (env == null)
			return Boolean.valueOf(true);
		String val = (String) env.get("randomizeBrokers");
		// This is the same inversion as getSequential, boxed.
		return new Boolean(val == null || !Boolean.valueOf(val.trim()).booleanValue());
	}

	/**
	 * enable Persistent Delivery
	 * 
	 * @param persistentDelivery
	 */
	public void setPersistentDelivery(boolean persistentDelivery) {
		if (env == null)
			env = new Hashtable();

		env.put("persistentDelivery", new Boolean(persistentDelivery).toString());
	}

	/**
	 * enable Persistent Delivery
	 * 
	 * @param persistentDelivery
	 */
	public void setPersistentDeliveryBoolean(Boolean persistentDelivery) {
		if (env == null)
			env = new Hashtable();

		env.put("persistentDelivery", persistentDelivery.toString());
	}

	/**
	 * enable Persistent Delivery
	 */
	public boolean getPersistentDelivery() {
		if (env == null)
			return false;

		String val = (String) env.get("persistentDelivery");
		return (val != null) ? Boolean.valueOf(val.trim()).booleanValue() : false;
	}

	/**
	 * enable Persistent Delivery
	 */
	public Boolean getPersistentDeliveryBoolean() {
		if (env == null)
			return Boolean.valueOf(false);

		String val = (String) env.get("persistentDelivery");
		return (val != null) ? Boolean.valueOf(val.trim()) : Boolean.valueOf(false);
	}

	/**
	 * sets the prefetch count.
	 * 
	 * @param count
	 */
	public void setPrefetchCount(int count) {
		// The value is stored as text through the Integer variant. getPrefetchCount returns -1
		// when it is unset.
		setPrefetchCountInteger(new Integer(count));
	}

	/**
	 * gets the prefetch count
	 * 
	 * @return the prefetch count, -1 if not set
	 */
	public int getPrefetchCount() {
		return getPrefetchCountInteger().intValue();
	}

	/**
	 * sets the prefetch count.
	 * 
	 * @param count
	 */
	public void setPrefetchCountInteger(Integer count) {
		if (env == null)
			env = new Hashtable();

		env.put("prefetchCount", count.toString());
	}

	/**
	 * gets the prefetch count
	 * 
	 * @return the prefetch count, -1 if not set
	 */
	public Integer getPrefetchCountInteger() {
		if (env == null)
			return new Integer(-1);

		String val = (String) env.get("prefetchCount");
		// Text that is not a number throws NumberFormatException from Integer.valueOf.
		return (val != null) ? Integer.valueOf(val.trim()) : new Integer(-1);
	}

	/**
	 * sets the prefetch threshold
	 * 
	 * @param threshold
	 */
	public void setPrefetchThreshold(int threshold) {
		setPrefetchThresholdInteger(new Integer(threshold));
	}

	/**
	 * gets the prefetch threshold
	 * 
	 * @return the prefetch threshold, -1 if not set
	 */
	public int getPrefetchThreshold() {
		return getPrefetchThresholdInteger().intValue();
	}

	/**
	 * sets the prefetch threshold
	 * 
	 * @param threshold
	 */
	public void setPrefetchThresholdInteger(Integer threshold) {
		if (env == null)
			env = new Hashtable();

		env.put("prefetchThreshold", threshold.toString());
	}

	/**
	 * gets the prefetch threshold
	 * 
	 * @return the prefetch threshold, -1 if not set
	 */
	public Integer getPrefetchThresholdInteger() {
		if (env == null)
			return new Integer(-1);

		String val = (String) env.get("prefetchThreshold");
		// -1 when unset, as for the prefetch count.
		return (val != null) ? Integer.valueOf(val.trim()) : new Integer(-1);
	}

	// Binds up the login SPI object if necessary
	protected void checkSPILoginBind() throws JMSSecurityException {
		// The login object is created only once. If one is already stored, even one a caller
		// placed there, it is kept, and a new class name set later is not applied.
		if (env != null && !env.containsKey(LOGIN_SPI_OBJECT)) {
			String loginClassName = (String) env.get("login_spi_classname");
			ILogin loginSpiImpl = SessionConfig.createILoginInstance(loginClassName);

			// A null result from createILoginInstance leaves the key absent, so the next
			// connection tries again.
			if (loginSpiImpl != null) {
				env.put(LOGIN_SPI_OBJECT, loginSpiImpl);
			}
		}
	}

	/**
	 * get the connection, using the default username and password
	 * 
	 * @return initiated connection
	 * @exception JMSException
	 *                - if throws JMSException
	 */
	public javax.jms.Connection createConnection() throws JMSException {
		return createConnection(defaultUserName, defaultPassword);
	}

	/**
	 * get the connection, using the given username and password
	 * 
	 * @return initiated connection
	 * @exception JMSException
	 *                - if throws JMSException
	 */
	public javax.jms.Connection createConnection(String userName, String password) throws JMSException {
		// The login object is bound before the connection is built, so the connection gets it
		// through the shared env table.
		checkSPILoginBind();
		SessionConfig.initHTTPSProxySetting();
		// The same env table, not a copy, goes to every connection this factory creates.
		return new progress.message.jimpl.Connection(brokerURL, connectID, userName, password, applet, clientID, env);
	}

	/**
	 * Sets the default transaction batch size.
	 */
	public void setDefaultTxnBatchSize(int size) {
		setDefaultTxnBatchSizeInteger(new Integer(size));
	}

	/**
	 * @return batchsize with which a txn sender clears its send queue
	 */
	public int getDefaultTxnBatchSize() {
		return getDefaultTxnBatchSizeInteger().intValue();
	}

	/**
	 * Sets the default transaction batch size.
	 * 
	 * @param size
	 */
	public void setDefaultTxnBatchSizeInteger(Integer size) {
		if (env == null) {
			env = new Hashtable();
		}

		// This is stored as an Integer, unlike the prefetch settings, so addReferences turns it
		// into text.
		env.put("defaultTxnBatchSize", size);
	}

	/**
	 * @return default batchsize with which a txn sender clears its send queue, 51200 if not set
	 */
	public Integer getDefaultTxnBatchSizeInteger() {
		if (env == null) {
			return Integer.valueOf(51200);
		}

		Integer txnsize = null;
		Integer size = (Integer) env.get("defaultTxnBatchSize");
		// 51200 is used when no batch size is stored.
		txnsize = (size == null) ? Integer.valueOf(51200) : size;
		return txnsize;
	}

	/**
	 * Retrieve the value of the setting split_multi_topic
	 * 
	 * @return the MULTI_TOPIC_SPLIT_DELIVERY setting, false by default
	 */
	public Boolean getSplitMultiTopicDelivery() {
		if (env == null) {
			return new Boolean(false);
		}

		Boolean val = (Boolean) env.get("MULTI_TOPIC_SPLIT_DELIVERY");
		return val != null ? val : new Boolean(false);
	}

	/**
	 * Store the value of multi-topic splitting
	 * 
	 * @param value the MULTI_TOPIC_SPLIT_DELIVERY setting
	 */
	public void setSplitMultiTopicDelivery(Boolean value) {
		if (env == null) {
			env = new Hashtable();
		}

		env.put("MULTI_TOPIC_SPLIT_DELIVERY", value);
	}

	/**
	 * Retrieve the value of the setting to rethrow local CC RuntimeExceptions
	 * 
	 * @return the RETHROW_CC_RUNTIME_EXCEPTIONS setting, false by default
	 */
	public Boolean getRethrowCCRuntimeExceptions() {
		if (env == null) {
			return new Boolean(false);
		}

		Boolean val = (Boolean) env.get("RETHROW_CC_RUNTIME_EXCEPTIONS");
		return val != null ? val : new Boolean(false);
	}

	/**
	 * Store the value of rethrowing local CC runtime exceptions
	 * 
	 * @param value the RETHROW_CC_RUNTIME_EXCEPTIONS setting
	 */
	public void setRethrowCCRuntimeExceptions(Boolean value) {
		if (env == null) {
			env = new Hashtable();
		}

		env.put("RETHROW_CC_RUNTIME_EXCEPTIONS", value);
	}

	/**
	 * Retrieve the value of the qop cache size
	 * 
	 * @return Integer with value set by QOP_CACHE_SIZE, 128 by default
	 */
	public Integer getQopCacheSize() {
		if (env == null) {
			return Integer.valueOf(128);
		}

		Integer val = (Integer) env.get("QOP_CACHE_SIZE");
		// 128 here matches the default put in by setDefaultProperties.
		return val != null ? val : Integer.valueOf(128);
	}

	/**
	 * Set the value of the qop cache
	 * 
	 * @param value
	 *            value to set QOP_CACHE_SIZE
	 */
	public void setQopCacheSize(Integer value) {
		if (env == null) {
			env = new Hashtable();
		}

		env.put("QOP_CACHE_SIZE", value);
	}

	/**
	 * Retrieve the value of the maximum delivery count. Default value is 0.
	 * 
	 * @return Integer with value set by MAX_DELIVERY_COUNT
	 */
	public Integer getMaxDeliveryCount() {
		if (env == null) {
			return Integer.valueOf(0);
		}

		Integer val = (Integer) env.get("MAX_DELIVERY_COUNT");
		return (val != null) ? val : Integer.valueOf(0);
	}

	/**
	 * Set the value of the maximum delivery count.
	 * 
	 * @param value Value to be set to MAX_DELIVERY_COUNT
	 */
	public void setMaxDeliveryCount(Integer value) {
		if (env == null) {
			env = new Hashtable();
		}

		env.put("MAX_DELIVERY_COUNT", value);
	}

	/**
	 * Set the maximum size of the outgoing i/o buffer; null removes the setting
	 * 
	 * @param val
	 *            Integer with the maximum size of the buffer
	 */
	public void setMaxSendBufferSize(Integer val) {
		if (env == null) {
			env = new Hashtable();
		}

		// Null means remove the key, because a Hashtable cannot hold a null value. The getter then
		// returns null.
		if (val == null) {
			env.remove("MAX_IO_SEND_BUFFER_SIZE");
		} else {
			env.put("MAX_IO_SEND_BUFFER_SIZE", val);
		}

	}

	/**
	 * Get the maximum size of the outgoing i/o buffer
	 * 
	 * @return Integer with the maximum size of the buffer, or null if not set
	 */
	public Integer getMaxSendBufferSize() {
		if (env == null) {
			return null;
		}

		return (Integer) env.get("MAX_IO_SEND_BUFFER_SIZE");
	}

	/**
	 * Set the minimum size of the outgoing i/o buffer; null removes the setting
	 * 
	 * @param val
	 *            Integer with the minimum size of the buffer
	 */
	public void setMinSendBufferSize(Integer val) {
		if (env == null) {
			env = new Hashtable();
		}

		if (val == null) {
			env.remove("MIN_IO_SEND_BUFFER_SIZE");
		} else {
			env.put("MIN_IO_SEND_BUFFER_SIZE", val);
		}
	}

	/**
	 * Get the minimum size of the outgoing i/o buffer
	 * 
	 * @return Integer with the minimum size of the buffer, or null if not set
	 */
	public Integer getMinSendBufferSize() {
		if (env == null) {
			return null;
		}

		return (Integer) env.get("MIN_IO_SEND_BUFFER_SIZE");
	}

	/**
	 * Set the initial size of the outgoing i/o buffer; null removes the setting
	 * 
	 * @param val
	 *            Integer with the initial size of the buffer
	 */
	public void setInitialSendBufferSize(Integer val) {
		if (env == null) {
			env = new Hashtable();
		}

		if (val == null) {
			env.remove("INITIAL_IO_SEND_BUFFER_SIZE");
		} else {
			env.put("INITIAL_IO_SEND_BUFFER_SIZE", val);
		}
	}

	/**
	 * Get the initial size of the outgoing i/o buffer
	 * 
	 * @return Integer with the initial size of the buffer, or null if not set
	 */
	public Integer getInitialSendBufferSize() {
		if (env == null) {
			return null;
		}

		return (Integer) env.get("INITIAL_IO_SEND_BUFFER_SIZE");
	}

	/**
	 * Set the maximum size of the incoming i/o buffer; null removes the setting
	 * 
	 * @param val
	 *            Integer with the maximum size of the buffer
	 */
	public void setMaxRcvBufferSize(Integer val) {
		if (env == null) {
			env = new Hashtable();
		}

		if (val == null) {
			env.remove("MAX_IO_RCV_BUFFER_SIZE");
		} else {
			env.put("MAX_IO_RCV_BUFFER_SIZE", val);
		}

	}

	/**
	 * Get the maximum size of the incoming i/o buffer
	 * 
	 * @return Integer with the maximum size of the buffer, or null if not set
	 */
	public Integer getMaxRcvBufferSize() {
		if (env == null) {
			return null;
		}

		return (Integer) env.get("MAX_IO_RCV_BUFFER_SIZE");
	}

	/**
	 * Set the minimum size of the incoming i/o buffer; null removes the setting
	 * 
	 * @param val
	 *            Integer with the minimum size of the buffer
	 */
	public void setMinRcvBufferSize(Integer val) {
		if (env == null) {
			env = new Hashtable();
		}

		if (val == null) {
			env.remove("MIN_IO_RCV_BUFFER_SIZE");
		} else {
			env.put("MIN_IO_RCV_BUFFER_SIZE", val);
		}

	}

	/**
	 * Get the minimum size of the incoming i/o buffer
	 * 
	 * @return Integer with the minimum size of the buffer, or null if not set
	 */
	public Integer getMinRcvBufferSize() {
		if (env == null) {
			return null;
		}

		return (Integer) env.get("MIN_IO_RCV_BUFFER_SIZE");
	}

	/**
	 * Set the initial size of the incoming i/o buffer; null removes the setting
	 * 
	 * @param val
	 *            Integer with the initial size of the buffer
	 */
	public void setInitialRcvBufferSize(Integer val) {
		if (env == null) {
			env = new Hashtable();
		}

		if (val == null) {
			env.remove("INITIAL_IO_RCV_BUFFER_SIZE");
		} else {
			env.put("INITIAL_IO_RCV_BUFFER_SIZE", val);
		}
	}

	/**
	 * Get the initial size of the incoming i/o buffer
	 * 
	 * @return Integer with the initial size of the buffer, or null if not set
	 */
	public Integer getInitialRcvBufferSize() {
		if (env == null) {
			return null;
		}

		return (Integer) env.get("INITIAL_IO_RCV_BUFFER_SIZE");
	}

	/**
	 * @param mode
	 *            <code>Constants.ASYNC_DELIVERY_MODE_DISABLED</code>, <code>Constants.ASYNC_DELIVERY_MODE_ENABLED</code>, or the default, <code>Constants.ASYNC_DELIVERY_MODE_DEFAULT</code>
	 * @see Constants#ASYNC_DELIVERY_MODE_DEFAULT
	 * @see Constants#ASYNC_DELIVERY_MODE_DISABLED
	 * @see Constants#ASYNC_DELIVERY_MODE_ENABLED
	 * @throws IllegalArgumentException
	 *             If mode is not a recognized delivery mode.
	 */
	public final void setAsynchronousDeliveryMode(Integer mode) throws IllegalArgumentException {
		// Only the three constants are accepted. Null fails every equals check and is rejected
		// with an IllegalArgumentException whose message is "null".
		if (!(Constants.ASYNC_DELIVERY_MODE_DEFAULT.equals(mode))
				&& !(Constants.ASYNC_DELIVERY_MODE_DISABLED.equals(mode))
				&& !(Constants.ASYNC_DELIVERY_MODE_ENABLED.equals(mode)))
			throw new IllegalArgumentException("" + mode);

		if (env == null)
			env = new Hashtable();
		env.put("ASYNCHRONOUS_DELIVERY_MODE", mode);
	}

	/**
	 * @return <code>Constants.ASYNC_DELIVERY_MODE_DISABLED</code>, <code>Constants.ASYNC_DELIVERY_MODE_ENABLED</code>, or the default, <code>Constants.ASYNC_DELIVERY_MODE_DEFAULT</code>
	 * @see Constants#ASYNC_DELIVERY_MODE_DISABLED
	 * @see Constants#ASYNC_DELIVERY_MODE_ENABLED
	 * @see Constants#ASYNC_DELIVERY_MODE_DEFAULT
	 */
	public final Integer getAsynchronousDeliveryMode() {
		Integer val = null;
		if (env != null) {
			val = (Integer) env.get("ASYNCHRONOUS_DELIVERY_MODE");
		}
		// This falls back to the default constant when the key is missing or env is null.
		return (val != null) ? val : ASYNCHRONOUS_DELIVERY_MODE_DEFAULT;
	}

	/**
	 * @param milliseconds
	 *            the delivery close timeout; <code>Long(0)</code> is the default.
	 * @see #DELIVERY_CLOSE_TIMEOUT_DEFAULT
	 * @throws IllegalArgumentException
	 *             if milliseconds is null or less than <code>Long(-1)</code>.
	 */
	public final void setDeliveryCloseTimeout(Long milliseconds) throws IllegalArgumentException {
		if (milliseconds == null)
			throw new IllegalArgumentException("" + milliseconds);
		// -1 is allowed and values below it are rejected. For example, -1 is stored and -2 throws.
		if (milliseconds < -1)
			throw new IllegalArgumentException("" + milliseconds);

		if (env == null)
			env = new Hashtable();

		env.put("DELIVERY_CLOSE_TIMEOUT", milliseconds);
	}

	/**
	 * @return a <code>Long</code> with the delivery close timeout in milliseconds; <code>Long(0)</code> is the default.
	 * @see #DELIVERY_CLOSE_TIMEOUT_DEFAULT
	 */
	public final Long getDeliveryCloseTimeout() {
		Long val = null;
		if (env != null) {
			val = (Long) env.get("DELIVERY_CLOSE_TIMEOUT");
		}
		return (val != null) ? val : DELIVERY_CLOSE_TIMEOUT_DEFAULT;
	}

	/**
	 * @param numMessages
	 *            the delivery doubt window; <code>Integer(0)</code> is the default.
	 * @see #DELIVERY_DOUBT_WINDOW_DEFAULT
	 * @throws IllegalArgumentException
	 *             if numMessages is null or less than 0.
	 */
	public final void setDeliveryDoubtWindow(Integer numMessages) throws IllegalArgumentException {
		if (numMessages == null)
			throw new IllegalArgumentException("" + numMessages);
		// 0 is the smallest value allowed. A negative window throws before env is touched.
		if (numMessages < 0)
			throw new IllegalArgumentException("" + numMessages);

		if (env == null)
			env = new Hashtable();

		env.put("DELIVERY_DOUBT_WINDOW", numMessages);
	}

	/**
	 * @return an <code>Integer</code> with the delivery doubt window; <code>Integer(0)</code> is the default.
	 * @see #DELIVERY_DOUBT_WINDOW_DEFAULT
	 */
	public final Integer getDeliveryDoubtWindow() {
		Integer val = null;
		if (env != null) {
			val = (Integer) env.get("DELIVERY_DOUBT_WINDOW");
		}
		return (val != null) ? val : DELIVERY_DOUBT_WINDOW_DEFAULT;
	}

	/* LG Properties */

	public void setEnableActionalInstrumentation(boolean enabled) {
		if (env == null)
			env = new Hashtable();

		env.put(LG_ENABLED, new Boolean(enabled));
	}

	public void setEnableActionalInstrumentationBoolean(Boolean enabled) {
		if (env == null)
			env = new Hashtable();

		env.put(LG_ENABLED, enabled);
	}

	/**
	 * Gets whether instrumentation is enabled or not.
	 * 
	 * @return Boolean value to indicate whether instrumentation is enabled or not
	 */
	public boolean getEnableActionalInstrumentation() {
		// Unboxing relies on the LG_ENABLED default. A missing key throws NullPointerException.
		return ((Boolean) env.get(LG_ENABLED)).booleanValue();
	}

	public Boolean getEnableActionalInstrumentationBoolean() {
		return ((Boolean) env.get(LG_ENABLED));
	}

	// node type 1 is the JMS node
	public void setRequireActionalJMSNode(boolean required) {
		if (env == null)
			env = new Hashtable();

		// Passing false does nothing. It does not reset a node type already set to 1.
		if (required) {
			setLGDownStreamNodeType(1);
		}

	}

	public void setRequireActionalJMSNodeBoolean(Boolean required) {
		if (env == null)
			env = new Hashtable();

		// A null argument throws NullPointerException on unboxing. False leaves the node type
		// unchanged.
		if (required.booleanValue()) {
			setLGDownStreamNodeType(1);
		}
	}

	public boolean getRequireActionalJMSNode() {
		int type = getLGDownStreamNodeType();
		return (type == 1);
	}

	public Boolean getRequireActionalJMSNodeBoolean() {
		int type = getLGDownStreamNodeType();
		return new Boolean(type == 1);
	}

	public void setLGDownStreamNodeType(int peerType) {
		if (env == null)
			env = new Hashtable();

		env.put(LG_DOWN_STREAM_NODE_TYPE, new Integer(peerType));
	}

	public int getLGDownStreamNodeType() {
		Integer val = (Integer) env.get(LG_DOWN_STREAM_NODE_TYPE);
		// -1 is returned when the key is absent, matching the stored default.
		return (val != null) ? val.intValue() : -1;
	}

	/*
	 * Compression
	 */
	public void setEnableCompression(boolean enabled) {
		if (env == null)
			env = new Hashtable();

		env.put(ENABLE_COMPRESSION, new Boolean(enabled));
	}

	/**
	 * Compression enabled or not
	 * 
	 * @return true if enabled, otherwise false
	 */
	public boolean getEnableCompression() {
		return ((Boolean) env.get(ENABLE_COMPRESSION)).booleanValue();
	}

	public void setEnableCompressionBoolean(Boolean enabled) {
		if (env == null)
			env = new Hashtable();

		env.put(ENABLE_COMPRESSION, enabled);
	}

	public Boolean getEnableCompressionBoolean() {
		return ((Boolean) env.get(ENABLE_COMPRESSION));
	}

	public void setCompressionFactory(String factory) {
		if (env == null)
			env = new Hashtable();

		env.put(COMPRESSION_FACTORY, factory);
	}

	public String getCompressionFactory() {
		// There is no default for this key. It returns null until a factory name is set, and
		// addReferences then leaves it out.
		return (String) env.get(COMPRESSION_FACTORY);
	}

	public void setMinimizeSubscriberTraffic(boolean minimizeTraffic) {
		if (env == null) {
			env = new Hashtable();
		}
		env.put(MINIMIZE_SUBSCRIBER_TRAFFIC, new Boolean(minimizeTraffic));
	}

	/**
	 * @return boolean which represents whether the minimizeTraffic property has been enabled or not
	 */
	public boolean getMinimizeSubscriberTraffic() {
		return ((Boolean) env.get(MINIMIZE_SUBSCRIBER_TRAFFIC)).booleanValue();
	}

	public void setMinimizeSubscriberTrafficBoolean(Boolean minimizeTraffic) {
		if (env == null) {
			env = new Hashtable();
		}
		env.put(MINIMIZE_SUBSCRIBER_TRAFFIC, minimizeTraffic);
	}

	/**
	 * @return Boolean which represents whether the minimizeTraffic property has been enabled or not
	 */
	public Boolean getMinimizeSubscriberTrafficBoolean() {
		return ((Boolean) env.get(MINIMIZE_SUBSCRIBER_TRAFFIC));
	}

	/**
	 * Set a send timeout. Default value 0.
	 * @param milliseconds
	 *            the send timeout in milliseconds
	 */
	public void setSendTimeout(int milliseconds) {
		if (env == null) {
			env = new Hashtable();
		}
		// The int is autoboxed to Integer, which is the type getSendTimeout casts to.
		env.put(SEND_TIMEOUT, milliseconds);
	}

	public int getSendTimeout() {
		// The Integer is unboxed, so a missing SEND_TIMEOUT key would throw. The default of 0
		// keeps it present.
		return (Integer) env.get(SEND_TIMEOUT);
	}
}
