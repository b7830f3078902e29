package com.bradetec.mq.common.runtime;

/**
 * Defines replication state information and provides some common, useful 
 * text representations of these states. This interface is used by the 
 * broker and generally not applicable to SonicMQ clients.  
 */
public interface ReplicationStateConstants 
{
	/** 
	 * 'Startup' state value.
	 *
	 * */
	public static final int 	STARTUP  		= 0;
	/**
	 * State ints 0 to 7 are contiguous and index STATE_TEXT; for example STATE_TEXT[STANDBY] is
	 * "STANDBY" at index 4.
	 */
	public static final String 	STARTUP_STRING  = "STARTUP";
	
	/** 
	 * 'Waiting simplex' state value.
	 *
	 * */
	public static final int 	WAITING  		= 1;
	public static final String 	WAITING_STRING  = "WAITING";

	/** 
	 * 'SimplexStandalone' state value.
	 *
	 * */
	public static final int 	STANDALONE  		= 2;
	public static final String  STANDALONE_STRING = "STANDALONE";
	
	/** 
	 * 'Active simplex' state value.
	 *
	 * */
	public static final int 	ACTIVE  		= 3;
	public static final String  ACTIVE_STRING = "ACTIVE";

	/** 
	 * 'Standby simplex' state value.
	 *
	 * */
	public static final int 	STANDBY  		= 4;
	public static final String 	STANDBY_STRING = "STANDBY";

	/** 
	 * 'Active fullsync simplex' state value.
	 *
	 * */
	public static final int 	ACTIVE_SYNC  		= 5;
	public static final String 	ACTIVE_SYNC_STRING = "ACTIVE_SYNC";

	/** 
	 * 'Standby fullsync simplex' state value.
	 *
	 * */
	public static final int 	STANDBY_SYNC  		= 6;
	public static final String 	STANDBY_SYNC_STRING = "STANDBY_SYNC";


	/** 
	 * 'Offline simplex' state value.
	 *
	 * */
	public static final int 	OFFLINE  		= 7;
	/**
	 * OFFLINE is the last index; STATE_TEXT must stay in this same order, and a value above 7 is
	 * out of range for it.
	 */
	public static final String 	OFFLINE_STRING = "OFFLINE";

	/** 
	 * Array to hold some common text descriptions for the replication
	 * state values defined in this interface.
	 */
    public static final String[] STATE_TEXT = 
    			{STARTUP_STRING,WAITING_STRING,STANDALONE_STRING,ACTIVE_STRING,STANDBY_STRING,ACTIVE_SYNC_STRING,STANDBY_SYNC_STRING,OFFLINE_STRING};
}
