package progress.message.broker;

/**
 * DOC
 */
public interface IQMsgStateListener
{
    public void onMsgAcknowledged(long tracking);
}
