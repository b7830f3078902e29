package progress.message.ft;

import com.bradetec.mq.common.runtime.ReplicationStateConstants;

/**
 * Replication states of a fault tolerant broker (the numbering of ReplicationStateConstants)
 * and their relation to the broker states of BrokerStatus.
 */
public final class ReplicationState
    implements ReplicationStateConstants
{
    static final String[] s_replicationStateStrings = STATE_TEXT;

    // replication state by broker state: UNKNOWN, STANDALONE, ACTIVE, ACTIVE SYNC, WAITING,
    // STANDBY SYNC, STANDBY (the broker states past STANDBY are not replication states)
    private static final int[] s_fromBrokerState =
        { -1, STANDALONE, ACTIVE, ACTIVE_SYNC, WAITING, STANDBY_SYNC, STANDBY };

    private ReplicationState() {}

    public static String getReplicationStateString(int replicationState)
    {
        // An out of range value yields text rather than an exception, so it is usable in logging.
        if (replicationState < 0 || replicationState >= s_replicationStateStrings.length)
            return "UNKNOWN (" + replicationState + ")";
        return s_replicationStateStrings[replicationState];
    }

    public static boolean isReplicationState(int brokerState)
    {
        // This accepts broker states 1 through 6 only.
        return brokerState > 0 && brokerState < s_fromBrokerState.length;
    }

    /**
     * @throws IllegalArgumentException if the broker state is not a replication state
     */
    public static int getReplicationStateFromBrokerState(int brokerState)
    {
        if (!isReplicationState(brokerState))
            throw new IllegalArgumentException("Not a replication state: " + brokerState);
        return s_fromBrokerState[brokerState];
    }
}
