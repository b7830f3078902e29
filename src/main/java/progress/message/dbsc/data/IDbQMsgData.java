package progress.message.dbsc.data;

/**
 * A message stored for a queue.
 */
public interface IDbQMsgData extends IDbData
{
    /**
     * The embedded store's QMessages set is keyed on getMessageId().
     */
    public long getMessageId();

    public int getMessageSize();

    public long getExpiration();

    public int getPriority();

    public boolean getPersistent();

    public Object getMessage();

    public boolean getRedelivery();

    public String getQueueName();
}
