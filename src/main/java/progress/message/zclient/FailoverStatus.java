package progress.message.zclient;

/**
 * The fault-tolerance states of a broker, as a failover status notification (mgram type 21)
 * gives them to its clients.
 */
public interface FailoverStatus
{
    /**
     * These numbers are the ones the notification carries, so none may be renumbered.
     */
    public static final int UNKNOWN = 0;
    public static final int STANDALONE = 1;
    public static final int ACTIVE = 2;
    public static final int ACTIVE_SYNC = 3;
    public static final int WAITING = 4;
    public static final int STANDBY_SYNC = 5;
    public static final int STANDBY = 6;
}
