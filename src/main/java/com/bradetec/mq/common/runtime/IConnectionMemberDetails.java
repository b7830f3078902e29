package com.bradetec.mq.common.runtime;

import java.util.Map;

/**
 * This interface is used to describe connection related details for a single connection member, a component which makes up part of a client's connection to a broker.
 * 
 * @see IConnectionInfo
 * @see IConnectionMemberInfo
 */
public interface IConnectionMemberDetails 
{
	// -----------------------------------------------------------------------------------
	public static final short STATE_UNKNOWN				   = 0x0000;
	/**
	 * State values run 0 to 5 without gaps and double as indexes into STATE_TEXT.
	 */
	public static final short STATE_DISCONNECTED	       = 0x0001;
	public static final short STATE_PENDING_RECONNECT      = 0x0002;
	public static final short STATE_STOPPED                = 0x0003;

	/**
	 * Adding a state means appending its text to STATE_TEXT at the same index, or lookups will be
	 * off by position.
	 */
	public static final short STATE_RESTORING          	   = 0x0004;
	public static final short STATE_STARTED                = 0x0005;


	/** 
	 * Array to hold some common text descriptions for the connection member details' states. 
	 * 
	 * @see IConnectionMemberDetails#getStateString()
	 */
    public static final String[] STATE_TEXT = {"Unknown", "Disconnected", "Pending Reconnect", "Stopped", "Restoring", "Started"};

    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the name of the Acceptor through which the connection's socket is made. 
     */
    public static final String PROPERTY_CONNECTION_ACCEPTOR_NAME = "AcceptorName";		
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the URL of the Acceptor to which the connection is made. 
     */
    public static final String PROPERTY_CONNECTION_ACCEPTOR_URL = "AcceptorUrl"; 
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the url of the local socket used by the connection. 
     */
    public static final String PROPERTY_CONNECTION_LOCAL_SOCKET = "LocalSocket";
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the url of the remote socket used by the connection. 
     */
    public static final String PROPERTY_CONNECTION_REMOTE_SOCKET = "RemoteSocket";		
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the user name used by the client to log in. 
     */
    public static final String PROPERTY_CONNECTION_USER = "User";		
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * Boolean value indicates whether or not the client has requested a "fault-tolerant" connection. 
     */
    public static final String PROPERTY_CONNECTION_FAULT_TOLERANT = "FaultTolerant";	
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * Boolean value indicates whether or not the connection has compression enabled.
     */
    public static final String PROPERTY_CONNECTION_COMPRESSION_ENABLED = "Compression";
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the protocol used by the connection's transport.
     */
    public static final String PROPERTY_CONNECTION_PROTOCOL = "Protocol";
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the wire protocol version used by the connection. 
     */
    public static final String PROPERTY_CONNECTION_VERSION = "Version";		
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * Integer value indicates the number of sessions that are children of the connection. 
     */
    public static final String PROPERTY_CONNECTION_SESSION_COUNT = "SessionCount";		
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * Integer value indicates the number of consumers that are children of the connection.
     */
    public static final String PROPERTY_CONNECTION_CONSUMER_COUNT = "ConsumerCount";	
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the type of the connection. Possible values for Connection Type include the following:
     * <ul><li>Application</li>
     * <li>Cluster</li>
     * <li>Routing</li>
     * <li>JNDI</li>
     * <li>Management Client</li>
     * <li>Management Container</li>
     * </ul>
     */
    public static final String PROPERTY_CONNECTION_CONNECTION_TYPE = "ConnectionType";	
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the name of the cluster peer broker that is connected to the local broker through the cluster routing 
     * connection. 
     */
    public static final String PROPERTY_CONNECTION_CLUSTER_PEER = "PeerBroker";	
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the cluster node or container name that is connected to the local broker through the cluster routing 
     * connection.
     */
    public static final String PROPERTY_CONNECTION_REMOTE_NODE = "RemoteNode";	
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated
     * String value indicates the name of the broker that is connected to the local broker through the routing connection. 
     */
    public static final String PROPERTY_CONNECTION_REMOTE_BROKER = "RemoteBroker";

    /** A String key for a session property entry in the Session's 'properties' map, where the associated
     * String value indicates the acknowledge mode used by the Session.
     */
    public static final String PROPERTY_SESSION_ACKNOWLEDGE_MODE = "AcknowledgeMode";

    /** A String key for a consumer property entry in the Consumer's 'properties' map, where the associated
     * String value indicates the consumer's JMS selector.
     */
    public static final String PROPERTY_CONSUMER_SELECTOR = "Selector";
    /** A String key for a consumer property entry in the Consumer's 'properties' map, where the associated
     * Boolean value indicates whether the Selector is evaluated at the broker.
     */
    public static final String PROPERTY_CONSUMER_SELECTOR_AT_BROKER = "SelectorAtBroker";
    /** A String key for a consumer property entry in the Consumer's 'properties' map, where the associated
     * String value indicates whether the consumer receives messages from its durable subscription in order from the broker.
     */
    public static final String PROPERTY_CONSUMER_DURABLE_MESSAGE_ORDER = "DurableMessageOrder";
    /** A String key for a consumer property entry in the Consumer's 'properties' map, where the associated
     * Boolean value indicates whether the consumer's unacknowledged messages can flow to disk.
     */
    public static final String PROPERTY_CONSUMER_FLOW_TO_DISK_ENABLED = "FlowToDiskEnabled";
    /** A String key for a consumer property entry in the Consumer's 'properties' map, where the associated
     * Boolean value indicates the status of Flow-to-disk for the consumer.
     */
    public static final String PROPERTY_CONSUMER_FLOW_TO_DISK_STATUS = "FlowToDiskStatus";
    
    /** A String key for a connection member property entry in the Connection's, Session's, or Consumer's 'properties' map, where the associated
     * Long value indicates the number of outgoing messages at the connection, session, or consumer. 
     */
    public static final String PROPERTY_MESSAGES_OUTGOING_COUNT = "MessagesOutgoingCount";		
    /** A String key for a connection member property entry in the Connection's, Session's, or Consumer's 'properties' map, where the associated
     * Long value indicates the size of outgoing messages at the connection, session, or consumer. 
     */
    public static final String PROPERTY_MESSAGES_OUTGOING_SIZE = "MessagesOutgoingSize";
    /** A String key for a connection member property entry in the Connection's, Session's, or Consumer's 'properties' map, where the associated
     * Long value indicates the number of pending messages at the connection, session, or consumer. 
     */
    public static final String PROPERTY_MESSAGES_PENDING_COUNT = "MessagesPendingCount";		
    /** A String key for a connection member property entry in the Connection's, Session's, or Consumer's 'properties' map, where the associated
     * Long value indicates the size of pending messages at the connection, session, or consumer. 
     */
    public static final String PROPERTY_MESSAGES_PENDING_SIZE = "MessagesPendingSize";
    
    /** A String key for a connection member property entry in the Connection's, Session's, or Consumer's 'properties' map, where the associated
     * Byte value indicates the minimum priority of messages that the owner of this connection, session, or consumer is blocked from sending because it is publishing faster than it is consuming.
     * For example, a value of 3 indicates that this owner is blocked from publishing messages of priority 3 or higher. Messages of priority 2 or lower can still be published.  
     */
    public static final String PROPERTY_FLOW_CONTROL_MIN_PUBLISH_PRIORITY = "FlowControlMinPublishPriority";
    
    /** A String key for a connection member property entry in the Connection's, Session's, or Consumer's 'properties' map, where the associated
     * Byte value indicates the minimum priority of messages that the remote peer of this connection, session, or consumer is blocked from sending because the owner (this connection, session, or consumer) is not consuming fast enough.
     * For example, a value of 3 means that messages of priority 3 or higher that the remote peer is sending to the owner of this connection, session, or consumer will be delayed because of the low consumption rate. Messages of priority 2 or lower continue to be delivered. 
     */
    public static final String PROPERTY_FLOW_CONTROL_BY_PEER_MIN_PRIORITY = "FlowControlByPeerMinPriority";
    
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated String[] value indicates the destinations that are blocked from receiving messages because of low consumption rates at these consumers.
	* Each element of the array is a string representing a destination. A Queue destination is represented as /Queue/<queue-name>. The corresponding Durable Topic destination is represented as /DurableTopic/<user-id>/<durable-topic-name>. The corresponding Non-Durable Topic destination is represented as /Topic/<generated-id>/<non-durable-topic-name>, where generated-id is an id of the form B2-20100917.14495816392832546340605723789-xxxx. If a consumer of a Non-Durable Topic is recovered by fault tolerant management, the generated-id of that Queue Member will be the same as the original consumer. Otherwise, it will be different.
	*/
    public static final String PROPERTY_FLOW_CONTROL_BLOCKING_DESTINATIONS = "FlowControlBlockingDestinations";		
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated String[] value indicates the remote message producers (that is, non-local to this broker) that are blocked from sending messages to this broker because of low consumption rates at the consumers on this broker.                                                                                           
     * Each element of the array is a long string representing the id of a sender and the id of the session, the user name, the Agent/broker name, the physical address and port number. The format of the string is: 151:Session.Receiver.user1.host1-0:13509::dns://broker1.example:60012.
     */	
    public static final String PROPERTY_FLOW_CONTROL_BLOCKED_SENDERS = "FlowControlBlockedSenderRefs";
    /** A String key for a connection member property entry in the Connection's 'properties' map, where the associated String[] value indicates the local consumers that are blocking remote senders because of low consumption rates.
     * Each element is a long string representing the id and address of the session and the user name of the local consumers. The format of the string is: 11192@app@Bound: /000000000000:host1:2907:0:60012:::CN=consumer1,OU=Unit,O=Organization,C=XX.
     */	
    public static final String PROPERTY_FLOW_CONTROL_BLOCKING_CONSUMERS = "FlowControlBlockingConsumerRefs";
    
    // -----------------------------------------------------------------------------------

    /**
     * Possible connection types (all conection types).
     */
	public static final String CONNECTION_TYPE_APPLICATION					 = "Application";
	/**
	 * These strings are the values expected under PROPERTY_CONNECTION_CONNECTION_TYPE.
	 */
	public static final String CONNECTION_TYPE_CLUSTER						 = "Cluster";
	public static final String CONNECTION_TYPE_ROUTING						 = "Routing";
	public static final String CONNECTION_TYPE_JNDI    						 = "JNDI";
	public static final String CONNECTION_TYPE_MANAGEMENT_CLIENT			 = "Management Client";
	public static final String CONNECTION_TYPE_MANAGEMENT_CONTAINER			 = "Management Container";
	
	// Possible Session Acknowledge Modes
	public static final String ACKNOWLEDGE_MODE_AUTO						 = "AUTO_ACKNOWLEDGE";
	/**
	 * These strings are the values expected under PROPERTY_SESSION_ACKNOWLEDGE_MODE.
	 */
	public static final String ACKNOWLEDGE_MODE_DUPS_OK						 = "DUPS_OK_ACKNOWLEDGE";
	public static final String ACKNOWLEDGE_MODE_CLIENT						 = "CLIENT_ACKNOWLEDGE";
	public static final String ACKNOWLEDGE_MODE_SINGLE_MESSAGE				 = "SINGLE_MESSAGE_ACKNOWLEDGE";
	public static final String ACKNOWLEDGE_MODE_TRANSACTED					 = "TRANSACTED";
	
    // -----------------------------------------------------------------------------------
    
    /**
     * Get the info object describing this connection member component.
     * 
     * @return IConnectionMemberInfo This connection member component's info object.
     */
    public IConnectionMemberInfo getInfo();
    
    /**
     * Get the current state of the connection member component. The state of this connection component is
     * represented by a short value, where specific values define specific states. The specific state values are
     * static short variables defined and described in this interface. The connection component's state is 
     * changed over time, and is modified depending upon the the activities and attributes associated with
     * the component. 
     * 
     * @return short This connection member component's current state
     * 
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#getStateString()
     */
    public short getState();

    /**
     * Get a <code>String</code> representation of the state of the connection member. 
     * 
     * @return String A String describing this connection member component's current state.
     * 
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#getState()
     */
     public String getStateString();
      
    /**
     * Get the <code>long</code> time of the creation of this connection member component. This represents
     * the time this component was created from the perspective of the connection, from which this component
     * is derived.
     * 
     * @return long A long value representing the time when this component was connected.
     */
    public long getTimeConnected();
    
    /**
     * Get the <code>long</code> time when the most recent state change for this connection member
     * component occurred.
     * 
     * @return long A long value representing the most recent state change for this component.
     * 
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#getState()
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#STATE_UNKNOWN
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#STATE_DISCONNECTED
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#STATE_PENDING_RECONNECT
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#STATE_STOPPED
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#STATE_RESTORING
     * @see com.bradetec.mq.common.runtime.IConnectionMemberDetails#STATE_STARTED
     */
    public long getTimeOfLastStateChange();


	/**
	 * Get the <code>IDestination</code> instance from this connection member component.
	 * This is applicable if this connection member represents a <code>Consumer</code>. For other
	 * types of connection member components, this method may always return
	 * <code>null</code>.
	 *
	 * @return IDestination This connection member component's <code>IDestination</code> object.
	 * If unavailable or not applicable, null is returned.
	 * 
	 * @see com.bradetec.mq.common.runtime.IDestination
	*/
	public IDestination getDestination();
	
	/**
	 * Get a Map of properties describing this connection member component. The keys and values
	 * available here will depend upon the specific type of connection member component this 
	 * object represents. Possible keys and values may include those described by static Strings 
	 * defined in this interface. These include:
	 * <ul>
	 *   <li><code>PROPERTY_CONNECTION_ACCEPTOR_NAME</code></li>
	 *   <li><code>PROPERTY_CONNECTION_ACCEPTOR_URL</code></li>
	 *   <li><code>PROPERTY_CONNECTION_LOCAL_SOCKET</code></li>
	 *   <li><code>PROPERTY_CONNECTION_REMOTE_SOCKET</code></li>
	 *   <li><code>PROPERTY_CONNECTION_USER</code></li>
	 *   <li><code>PROPERTY_CONNECTION_FAULT_TOLERANT</code></li>
	 *   <li><code>PROPERTY_CONNECTION_COMPRESSION_ENABLED</code></li>
	 *   <li><code>PROPERTY_CONNECTION_PROTOCOL</code></li>
	 *   <li><code>PROPERTY_CONNECTION_VERSION</code></li>
	 *   <li><code>PROPERTY_CONNECTION_SESSION_COUNT</code></li>
	 *   <li><code>PROPERTY_CONNECTION_CONSUMER_COUNT</code></li>
	 *   <li><code>PROPERTY_CONNECTION_CONNECTION_TYPE</code></li>
	 *   <li><code>PROPERTY_CONNECTION_CLUSTER_PEER</code></li>
	 *   <li><code>PROPERTY_CONNECTION_REMOTE_NODE</code></li>
	 *   <li><code>PROPERTY_CONNECTION_REMOTE_BROKER</code></li>
	 *   <li><code>PROPERTY_SESSION_ACKNOWLEDGE_MODE</code></li>
	 *   <li><code>PROPERTY_CONSUMER_SELECTOR</code></li>
	 *   <li><code>PROPERTY_CONSUMER_SELECTOR_AT_BROKER</code></li>    
	 *   <li><code>PROPERTY_CONSUMER_DURABLE_MESSAGE_ORDER</code></li>    
     *   <li><code>PROPERTY_CONSUMER_FLOW_TO_DISK_ENABLED</code></li>  
	 *   <li><code>PROPERTY_CONSUMER_FLOW_TO_DISK_STATUS</code></li>
	 *   <li><code>PROPERTY_MESSAGES_OUTGOING_COUNT</code></li>
	 *   <li><code>PROPERTY_MESSAGES_OUTGOING_SIZE</code></li>
	 *   <li><code>PROPERTY_MESSAGES_PENDING_COUNT</code></li>
	 *   <li><code>PROPERTY_MESSAGES_PENDING_SIZE</code></li>
	 *   <li><code>PROPERTY_FLOW_CONTROL_MIN_PUBLISH_PRIORITY</code></li>
	 *   <li><code>PROPERTY_FLOW_CONTROL_BY_PEER_MIN_PRIORITY</code></li>
	 *   <li><code>PROPERTY_FLOW_CONTROL_BLOCKING_DESTINATIONS</code></li>
	 *   <li><code>PROPERTY_FLOW_CONTROL_BLOCKED_SENDERS</code></li>       
	 *   <li><code>PROPERTY_FLOW_CONTROL_BLOCKING_CONSUMERS</code></li>
	 * </ul>
	 * 
	 * This map can be empty but it cannot be null.
	 * 
	 * @return a Map of properties describing this connection member component.
	 * @see com.bradetec.mq.common.runtime.impl.ConnectionInfo
	 */
	public Map getProperties();

}
