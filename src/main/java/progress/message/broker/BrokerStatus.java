/*
 * Extends the failover status codes with the broker-only startup and recovery states and gives
 * each status value a display name.
 */
package progress.message.broker;

import progress.message.zclient.FailoverStatus;

/**
* @exclude
  public interface to extract and define broker status.
*/

public interface BrokerStatus extends FailoverStatus
{
    /** Used for FailoverStatus.
     */
    public static final int      STARTUP = 7;
    
    public static final int      RECOVERY = 8;
    
    public static final int      RECOVERY_COMPLETE = 9;
    
	/**
	 * Number of status values, sizing the broker's transition table; every status used must be
	 * below it, and State's entries 7 to 9 name the constants declared here.
	 */
	public static final int BROKER_STATUS_COUNT = 10;
    
    /**
     * Used for FailoverStatus.
     */
    public static final String[] State = { "UNKNOWN",
	                                       "STANDALONE",
                                           "ACTIVE",
                                           "ACTIVE SYNC",
                                           "WAITING",
                                           "STANDBY SYNC",
	                                       "STANDBY",
	                                       "STARTUP",
	                                       "RECOVERY", 
	                                       "RECOVERY COMPLETE"};
}
