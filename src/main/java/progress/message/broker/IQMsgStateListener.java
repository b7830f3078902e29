package progress.message.broker;

/**
 * Is told when a queue message was acknowledged.
 */
public interface IQMsgStateListener
{
    /**
     * Called with the tracking number of the message just acknowledged.
     */
    public void onMsgAcknowledged(long tracking);
}
