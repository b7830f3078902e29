package progress.message.broker;

/**
 * Tracks the deletes of pub/sub messages (the standby broker issues them later).
 */
public interface IPubSubDeleteTracker
{
    /**
     * A delete is identified by client id plus tracking number; subjectTracking is a short, not a
     * long.
     */
    public void msgDelete(long clientId, long tracking, boolean subjectAck, short subjectTracking, boolean performDelete);
}
