package progress.message.broker;

/**
 * DOC
 */
public interface IPubSubDeleteTracker
{
    public void msgDelete(long clientId, long tracking, boolean subjectAck, short subjectTracking, boolean performDelete);
}
