package progress.message.ft;

/**
 * Tells a broker of a fault-tolerant pair whether its peer is still alive when the replication
 * connections are down, so that a standby does not take over from a running active broker. A
 * user-supplied class named by Config.FT_FAILURE_DETECT_CALLBACK may replace the connection
 * manager's own answer.
 */
public interface FailureDetectCallback
{
    /**
     * True when the peer still runs; the standby then does not take over while replication is
     * down.
     */
    public boolean isPeerAlive();
}
