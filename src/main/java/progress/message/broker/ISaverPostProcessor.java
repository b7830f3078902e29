package progress.message.broker;

/**
 * Work a saver operation does after the database transaction it was part of has committed.
 */
public interface ISaverPostProcessor
{
    /**
     * Called after the transaction committed; it may block and be interrupted.
     */
    public void doPostProcessing() throws InterruptedException;
}
