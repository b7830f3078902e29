package progress.message.broker;

/**
 * Is told when the size of a queue has changed.
 */
public interface ISizeChangeListener
{
    /**
     * No size is passed; a listener that needs it must ask the queue.
     */
    public void onSizeChange();
}
