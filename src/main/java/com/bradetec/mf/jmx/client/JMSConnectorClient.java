package com.bradetec.mf.jmx.client;

import com.bradetec.mf.comm.IRetryCallback;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.comm.jms.DurableConnector;
import com.bradetec.mf.common.util.ObjectNameHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMRuntimeException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

/**
 * This jmx MBeanServerConnection communicates with the system mbean server over JMS.
 * In order to support the basic API defined in the MBeanServerConnection interface
 * access is channeled to the remote system through the jmx management object on the
 * remote system(SonicESB). The following lists the operations that this client
 * forwards remotely:
 * <p>
 * ObjectInstance createMBean(String,ObjectName)
 * ObjectInstance createMBean(String,ObjectName,Object[],String[])
 * ObjectInstance createMBean(String,ObjectName,ObjectName) 
 * ObjectInstance createMBean(String,ObjectName,ObjectName,Object[],String[]) 
 * Object getAttribute(ObjectName,String) 
 * AttributeList getAttributes(ObjectName,String[]) 
 * String getDefaultDomain() 
 * String[] getDomains() 
 * Integer getMBeanCount()
 * MBeanInfo getMBeanInfo(ObjectName) 
 * ObjectInstance getObjectInstance(ObjectName) 
 * Object invoke(ObjectName,String,Object[],String[]) 
 * boolean isInstanceOf(ObjectName,String) 
 * boolean isRegistered(ObjectName) 
 * Set queryMBeans(ObjectName,QueryExp) 
 * Set queryNames(ObjectName,QueryExp) 
 * void setAttribute(ObjectName,Attribute)
 * AttributeList setAttributes(ObjectName,AttributeList)
 * void unregisterMBean(ObjectName)
 * void addNotificationListener(ObjectName,NotificationListener,NotificationFilter,Object)
 * void removeNotificationListener(ObjectName,NotificationListener)
 */
public class JMSConnectorClient implements IRemoteMBeanServer {
	
	/**
	 * Volatile because renewal threads read it without holding this client's monitor.
	 */
	private volatile boolean m_isClosing = false;
	protected ConnectorClient m_connector;
    private boolean m_failWhenDisconnected = false;
    private JMSConnectorAddress m_address;
    private String m_serverIdentity;
    /**
     * Maps canonical name to a map of local listener to delegate. Its monitor also guards
     * m_mBeanToSubscriptionRenewalThreads.
     */
    private HashMap m_mBeanToLocalListeners = new HashMap();
    private HashMap m_mBeanToSubscriptionRenewalThreads = new HashMap();
    private HashMap m_notificationSourceUsages = new HashMap();
    private HashSet m_renewalFailures = new HashSet();
    private long m_connectTimeout;
    private long m_socketConnectTimeout;
	/**
	 * In milliseconds. The subscription timeout and renewal interval below are kept in
	 * milliseconds but set and read in seconds.
	 */
	private long m_requestTimeout = ConnectorClient.REQUEST_TIMEOUT_DEFAULT;
	private long m_notificationSubscriptionTimeout = DurableConnector.DURABLE_SUBSCRIPTION_TTL; 
	/**
	 * 30000 ms is 30 seconds between renewals.
	 */
	private long m_notificationSubscriptionRenewalInterval = 30000;
	private boolean m_useOnewaySubscriptionRequests = false;
    private static final String ADD_NOTIFICATION_LISTENER_METHOD_NAME = "addNotificationListener";
    /**
     * Package-visible, because buildCompoundHandbackID joins fields with this character.
     */
    static final char COMPOUND_HANDBACK_ID_DELIMITER = (char) 8;
	
	private static final Object[] EMPTY_PARAMS_ARRAY = new Object[0];
	private static final String[] EMPTY_SIGNATURE_ARRAY = new String[0];
    private static final String OBJECT_CLASSNAME = Object.class.getName();
    private static final String STRING_CLASSNAME = String.class.getName();
    private static final String OBJECT_ARRAY_CLASSNAME = Object[].class.getName();
    private static final String STRING_ARRAY_CLASSNAME = String[].class.getName();
    private static final String LONG_CLASSNAME = Long.class.getName();
    private static final String OBJECTNAME_CLASSNAME = ObjectName.class.getName();
    private static final String ATTRIBUTE_CLASSNAME = Attribute.class.getName();
    private static final String ATTRIBUTELIST_CLASSNAME = AttributeList.class.getName();
    private static final String NOTIFICATIONLISTENER_CLASSNAME = NotificationListener.class.getName();
    private static final String NOTIFICATIONFILTER_CLASSNAME = NotificationFilter.class.getName();
    private static final String QUERYEXP_CLASSNAME = QueryExp.class.getName();
    
    /**
     * The 4-argument form is used to remove a single subscription. The 5-argument form adds a Long
     * timeout and is used for subscribe and renew.
     */
    private static final String[] ADDREMOVE_NOTIFICATION_LISTENER_SIGNATURE = {
    	OBJECTNAME_CLASSNAME, NOTIFICATIONLISTENER_CLASSNAME, NOTIFICATIONFILTER_CLASSNAME, OBJECT_CLASSNAME};
    private static final String[] ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE = {
    	OBJECTNAME_CLASSNAME, NOTIFICATIONLISTENER_CLASSNAME, NOTIFICATIONFILTER_CLASSNAME, OBJECT_CLASSNAME, LONG_CLASSNAME};

    
    
	/**
	 * Constructor
	 */
	public JMSConnectorClient() {
		super();
	}
	
	/**
	 * Connects this JMX client connector using the specified
	 * connector address.
	 * <p>
	 * @param  address  the connection address
	 * @return          the server identity
	 * @throws          RuntimeException
	 */
	public synchronized String connect(JMSConnectorAddress address) {
		return connect(address, 0);
	}
	
	/**
	 * Connects this JMX client connector using the specified
	 * connector address and connect timeout.
	 * <p>
	 * @param  address  the connection address
	 * @param  timeout  the connect timeout
	 * @return          the server identity
	 * @throws          RuntimeException
	 */
	public synchronized String connect(JMSConnectorAddress address, long timeout) {	    
	    // connector address must be same after first connect attempt
	    if ( m_address != null ) {
	    	if ( address.equals(m_address) == false ) {
	    		throw new IllegalArgumentException("Cannot connect with a different address.");
	    	}
		}	    
	    // only one connection allowed per client
	    if ( m_connector != null ) {
	    	throw new IllegalStateException("Already connected");
	    }
	    // create connector and set properties
	    m_connector = new ConnectorClient("JMXCLIENT");
	    // Settings made before connect are copied in here. The setters also forward changes while
	    // connected.
	    m_connector.setRequestTimeout(m_requestTimeout);
	    m_connector.setConnectTimeout(m_connectTimeout);
	    m_connector.setSocketConnectTimeout(m_socketConnectTimeout);

	    // only set managementNode if defined
	    String managementNode = address.getManagementNode();
	    // An empty node name counts as not set.
	    if ( managementNode != null && managementNode.length() > 0 ) {
	    	m_connector.setManagementNode(managementNode);
	    }
	    // setup connection listener
	    m_connector.setConnectionListener(new com.bradetec.mf.comm.IConnectionListener() {
	    	public String lrn;
	    	
			public void onFailure(Exception e) {
				// delegate onFailure
				if ( m_connectionListener != null ) {
					// Both listeners are told of the failure, each only if set.
					m_connectionListener.onFailure(e);
				}
				if ( m_exceptionListener != null ) {
					m_exceptionListener.onException(e);
				}
			}
			public void onReconnect(String localRoutingNode) {
				lrn = localRoutingNode;
				// Reconnect work runs on its own daemon thread. The connector's callback therefore
				// returns without waiting for this client's monitor, which connect and disconnect
				// may hold. It reads lrn when it runs, which is the value from the latest
				// onReconnect.
				Thread reconnectHandler = new Thread("JMSConnectorClient - Reconnect Handler") {
					public void run() {
						// Lock order is this client, then m_mBeanToLocalListeners, then a renewal
						// thread's monitor. disconnect and onDisconnect take the locks in the same
						// order.
						synchronized ( JMSConnectorClient.this ) {
						    // restart subscription renewal threads
						    restartSubscriptionRenewalThreads();				 			
							// delegate onReconnect
							if ( m_connectionListener != null ) {
							    m_connectionListener.onReconnect(lrn);
							}
						}
					}
				};
				reconnectHandler.setDaemon(true);
				reconnectHandler.start();
			}
			public void onDisconnect() {
				// Unlike onReconnect, this runs on the caller's thread and blocks until the client
				// monitor is free.
				synchronized ( JMSConnectorClient.this ) {
				    // stop subscription renewal threads
				    stopSubscriptionRenewalThreads();				 			
					// delegate onDisconnect
					if ( m_connectionListener != null ) {
					    m_connectionListener.onDisconnect();
					}					
				}
			}
	    });
		try {
		    // connect
		    m_connector.connect(address.getEnv(), timeout);
		} catch ( Exception e ) {
			// The connector is cleared so that a later connect call passes the "Already connected"
			// check. m_address is set only on success, so a failed first attempt does not fix the
			// address.
			if ( m_connector != null ) {
				m_connector.close();
				m_connector = null;
			}
			// attach the cause reflectively
			JMRuntimeException jmre = new JMRuntimeException(e.getMessage());
			try {
				Method method = jmre.getClass().getMethod("initCause", new Class[]{Throwable.class});
				method.invoke(jmre, new Object[]{e});
			} catch ( Exception ex ) {
				// do nothing
			}
			throw jmre;
		}
	    // save address
	    m_address = address;
	    // a new connection is not closing
	    m_isClosing = false;
	    // set server identity
	    m_serverIdentity = address.getServerIdentity();
	    // return server identity
	    return m_serverIdentity;
	}
	
	/**
	 * Returns an exception listener for this connector or null
	 * if there is none configured.
	 * <p>
	 * @return   the exception listener or null if non exists
	 */
    public IExceptionListener getExceptionListener() {
        return m_exceptionListener;
    }
	
	/**
	 * Sets an exception listener for this connector allowing notification
	 * whenever an exception occurs when asynchronously communicating with
	 * a remote connector.
	 * <p>
	 * @param  listener  the exception listener to set on the connector
	 */
    public synchronized void setExceptionListener(IExceptionListener listener) {
        m_exceptionListener = listener;
    }

    /**
     * Returns a connection listener for this connector or null
     * if there is none configured.
     * <p>
     * @return   the connection listener or null if non exists
     */
    public IConnectionListener getConnectionListener() {
        return m_connectionListener;
    }
    
    /**
     * Sets an connection listener for this connector.
     * <p>
     * @param  listener  the connection listener to set on the connector
     */
    public synchronized void setConnectionListener(IConnectionListener listener) {
        m_connectionListener = listener;
    }


    
	/**
	 * Returns the orphaned reply listener.
     * <p>
	 * @return   the orphaned reply listener
	 */
	public IOrphanedReplyListener getOrphanedReplyListener() {
		// Valid only while connected. m_connector is null before connect and after disconnect, so
		// this throws NullPointerException then.
		return (IOrphanedReplyListener) m_connector.getOrphanedReplyListener();
	}

	/**
	 * Sets the orphaned reply listener.
     * <p>
	 * @param  listener  the orphaned reply listener
	 */
	public synchronized void setOrphanedReplyListener(IOrphanedReplyListener listener) {
		m_connector.setOrphanedReplyListener(listener);
	}
	
    /**
     * Disconnect this connector client from the remote jmx connector server.
     * <p>
     */
	public synchronized void disconnect() {
	    // don't attempt to disconnect unless connected
	    if ( m_connector == null ) {
	        return;
	    }
	    // indicate closing
	    m_isClosing = true;
	    // stop asynchronous delivery
	    m_connector.closePending();
	    // close listener delegates and remove notification associations
	    synchronized ( m_mBeanToLocalListeners ) {
			Iterator componentMbeans = m_mBeanToLocalListeners.keySet().iterator();
			while ( componentMbeans.hasNext() ) {
				String componentCanonicalName = (String)componentMbeans.next();
				HashMap listenerDelegateMap = (HashMap)m_mBeanToLocalListeners.get(componentCanonicalName);
				Iterator listeners = listenerDelegateMap.keySet().iterator();
				while ( listeners.hasNext() ) {
					NotificationListener listener = (NotificationListener)listeners.next();
					NotificationListenerDelegate delegate = (NotificationListenerDelegate)listenerDelegateMap.get(listener);
					try {
						// ensure remote removal
					    ObjectName objectName = new ObjectName(componentCanonicalName);						
					    // Oneway so that shutdown does not wait for replies. Any failure is
					    // ignored, and the local delegate is closed regardless.
					    m_connector.invokeOneway("jmx", getMFNamespace(objectName), componentCanonicalName, "removeNotificationListener", 
						    new Object[]{objectName, delegate}, new String[]{OBJECTNAME_CLASSNAME, NOTIFICATIONLISTENER_CLASSNAME},
					            m_requestTimeout);
					} catch ( Exception e ) {
					    // ignore
					}					
					
					delegate.close();
				}
			}
			m_mBeanToLocalListeners.clear();
			// wake and remove subscription renewal threads
			Iterator threads = m_mBeanToSubscriptionRenewalThreads.values().iterator();
			while ( threads.hasNext() ) {
			    Object thread = threads.next();
			    // Wakes each renewal thread early. It then blocks on m_mBeanToLocalListeners, held
			    // here, and afterwards sees m_isClosing and exits.
			    synchronized ( thread ) {
			        thread.notify();
			    }
			}
			m_mBeanToSubscriptionRenewalThreads.clear();
		}
	    // close connector client
	    m_connector.close();	    
	    m_connector = null;
	}
	
	/**
	 * Sets the request reply timeout for this connector which 
	 * is the maximum amount of time to wait for a reply to a
	 * request.  Values below 10000 are raised to 10000.
	 * <p>
	 * @param  milliseconds  the reply timeout in milliseconds
	 */
	public void setRequestTimeout(long milliseconds) {
	    // Clamped to at least 10000 ms, so 5000 becomes 10000 and 20000 stays 20000.
	    m_requestTimeout = milliseconds >= ConnectorClient.REQUEST_TIMEOUT_MINIMUM ? milliseconds : ConnectorClient.REQUEST_TIMEOUT_MINIMUM;
	    if ( m_connector != null ) {
	    	m_connector.setRequestTimeout(m_requestTimeout);
	    }
	}
	
	/**
	 * Returns the request reply timeout for this connector. See
	 * <code>setRequestTimeout(long)</code> for more information. 
	 * <p>
	 * @return  the reply timeout in milliseconds
	 */
	public long getRequestTimeout() {
	    return m_requestTimeout;
	}

	/**
	 * Set the number of seconds to set notification subscription or listener TTLs.
	 * <p>
	 * @param  seconds  the time to live of notification subscriptions in seconds
	 */
	public void setNotificationSubscriptionTimeout(long seconds) {
	    // Stored in milliseconds, so 90 seconds becomes 90000. The getter divides by 1000, which
	    // drops any remainder.
	    m_notificationSubscriptionTimeout = seconds * 1000;
	}
	
	/**
	 * Get the number of seconds for notification subscription or listener TTLs.
	 * <p>
	 * @return the notification subscription timeout seconds 
	 */
	public long getNotificationSubscriptionTimeout() {
	    return m_notificationSubscriptionTimeout / 1000;
	}

	/**
	 * Set the number of seconds to renew subscriptions.
	 * <p>
	 * @param  interval  the interval in seconds that the TTL is renewed for subscriptions
	 *         on behalf of connected listeners.
	 */
	public void setNotificationSubscriptionRenewalInterval(long interval) {
	    // Seconds to milliseconds, so 45 becomes 45000. A value of 0 makes the renewal wait block
	    // until notified.
	    m_notificationSubscriptionRenewalInterval = interval * 1000;
	}
	
	/**
	 * Get the number of seconds to renew subscriptions.
	 * <p>
	 * @return the subscription renewal interval seconds 
	 */
	public long getNotificationSubscriptionRenewalInterval() {
	    return m_notificationSubscriptionRenewalInterval / 1000;
	}
	
	/**
	 * Sets whether operations fail immediately while the connector is disconnected.
	 * <p>
	 * @param  failWhenDisconnected  true to fail operations when disconnected
	 */	
	public void setFailWhenDisconnected(boolean failWhenDisconnected) {
	    m_failWhenDisconnected = failWhenDisconnected;
	}

	/**
	 * Returns whether operations fail immediately while the connector is disconnected.
	 * <p>
	 * @return  true if operations fail when disconnected
	 */
	public boolean getFailWhenDisconnected() {
	    return m_failWhenDisconnected;
	}
	
    /**
     * Creates and registers an MBean within the MBeanServer. 
     * <p>
     * @param  className  the class name of the MBean to be instantiated
     * @param  objectName  the object name of the MBean
     * @return  an ObjectInstance containing the ObjectName and the Java class name of the newly instantiated MBean
     */
    public ObjectInstance createMBean(String className, ObjectName objectName) 
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException,
        NotCompliantMBeanException {
    	return createMBean(className, objectName, EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
    }

    /**
     * Creates an MBean within the MBeanServer with the specified parameters.
     * <p>
     * @param  className  the class name of the MBean to be instantiated
     * @param  objectName  the object name of the MBean
     * @param  params  parameters that form the MBean constructor
     * @param  signature  names of the MBean parameter types
     * @return  an ObjectInstance containing the ObjectName and the Java class name of the newly instantiated MBean
     */
    public ObjectInstance createMBean(String className, ObjectName objectName, Object[] params, 
    	String[] signature) throws ReflectionException, InstanceAlreadyExistsException, 
    	MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        // check params
        checkNotNull("className", className);
        checkNotNull("objectName", objectName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);
        // test connection
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        ObjectInstance returnValue = null;
        try {
            // send request
            returnValue = (ObjectInstance)m_connector.invoke("jmx", m_serverIdentity, null, "createMBean",
                new Object[]{className, objectName, params, signature}, new String[]{STRING_CLASSNAME, OBJECTNAME_CLASSNAME, OBJECT_ARRAY_CLASSNAME, STRING_ARRAY_CLASSNAME});
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( InstanceAlreadyExistsException iaee ) {
            throw iaee;
        } catch ( MBeanRegistrationException mre ) {
            throw mre;
        } catch ( MBeanException mbe ) {
            throw mbe;
        } catch ( NotCompliantMBeanException  ncme ) {
            throw ncme;
        } catch ( Exception e ) {
            // Declared exceptions are rethrown as they are and runtime exceptions pass through.
            // Any other checked exception is wrapped in CommunicationException.
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed createMBean");
            }
        }
        // return result
        return returnValue;
    }

    /**
     * Creates an MBean within the MBeanServer. The MBean's class should be 
     * loaded by the class loader that is specified by its ObjectName.
     * <p>
     * @param  className  the class name of the MBean to be instantiated
     * @param  objectName  the object name of the MBean
     * @param  loaderName  the objectName of an MBean that will be used to load the MBean
     * @return  an ObjectInstance containing the ObjectName and the Java class name of the newly instantiated MBean
     */
    public ObjectInstance createMBean(String className, ObjectName objectName, ObjectName loaderName) 
    	throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, 
    	MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
    	return createMBean(className, objectName, loaderName, EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY); 
    }

    /**
     * Creates an MBean within the MBeanServer. The MBean's class should be 
     * loaded by the class loader that is specified by its ObjectName and with the specified parameters.
     * <p>
     * @param  className  the class name of the MBean to be instantiated
     * @param  objectName  the object name of the MBean
     * @param  loaderName  the objectName of an MBean that will be used to load the MBean
     * @param  params  parameters that form the MBean constructor
     * @param  signature  names of the MBean parameter types
     * @return  an ObjectInstance containing the ObjectName and the Java class name of the newly instantiated MBean
     */
    public ObjectInstance createMBean(String className, ObjectName objectName, ObjectName loaderName, 
    	Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, 
    	MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        // check params
        checkNotNull("className", className);
        checkNotNull("objectName", objectName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);
        // test connection
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        ObjectInstance returnValue = null;
        try {
            // send request
            returnValue = (ObjectInstance)m_connector.invoke("jmx", m_serverIdentity, null, "createMBean",
                new Object[]{className, objectName, loaderName, params, signature}, new String[]{STRING_CLASSNAME, OBJECTNAME_CLASSNAME, OBJECTNAME_CLASSNAME, OBJECT_ARRAY_CLASSNAME, STRING_ARRAY_CLASSNAME});
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( InstanceAlreadyExistsException iaee ) {
            throw iaee;
        } catch ( MBeanRegistrationException mre ) {
            throw mre;
        } catch ( MBeanException mbe ) {
            throw mbe;
        } catch ( NotCompliantMBeanException  ncme ) {
            throw ncme;
        } catch ( InstanceNotFoundException  infe ) {
            throw infe;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed createMBean");
            }
        }
        // return result
        return returnValue;
    }

    /**
     * Gets the value of a specific attribute of a named MBean.
     * <p>
     * @param  objectName  the name of the record to be retrieved
     * @param  attribute  a String specifying the name of the attribute to be retrieved
     * @return  the value of the retrieved attribute
     */
	public Object getAttribute(ObjectName objectName, String attribute) throws MBeanException, 
		AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("attribute", attribute);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        Object returnValue = null;
        try {
        	returnValue = m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "getAttribute", 
            	new Object[]{objectName, attribute}, new String[]{OBJECTNAME_CLASSNAME, STRING_CLASSNAME});
        } catch ( MBeanException mbe ) {
            throw mbe;
        } catch ( AttributeNotFoundException anfe ) {
            throw anfe;            
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed getAttribute");
            }
        }
	    
        return returnValue;
	}

    /**
     * Gets the values of several attributes of a named MBean.
     * <p>
     * @param  objectName  the object name of the MBean from which the attributes are retrieved
     * @param  attributes  a list of the attributes to be retrieved
     * @return  the list of attributes retrieved
     */
	public AttributeList getAttributes(ObjectName objectName, String[] attributes) throws 
		InstanceNotFoundException, ReflectionException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("attributes", attributes);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        AttributeList returnValue = null;
        try {
        	returnValue = (AttributeList)m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "getAttributes", 
            	new Object[]{objectName, attributes}, new String[]{OBJECTNAME_CLASSNAME, STRING_ARRAY_CLASSNAME});
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed getAttributes");
            }
        }
	    
        return returnValue;
	}
	
    /**
     * Gets the default domain used for naming the MBean.
     * <p>
     * @return  the default domain
     */
	public String getDefaultDomain() {
        // test connection
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        String returnValue = null;
        try {
            // send request
            returnValue = (String)m_connector.invoke("jmx", m_serverIdentity, null, "getDefaultDomain",
                EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed getDefaultDomain");
            }
        }
	    
        return returnValue;
	}
	
    /**
     * Gets a list of the domains in which any MBean is currently registered.
     * <p>
     * @return  a list of all domains in which any MBean is registered
     */
	public String[] getDomains() throws IOException {
        // test connection
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        String[] returnValue = null;
        try {
            // send request
            returnValue = (String[])m_connector.invoke("jmx", m_serverIdentity, null, "getDomains",
                EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed getDomains");
            }
        }
	    
        return returnValue;
	}

    /**
     * Gets the number of MBeans registered in the MBeanServer.
     * <p>
     * @return  the number of MBeans
     */
	public Integer getMBeanCount() {
        // test connection
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        Integer returnValue = null;
        try {
            // send request
            returnValue = (Integer)m_connector.invoke("jmx", m_serverIdentity, null, "getMBeanCount",
                EMPTY_PARAMS_ARRAY, EMPTY_SIGNATURE_ARRAY);
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed getMBeanCount");
            }
        }
	    
        return returnValue;
	}

	/**
	 * Gets the management information of the specified MBean.
	 * <p>
	 * @param objectName The specified MBean
	 * @return the MBeanInfo of the MBean
	 * @throws InstanceNotFoundException if the specified MBean is not found
	 * @throws IntrospectionException	
	 * @throws ReflectionException
	 */
	public MBeanInfo getMBeanInfo(ObjectName objectName) 
		throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        // check params
        checkNotNull("objectName", objectName);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        MBeanInfo returnValue = null;
        try {
            returnValue = (MBeanInfo)m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "getMBeanInfo", 
                new Object[]{objectName}, new String[]{OBJECTNAME_CLASSNAME});
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( IntrospectionException ie ) {
            throw ie;
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed getMBeanInfo");
            }
        }
        return returnValue;
	}

	/**
	 * Gets the objectname instances of the specified MBean.
	 * <p>
	 * @param objectName The specified MBean
	 * @return a ObjectInstance
	 * @throws InstanceNotFoundException if the specified MBean is not found
	 */
	public ObjectInstance getObjectInstance(ObjectName objectName) throws InstanceNotFoundException {
        // check params
        checkNotNull("objectName", objectName);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        ObjectInstance returnValue = null;
        try {
            returnValue = (ObjectInstance)m_connector.invoke("jmx", getMFNamespace(objectName), null, "getObjectInstance", 
                new Object[]{objectName}, new String[]{OBJECTNAME_CLASSNAME});
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed getObjectInstance");
            }
        }
        return returnValue;
	}
	
	/**
	 * Invokes an operation on the MBean with the specified ObjectName.
	 * <p>
	 * @param  objectName  the object name of the MBean on which the method will be invoked
	 * @param  operationName  the name of the operation to be invoked
	 * @param  params  an array containing the parameters to be set when the operation is invoked
	 * @param  signature  an array containing the signature of the operation
	 * @return  the result of invoking the method on the MBean specified
	 */
	public Object invoke(ObjectName objectName, String operationName, Object[] params, 
		String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
		return invoke(objectName, operationName, params, signature, (ClassLoader) null);
	}

	/**
	 * Invokes an operation on the MBean with the specified ObjectName
	 * for a finite period of time.
	 * <p>
	 * @param  objectName  the object name of the MBean on which the method will be invoked
	 * @param  operationName  the name of the operation to be invoked
	 * @param  params  an array containing the parameters to be set when the operation is invoked
	 * @param  signature  an array containing the signature of the operation
	 * @param  timeout  how long to wait before giving up, in milliseconds
	 * @return  the result of invoking the method on the MBean specified
	 */
	public Object invoke(ObjectName objectName, String operationName, Object[] params, 
		String[] signature, long timeout) throws InstanceNotFoundException, MBeanException, ReflectionException {
		return invoke(objectName, operationName, params, signature, timeout, (ClassLoader) null);
	}

	/**
	 * Invokes an operation on the MBean with the specified ObjectName.
	 * <p>
	 * @param  objectName  the object name of the MBean on which the method will be invoked
	 * @param  operationName  the name of the operation to be invoked
	 * @param  params  an array containing the parameters to be set when the operation is invoked
	 * @param  signature  an array containing the signature of the operation
	 * @param  loader  the context class loader to use during the call, or null
	 * @return  the result of invoking the method on the MBean specified
	 */
    public Object invoke(ObjectName objectName, String operationName, Object[] params, 
        String[] signature, ClassLoader loader) 
        throws InstanceNotFoundException, MBeanException, ReflectionException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("operationName", operationName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        Object returnValue = null;
        // save ccl
        ClassLoader existingContextLoader = null;  
        try {
            // send request
            if ( loader != null ) {
                // set ccl required
                existingContextLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(loader);
            }
            returnValue = m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "invoke",
                new Object[]{objectName, operationName, params, signature}, new String[]{OBJECTNAME_CLASSNAME, STRING_CLASSNAME, OBJECT_ARRAY_CLASSNAME, STRING_ARRAY_CLASSNAME});
        } catch ( MBeanException mbe ) {
            throw mbe;
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed invoke");
            }
        } finally {
            // restore ccl
            if ( loader != null ) {
                Thread.currentThread().setContextClassLoader(existingContextLoader);
            }            
        }
        return returnValue;
    }

	/**
	 * Invokes an operation on the MBean with the specified ObjectName
	 * for a finite period of time.
	 * <p>
	 * @param  objectName  the object name of the MBean on which the method will be invoked
	 * @param  operationName  the name of the operation to be invoked
	 * @param  params  an array containing the parameters to be set when the operation is invoked
	 * @param  signature  an array containing the signature of the operation
	 * @param  timeout  how long to wait before giving up, in milliseconds
	 * @param  loader  the context class loader to use during the call, or null
	 * @return  the result of invoking the method on the MBean specified
	 */
    public Object invoke(ObjectName objectName, String operationName, Object[] params, 
        String[] signature, long timeout, ClassLoader loader) throws InstanceNotFoundException, MBeanException, ReflectionException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("operationName", operationName);
        checkNotNull("params", params);
        checkNotNull("signature", signature);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        Object returnValue = null;
        // save ccl
        ClassLoader existingContextLoader = null;  
        try {
            // send request
            if ( loader != null ) {
                // set ccl required
                existingContextLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(loader);
            }
            returnValue = m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "invoke",
                new Object[]{objectName, operationName, params, signature}, new String[]{OBJECTNAME_CLASSNAME, STRING_CLASSNAME, OBJECT_ARRAY_CLASSNAME, STRING_ARRAY_CLASSNAME},
                timeout);
        } catch ( MBeanException mbe ) {
            throw mbe;
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed invoke");
            }
        } finally {
            // restore ccl
            if ( loader != null ) {
                Thread.currentThread().setContextClassLoader(existingContextLoader);
            }            
        }
        return returnValue;
    }
	
	/**
	 * Returns the connection status of this connector.
	 * <p>
	 * @return   true if this connector is connected otherwise false
	 */
	public boolean isConnected() {
		// m_connector is read again for the call. If disconnect nulls it between the check and the
		// call, the NullPointerException is reported as not connected.
		if ( m_connector == null ) {
			return false;
		}
		try {
			return m_connector.isConnected();
		} catch ( NullPointerException npe ) {
			return false;
		}
	}

	/**
	 * Returns true if the MBean specified by the object name is an instance of the 
	 * class having the specified class name.
	 * <p>
	 * @param  objectName  the object name of the MBean on which the method will be invoked
	 * @param  className  the name of the class
	 * @return  The result of invoking the method on the MBean specified
	 */
    public boolean isInstanceOf(ObjectName objectName, String className) 
        throws InstanceNotFoundException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("className", className);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        Boolean returnValue = null;
        try {
            returnValue = (Boolean)m_connector.invoke("jmx", getMFNamespace(objectName), null, "isInstanceOf",
                new Object[]{objectName, className}, new String[]{OBJECTNAME_CLASSNAME, STRING_CLASSNAME});
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed isInstanceOf");
            }
        }
        // Unboxing a null reply would throw NullPointerException.
        return returnValue.booleanValue();
	}

    /**
     * Returns true if the MBean with the specified object name has already been 
     * registered within the MBeanServer.
     * <p>
     * @param  objectName  the object name of the MBean
     * @return  true if the MBean is registered false otherwise
     */
	public boolean isRegistered(ObjectName objectName) {
        // check params
        checkNotNull("objectName", objectName);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        Boolean returnValue = null;
        try {
            returnValue = (Boolean)m_connector.invoke("jmx", getMFNamespace(objectName), null, "isRegistered",
                new Object[]{objectName}, new String[]{OBJECTNAME_CLASSNAME});
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed isRegistered");
            }
        }
        return returnValue.booleanValue();
	}

    /**
     * Gets MBeans controlled by the MBeanServer. This method may skip over some MBeans.
     * <p>
     * @param  objectName  the object name pattern used to populate the list of MBeans
     * @param  query  the query expression that the MBean must match in order to be returned
     * @return  a set containing the ObjectInstances of the MBeans selected
     */
	public Set queryMBeans(ObjectName objectName, QueryExp query) {
        // test connection
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        Set returnValue = null;
        try {
            
            // No null checks here; a null name or query is sent to the server as it is.
            returnValue = (Set)m_connector.invoke("jmx", m_serverIdentity, null, "queryMBeans",
                new Object[]{objectName, query}, new String[]{OBJECTNAME_CLASSNAME, QUERYEXP_CLASSNAME});                
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed queryMBeans");
            }
        }
        return returnValue;        
	}

    /**
     * Gets the names of MBeans controlled by the MBeanServer. This method may skip 
     * over some MBeans.
     * <p>
     * @param  objectName  the object name pattern used to populate the list of MBeans names
     * @param  query  the query expression that the MBean must match in order to be returned
     * @return  a set containing the ObjectNames of the MBeans selected
     */
	public Set queryNames(ObjectName objectName, QueryExp query) {
        // test connection
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        Set returnValue = null;
        try {
            returnValue = (Set)m_connector.invoke("jmx", m_serverIdentity, null, "queryNames",
                new Object[]{objectName, query}, new String[]{OBJECTNAME_CLASSNAME, QUERYEXP_CLASSNAME});                
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed queryNames");
            }
        }
        return returnValue;         
	}

    /**
     * Sets the value of a specific attribute of a named MBean.
     * <p>
     * @param  objectName  the object name of the MBean within which the attribute is to be set
     * @param  attribute  an object that specifies the MBean attribute to be set and the new value
     */
	public void setAttribute(ObjectName objectName, Attribute attribute) 
		throws InstanceNotFoundException, AttributeNotFoundException, 
		InvalidAttributeValueException, MBeanException, ReflectionException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("attribute", attribute);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        try {
            m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "setAttribute",
                new Object[]{objectName, attribute}, new String[]{OBJECTNAME_CLASSNAME, ATTRIBUTE_CLASSNAME});
        } catch ( MBeanException mbe ) {
            throw mbe;
        } catch ( AttributeNotFoundException anfe ) {
            throw anfe;
        } catch ( InvalidAttributeValueException iave ) {
            throw iave;
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed setAttribute");
            }
        }        
	}

    /**
     * Sets the values of several attributes of a named MBean. The name and the new 
     * value of the attributes are supplied by the AttributeList object.
     * <p>
     * @param  objectName  the object name of the MBean within which the attributes are to be set
     * @param  attributes  the attributes that are to be set
     * @return  a list of the attributes that were set, with their new values
     */
	public AttributeList setAttributes(ObjectName objectName, AttributeList attributes) 
		throws InstanceNotFoundException, ReflectionException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("attributes", attributes);
        // test connection
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        AttributeList returnValue = null;
        try {
        	returnValue = (AttributeList)m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "setAttributes", 
            	new Object[]{objectName, attributes}, new String[]{OBJECTNAME_CLASSNAME, ATTRIBUTELIST_CLASSNAME});
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( ReflectionException re ) {
            throw re;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed setAttributes");
            }
        }
	    
        return returnValue;	
	}

    /**
     * Unregisters an MBean from the MBeanServer.
     * <p>
     * @param  objectName  the object name of the MBean to be unregistered
     */
	public void unregisterMBean(ObjectName objectName) 
		throws InstanceNotFoundException, MBeanRegistrationException {
        // check params
        checkNotNull("objectName", objectName);
        // test connection
        testOperationSupported();
        testConnector();
        testFailWhenDisconnected();
        // invoke target
        try {
            m_connector.invoke("jmx", m_serverIdentity, null, "unregisterMBean",
                new Object[]{objectName}, new String[]{OBJECTNAME_CLASSNAME});
        } catch ( InstanceNotFoundException infe ) {
            throw infe;
        } catch ( MBeanRegistrationException mre ) {
            throw mre;
        } catch ( Exception e ) {
            if ( e instanceof RuntimeException ) {
                throw (RuntimeException)e;
            } else {
                throw new CommunicationException(e, "Failed unregisterMBean");
            }
        }        
	}

	/**
	 * Adds a notification listener for the MBean with the specified ObjectName.
	 * <p>
	 * @param  objectName  the object name of the MBean for which this JMX client connector
	 * will receive notifications
	 * @param  listener  a local notification listener that forwards notifications to the
	 * listener specified
	 * @param  filter  the notification filter, may be null
	 * @param  handback  the context passed to the listener with each notification
	 */
	public void addNotificationListener(ObjectName objectName, NotificationListener listener, 
		NotificationFilter filter, Object handback) throws InstanceNotFoundException {
	    // Uses the client-wide subscription timeout in milliseconds. The 5-argument overload also
	    // takes milliseconds.
	    addNotificationListener(objectName, listener, filter, handback, m_notificationSubscriptionTimeout);
	}

	/**
	 * Adds a notification listener for the MBean with the specified ObjectName.
	 * <p>
	 * @param  objectName  the object name of the MBean for which this JMX client connector
	 * will receive notifications
	 * @param  listener  a local notification listener that forwards notifications to the
	 * listener specified
	 * @param  filter  the notification filter, may be null
	 * @param  handback  the context passed to the listener with each notification
	 * @param  timeout  the subscription timeout in milliseconds
	 */
	public void addNotificationListener(ObjectName objectName, NotificationListener listener, 
		NotificationFilter filter, Object handback, long timeout) throws InstanceNotFoundException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("listener", listener);
        // test connection
        testConnector();
        // get object name without wildcards etc
        String canonicalName = objectName.getCanonicalName();
        // use local map to handle client container listeners
        synchronized ( m_mBeanToLocalListeners ) {
	        // Keyed by canonical name, so names with the same keys in a different order share one
	        // entry. The value maps each local listener to its single delegate.
	        HashMap localToRemoteListeners = (HashMap)m_mBeanToLocalListeners.get(canonicalName);
	        if ( localToRemoteListeners == null ) {
	            localToRemoteListeners = new HashMap();
	            m_mBeanToLocalListeners.put(canonicalName, localToRemoteListeners);
	        }
			NotificationListenerDelegate delegate = (NotificationListenerDelegate)localToRemoteListeners.get(listener);
			if ( delegate == null ) {
				// There is one delegate per MBean and local listener, and it is reused for every
				// filter and handback added with that listener.
				delegate = new NotificationListenerDelegate(m_connector, listener);
				localToRemoteListeners.put(listener, delegate);
			} 
			// Each filter and handback pair becomes one subscription on the delegate. The returned
			// ID identifies it in renewals and removal.
			String handbackID = delegate.addSubscription(filter, handback);
	        // update notification subscription TTL
	        delegate.setNotificationSubscriptionTimeout(timeout);
			// create inital subscription
	        renewSubscription(objectName, delegate, filter, handbackID, timeout, false);
	        // start renewal thread			
	        startSubscriptionRenewalThread(objectName, false);
        }        
	}
	
	/**
	 * Not supported.
	 * <p>
	 * @param  name  the object name of the MBean
	 * @param  listener  the object name of the listener
	 * @param  filter  the notification filter
	 * @param  handback  the handback object
	 */
	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
		throws InstanceNotFoundException {
	    throw new UnsupportedOperationException();
	}
	
    /**
     * Starts a subscription renewal thread for the MBean and listener.
     * <p>
     * @param  objectName  the name of the MBean for notification to be published
     * @param  renewImmediately  perform an initial immediate renewal
     */	
	private void startSubscriptionRenewalThread(ObjectName objectName, boolean renewImmediately) {
        // get object name without wildcards etc
        String canonicalName = objectName.getCanonicalName();
        synchronized ( m_mBeanToLocalListeners ) {
	        Thread subscriptionRenewalThread = (Thread)m_mBeanToSubscriptionRenewalThreads.get(canonicalName);
	        if ( subscriptionRenewalThread == null ) {
	            // The boolean is used only when a new thread is created. An existing thread keeps
	            // its own schedule.
	            subscriptionRenewalThread = new SubscriptionRenewalThread(objectName, renewImmediately);
	            m_mBeanToSubscriptionRenewalThreads.put(canonicalName, subscriptionRenewalThread);
	            subscriptionRenewalThread.setDaemon(true);
	            subscriptionRenewalThread.start();	       	            
	        }
        }       
    }
	
    /**
     * Restarts subscription renewal threads for all registered MBeans.
     * <p>
     */	
	private void restartSubscriptionRenewalThreads() {
		synchronized ( m_mBeanToLocalListeners ) {
	        Iterator iterator = m_mBeanToLocalListeners.keySet().iterator();
	        while ( iterator.hasNext() ) {
		        try {
					// The keys come from getCanonicalName, so they parse back into valid names.
					ObjectName objectName = new ObjectName((String)iterator.next());
			        // Called after onDisconnect has cleared the thread map, so each MBean gets a
			        // new thread that renews after 1 second.
			        startSubscriptionRenewalThread(objectName, true);
				} catch ( MalformedObjectNameException e ) {
					// should never happen
					e.printStackTrace();
				}
	        }
		}
    }
	
    /**
     * Stops subscription renewal threads for all registered MBeans.
     * <p>
     */	
	private void stopSubscriptionRenewalThreads() {
		synchronized ( m_mBeanToLocalListeners ) {
	        Iterator iterator = m_mBeanToSubscriptionRenewalThreads.values().iterator();
	        while ( iterator.hasNext() ) {
                ((Thread)iterator.next()).interrupt();
	        }
	        m_mBeanToSubscriptionRenewalThreads.clear();
		}
    }
	
    /**
     * Waits one subscription renewal interval and then renews all subscriptions for the
     * specified MBean. Returns false once the renewal thread should stop.
     * <p>
     * @param  objectName  the name of the MBean for notification to be published
     * @param  renewImmediately  perform an initial immediate renewal
     */	
    private boolean renewSubscriptions(ObjectName objectName, boolean renewImmediately) {
        // sleep
        synchronized ( Thread.currentThread() ) {
        	try {
	            // check if signalled to stop
	            if ( m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread()) == false ) {
	                return false;   
	            }
        	    // Waits on the thread's own monitor. removeNotificationListener and disconnect
        	    // notify it to cut the wait short, and interrupt ends it through
        	    // InterruptedException. After a reconnect the first wait is 1 second instead of
        	    // the full interval. An interval of 0 makes wait block until notified, and a
        	    // negative interval makes wait throw IllegalArgumentException.
        	    Thread.currentThread().wait(renewImmediately ? 1000 : m_notificationSubscriptionRenewalInterval);
		    } catch ( InterruptedException e ) {
		        return false;
		    }
        }
        // get object name without wildcards etc
        String canonicalName = objectName.getCanonicalName();
        // get local/delegate listener table for entire mbean once        
        HashMap localToRemoteListeners = null;
        Object[] entries = null;
        // The listener table is read and copied under the lock, and the remote renewals below run
        // outside it. A slow server then does not block add and remove calls for other MBeans.
        synchronized ( m_mBeanToLocalListeners ) {
            // check if exiting
            if ( m_isClosing ) {
                return false;
            }
            // check if signalled to stop
            if ( m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread()) == false ) {
                return false;   
            }                    
            localToRemoteListeners = (HashMap)m_mBeanToLocalListeners.get(canonicalName);
            // The MBean's last listener is gone. This thread drops its own entry and ends, so a
            // later addNotificationListener starts a new thread.
            if ( localToRemoteListeners == null ) {
                // remove current thread from thread collection
                m_mBeanToSubscriptionRenewalThreads.remove(canonicalName);
                return false;
            } else {
            	// cache entry set array
                entries = localToRemoteListeners.entrySet().toArray();
            }
        }
        // for each listener renew all subscriptions
        for ( int i = 0; i < entries.length; i++ ) {
        		// get listener and array of filters+handbacks in use for that listener
	            Map.Entry entry = (Map.Entry)entries[i];
	            Object localListener = entry.getKey();
	            NotificationListenerDelegate remoteListener = (NotificationListenerDelegate)entry.getValue();
	            ArrayList subscriptionRenewalPairs = remoteListener.getSubscriptionRenewalPairs();
	            Iterator iterator = subscriptionRenewalPairs.iterator();
	            while ( iterator.hasNext() ) {
	                // get subscription info
	                Object[] subscriptionRenewalPair = (Object[])iterator.next();
	                // check if signalled to stop
		            if ( m_mBeanToSubscriptionRenewalThreads.containsValue(Thread.currentThread()) == false ) {
		                return false;   
		            }                    
		            // check if exiting
		            if ( Thread.currentThread().isInterrupted() ) {
		            	// The interrupt flag is left set. The next call's wait throws
		            	// InterruptedException at once, so returning true still ends the thread
		            	// after one more pass.
		            	return true;
		            }
                	if ( m_isClosing ) {
                    	return false;
                	}
	                // check if mbean no longer registered
		            if ( !m_mBeanToLocalListeners.containsKey(canonicalName) ) {
		                // Returns true instead of stopping here. The next call then finds no
		                // listener table at the null check above and removes this thread's entry.
		                return true;
		            }
		            // check if listener no longer registered
		            if ( !localToRemoteListeners.containsKey(localListener) ) {
		                // The listener was removed after the snapshot was taken, so its remaining
		                // pairs are skipped.
		                continue;
		            } 
		            // create subscription on the server side
	                renewSubscription(objectName, remoteListener, (NotificationFilter)subscriptionRenewalPair[0], 
	                        (String)subscriptionRenewalPair[1], m_notificationSubscriptionTimeout, true);
	            }
        	}
	        
        return true;
    }
    
    /**
     * Renews the subscription for the specified MBean, listener delegate, filter and handback ID.
     * <p>
     * @param  objectName  the name of the MBean for notification to be published
     * @param  delegate  the listener delegate for the remote subscription
     * @param  filter  the filter for the remote subscription
     * @param  handbackID  the handback ID for the remote subscritption
     * @param  notificationSubscriptionTimeout  the subscription timeout in milliseconds
     * @param  renewal  true if this is not an initial creation
     */
    private void renewSubscription(ObjectName objectName, NotificationListenerDelegate delegate, 
            NotificationFilter filter, String handbackID, long notificationSubscriptionTimeout, boolean renewal) {
        // construct compound id for retry failure tracking
        StringBuffer sb = new StringBuffer();
        // Key for tracking repeated renewal failures: the dot-joined hash codes of the canonical
        // name, the delegate, the filter slot and the handback ID, for example
        // "1234.5678.5678.99". The same subscription gives the same key on every renewal, so only
        // its first failure in a row is reported.
        sb.append(objectName.getCanonicalName().hashCode()).append('.');
        sb.append(delegate.hashCode()).append('.');
        // The third field of the failure key is 0 for a null filter.
        sb.append(filter == null ? 0 : delegate.hashCode()).append('.');
        sb.append(handbackID == null ? 0 : handbackID.hashCode());
        // send renewal
        try {
            if ( m_isClosing == false ) {
            	// check connected
                if ( m_connector.isConnected() == false ) {
                    // The disconnected state is routed through the failure path so it is reported
                    // once per subscription, like any other send failure.
                    throw new InvokeTimeoutCommsException("Not connected");
                }
                // build the subscription request parameters
                Object[] params = {objectName, delegate, filter, buildCompoundHandbackID(filter, handbackID), new Long(notificationSubscriptionTimeout)};
                // send notification subscription command
                if ( m_useOnewaySubscriptionRequests ) {
	                // Both paths send the same parameters. The oneway send does not wait for a
	                // reply, so server-side failures are not seen here.
	                m_connector.invokeOneway("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), ADD_NOTIFICATION_LISTENER_METHOD_NAME, 
		                params, ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE, 0);
                } else {
	                m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), ADD_NOTIFICATION_LISTENER_METHOD_NAME, 
		                params, ADDREMOVE_NOTIFICATION_LISTENER_WITH_TIMEOUT_SIGNATURE, 0);
                }
            }
            // remove from retry list on success
            m_renewalFailures.remove(sb.toString());
        } catch ( Exception e ) {
            // check if exiting
            if ( m_isClosing ) {
            	return;
            }
            // don't send notices about repeated failures
            if ( m_renewalFailures.contains(sb.toString()) ) {
                return; 
            }
            // add to repeated failure collection
            m_renewalFailures.add(sb.toString());
            // construct and send notification
            if ( m_connectionListener != null ) {
	            m_connectionListener.onNotificationListenerRenewalFailure(e);
            }
        }   	
    }
    
    /**
     * Build compound handback id with strategic filter and handback ids.
     * <p>
     * @param  filter  the subscription filter, may be null
     * @param  handbackID  the subscription handback ID
     */
    private String buildCompoundHandbackID(NotificationFilter filter, String handbackID) {
        // Builds the compound handback ID sent to the server: two delimiters, the filter's hash
        // code (0 for a null filter), another delimiter, then the handback ID. The delimiter is
        // char code 8. For example, filter hash 42 and handback ID "h1" give "\b\b42\bh1". The
        // single-subscription removal rebuilds the ID with this same method, so both sides must
        // keep this format.
        StringBuffer sb = new StringBuffer();
        sb.append(COMPOUND_HANDBACK_ID_DELIMITER);
        sb.append(COMPOUND_HANDBACK_ID_DELIMITER);
        sb.append(filter == null ? 0 : filter.hashCode());
        sb.append(COMPOUND_HANDBACK_ID_DELIMITER);
        sb.append(handbackID);
        return sb.toString();
    }
    
    /**
     * Registers a retry callback with the underlying connector.
     * <p>
     * @param  rcb  the retry callback
     */
	public void registerRetryCallback(IRetryCallback rcb) {
		// Like the other pass-through methods here, this needs a live connector and throws
		// NullPointerException when not connected.
		m_connector.registerRetryCallback(rcb);
	}

	/**
	 * Deregisters the retry callback from the underlying connector.
	 */
	public void deregisterRetryCallback() {
		m_connector.deregisterRetryCallback();
	}
    
    /**
     * Removes a listener from the registered notification listeners.
     * <p>
     * @param  objectName  the object name of the MBean the listener is registered on
     * @param  listener  a NotificationListener to be removed
     */
	public void removeNotificationListener(ObjectName objectName, NotificationListener listener) 
		throws InstanceNotFoundException, ListenerNotFoundException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("listener", listener);
        // test connection
        testConnector();
        // get object name without wildcards etc
        String canonicalName = objectName.getCanonicalName();
        // use local map to handle client container listeners
        NotificationListenerDelegate delegate = null;
        synchronized ( m_mBeanToLocalListeners ) {
		    // wake the subscription renewal thread
		    Thread subscriptionRenewalThread = (Thread)m_mBeanToSubscriptionRenewalThreads.get(canonicalName);
		    if ( subscriptionRenewalThread != null ) {
			    // notify needs the thread's monitor. The woken thread needs the
			    // m_mBeanToLocalListeners lock held here before it reads the table, so it sees the
			    // table after this removal, not before.
			    synchronized (subscriptionRenewalThread) {
			        subscriptionRenewalThread.notify();        
			    }
		    }        
		    // remove notification listener from client delegates
	        HashMap localToRemoteListeners = (HashMap)m_mBeanToLocalListeners.get(canonicalName);
	        if ( localToRemoteListeners == null ) {
	            return;
	        }
			delegate = (NotificationListenerDelegate)localToRemoteListeners.remove(listener);
			if ( delegate == null ) {
			    return;
			}
	        // Removing the MBean's empty entry is what makes its renewal thread stop at its next
	        // pass.
	        if ( localToRemoteListeners.size() == 0 ) {
	            m_mBeanToLocalListeners.remove(canonicalName);
		        synchronized ( m_notificationSourceUsages ) {
		        	m_notificationSourceUsages.remove(canonicalName);
		        }
	        }
        }
		// forward to remote side
		delegate.close();			
		try {
			// send notification unsubscription command
		    m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "removeNotificationListener",
		    	new Object[]{objectName, delegate}, new String[]{OBJECTNAME_CLASSNAME, NOTIFICATIONLISTENER_CLASSNAME});
		} catch ( InstanceNotFoundException e ) {
			// During disconnect, failures of the remote removal are ignored. The client is
			// shutting down anyway.
			if ( m_isClosing ) {
				return;
			}
			throw e;
		} catch ( ListenerNotFoundException e ) {
		    if ( m_isClosing ) {
		        return;
		    }
			throw e;
		} catch ( Exception e ) {
		    if ( m_isClosing ) {
		        return;
		    }
			if ( e instanceof RuntimeException ) {
				throw (RuntimeException)e;
			} else {
				throw new CommunicationException(e, "Failed removeNotificationListener");
			}
		}
	}

	/**
	 * Not supported.
	 * <p>
	 * @param  objectName  the object name of the MBean the listener is registered on
	 * @param  listener  the object name of the listener
	 */
	public void removeNotificationListener(ObjectName objectName, ObjectName listener) 
		throws InstanceNotFoundException, ListenerNotFoundException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes a single subscription of a listener from the registered notification listeners.
	 * <p>
	 * @param  objectName  the object name of the MBean the listener is registered on
	 * @param  listener  a NotificationListener to be removed
	 * @param  filter  the filter the listener was added with
	 * @param  handback  the handback the listener was added with
	 */
	public void removeNotificationListener(ObjectName objectName, NotificationListener listener, 
		NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        // check params
        checkNotNull("objectName", objectName);
        checkNotNull("listener", listener);
        // test connection
        testConnector();
        // get object name without wildcards etc
        String canonicalName = objectName.getCanonicalName();
        // use local map to handle client container listeners
        String handbackID = null;
        NotificationListenerDelegate delegate = null;
        synchronized ( m_mBeanToLocalListeners ) {
		    // wake the subscription renewal thread
		    Thread subscriptionRenewalThread = (Thread)m_mBeanToSubscriptionRenewalThreads.get(canonicalName);
		    if ( subscriptionRenewalThread != null ) {
			    // The same wake-up as in the other removal. The thread rereads the table only
			    // after this block releases the lock.
			    synchronized (subscriptionRenewalThread) {
			        subscriptionRenewalThread.notify();        
			    }
		    }    
		    // lookup subscription to remove
	        HashMap localToRemoteListeners = (HashMap)m_mBeanToLocalListeners.get(canonicalName);
	        if ( localToRemoteListeners == null ) {
	            return;
	        }
			delegate = (NotificationListenerDelegate)localToRemoteListeners.get(listener);
			if ( delegate == null ) {
			    return;
			} else {
			    handbackID = delegate.removeSubscription(filter, handback);
			    // if no subscriptions left
			    if ( delegate.getSubscriptionRenewalPairs().size() == 0 ) {
				    // cleanup delegate leaving remote mbean registered
			    	delegate.close();
			    	localToRemoteListeners.remove(listener);
			    }
			}
	        if ( localToRemoteListeners.size() == 0 ) {
	            m_mBeanToLocalListeners.remove(canonicalName);
	            synchronized ( m_notificationSourceUsages ) {
	            	m_notificationSourceUsages.remove(canonicalName);
	            }
	        }
        }
		// forward to remote side		
		try {
			// send notification unsubscription command if subscription removed
			if ( handbackID != null ) {
			    m_connector.invoke("jmx", getMFNamespace(objectName), objectName.getCanonicalName(), "removeNotificationListener", 
			        new Object[]{objectName, delegate, filter, buildCompoundHandbackID(filter, handbackID)}, ADDREMOVE_NOTIFICATION_LISTENER_SIGNATURE);				
			}
		} catch ( InstanceNotFoundException e ) {
			if ( m_isClosing ) {
				return;
			}
			throw e;
		} catch ( ListenerNotFoundException e ) {
		    if ( m_isClosing ) {
		        return;
		    }
			throw e;
		} catch ( Exception e ) {
		    if ( m_isClosing ) {
		        return;
		    }
			if ( e instanceof RuntimeException ) {
				throw (RuntimeException)e;
			} else {
				throw new CommunicationException(e, "Failed removeNotificationListener");
			}
		}
	}

	/**
	 * Not supported.
	 * <p>
	 * @param  objectName  the object name of the MBean the listener is registered on
	 * @param  listener  the object name of the listener
	 * @param  filter  the notification filter
	 * @param  handback  the handback object
	 */
	public void removeNotificationListener(ObjectName objectName, ObjectName listener, 
		NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets the trace mask for this JMSConnector.
	 * <p>
	 * @param  maskValue  the trace mask value
	 */
	public void setTraceMask(int maskValue) {
	    m_connector.setTraceMask(maskValue);
	}
	
	/**
	 * Returns the trace mask for this JMSConnector.
	 * <p>
	 * @return  the trace mask
	 */
	public int getTraceMask() {
	    return m_connector.getTraceMask();
	}
	
	/**
	 * Set the connect timeout in milliseconds. Values below
	 * 10000 are raised to 10000.
	 * <p>
	 * @param  milliseconds  the connect timeout in milliseconds
	 */
	public void setConnectTimeout(long milliseconds) {
	    // Clamped to at least 10000 ms. Until this is called the field is 0, and 0 is what connect
	    // passes on.
	    m_connectTimeout = milliseconds >= ConnectorClient.CONNECT_TIMEOUT_MINIMUM ? milliseconds : ConnectorClient.CONNECT_TIMEOUT_MINIMUM;
	    if ( m_connector != null ) {
	    	m_connector.setConnectTimeout(m_connectTimeout);
	    }
	}
	
	/**
	 * Returns the connect timeout in milliseconds.
	 * <p>
	 * @return  the connect timeout in milliseconds
	 */
	public long getConnectTimeout() {
	    return m_connectTimeout;
	}
	
	/**
	 * Set the socket connect timeout in milliseconds. Default
	 * is 0; negative values are treated as 0.
	 * <p>
	 * @param  milliseconds  the socket connect timeout in milliseconds
	 */
	public void setSocketConnectTimeout(long milliseconds) {
	    // Negative values become 0, so -5 becomes 0.
	    m_socketConnectTimeout = milliseconds >= 0 ? milliseconds : 0;
	    if ( m_connector != null ) {
        	m_connector.setSocketConnectTimeout(m_socketConnectTimeout);
	    }
	}
	
	/**
	 * Returns the socket connect timeout in milliseconds.
	 * <p>
	 * @return  the socket connect timeout in milliseconds
	 */
	public long getSocketConnectTimeout() {
	    return m_socketConnectTimeout;
	}
	

	/**
	 * Set notification subscription requests to use oneway sends
	 * <p>
	 * @param  useOneway  whether or not to use oneway sends
	 */
	public void setUseOnewaySubscriptionRequests(boolean useOneway) {
	    m_useOnewaySubscriptionRequests = useOneway;
	}
	
	/**
	 * Return oneway send option
	 * <p>
	 * @return  useOneway  whether or not oneway sends are in use
	 */
	public boolean getUseOnewaySubscriptionRequests() {
	    return m_useOnewaySubscriptionRequests;
	}
	
	
	/**
	 * This class implements a daemon thread that calls renewSubscriptions
	 * to renew subscriptions to the notification listeners of the
	 * specified mbean.
	 * <p>
	 * Purpose: This thread will continue to renew notification listeners for
	 *          the specified mbean until no listener for that mbean is registered
	 *          any longer or the thread is stopped.
	 */
	private final class SubscriptionRenewalThread extends Thread {
	    private ObjectName objectName;
	    private boolean renewImmediately;
	    
        private SubscriptionRenewalThread(ObjectName objectName, boolean renewImmediately) {
            super("Notification Subscription Renewer - " + objectName.getCanonicalName());
            this.objectName = objectName;
            this.renewImmediately = renewImmediately;
        }
	    
        public void run() {
	        // renewImmediately holds only for the first pass. Later passes wait the full interval.
	        while ( renewSubscriptions(objectName, renewImmediately) ) {
	            renewImmediately = false;
		    }
        }
	}
	
	/**
	 * Tests that the operation is supported, which requires a server identity.
	 * <p>
	 */
	private void testOperationSupported() {        	
	    // Requests sent straight to m_serverIdentity need a server identity, which connect takes
	    // from the address. Per-MBean requests instead use getMFNamespace, which falls back to it.
	    if ( m_serverIdentity == null ) {
	        throw new JMRuntimeException("Operation unsupported for unbounded client connector.");
	    }
	}
	
	/**
	 * Test connection.
	 * <p>
	 */
	private void testConnector() {        	
	    if ( m_connector == null ) {
	        throw new IllegalStateException("Not connected");
	    }
	}
	
	/**
	 * Test connection and failwhendisconnected.
	 * <p>
	 */
	private void testFailWhenDisconnected() {        	
	    // With the flag off, requests go to the connector even while it is disconnected.
	    if ( m_failWhenDisconnected && isConnected() == false ) {
	        throw new CommunicationException("Not currently connected");
	    } 
	}
	
	/**
	 * Returns the MF namespace of the object name, or the server identity if it has none.
	 * <p>
	 * @param objectName  the object name
	 * @return  the namespace to address the request to
	 */
	private String getMFNamespace(ObjectName objectName) {    
	    // A namespace carried in the object name takes precedence. Otherwise the request goes to
	    // the server identity, which may be null.
	    String namespace = ObjectNameHelper.getMFNamespace(objectName);
	    if ( namespace == null ) {
	        namespace = m_serverIdentity;
	    }
	    return namespace;
	}
	
	/**
	 * Check params.
	 * <p>
	 */
	private void checkNotNull(String paramName, Object object) {
	    if ( object == null ) {
	        IllegalArgumentException e = new IllegalArgumentException(paramName + " must not be null");
	        // A null argument raises RuntimeOperationsException wrapping IllegalArgumentException,
	        // as MBeanServer does.
	        throw new RuntimeOperationsException(e);
	    }
	}

    // exception listener
    private IExceptionListener m_exceptionListener;

    // connection listener
    private IConnectionListener m_connectionListener;
}
