package progress.message.broker;

/**
 * Is told when the saver has written a message's new redelivery state to the database.
 */
public interface IDBUpdRedelivListener
{
    /**
     * Called with the tracking number of the message whose redelivery state is now in the
     * database.
     */
    public void updRedelivDone(long trackingNum);
}
