package com.bradetec.mq.common.runtime;

/**
 * Defines replication state information and provides some common, useful 
 * text representations of these states. This interface is used by the 
 * broker, and generally not applicable to SonicMQ clients.  
 */
public interface ReplicationConnectionStateConstants 
{
	/** 
	 * 'No connction state' value for the IReplicationState interface 
	 *
	 * */
	public static final int DISCONNECTED = 0;
	/**
	 * Each state int equals the index of its string in STATE_TEXT, so STATE_TEXT[CONNECTED] is
	 * "CONNECTED".
	 */
	public static final String DISCONNECTED_STRING = "DISCONNECTED";

	/** 
	 * 'Connected' state value for the IReplicationState interface 
	 *
	 * */
	public static final int CONNECTED    = 1;
	public static final String CONNECTED_STRING = "CONNECTED";

	/** 
	 * 'Active connection' state value for the IReplicationState interface 
	 *
	 * */
	public static final int ACTIVE       = 2;
	/**
	 * A new state must take the next integer and be appended to STATE_TEXT to keep the index
	 * match.
	 */
	public static final String  ACTIVE_STRING = "ACTIVE";

	/** 
	 * Array to hold some common text descriptions for the replication
	 * state values defined in this interface.
	 */
    public static final String[] STATE_TEXT = 
					{ DISCONNECTED_STRING,CONNECTED_STRING,ACTIVE_STRING};
}
