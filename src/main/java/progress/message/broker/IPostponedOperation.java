package progress.message.broker;

/**
 * An operation the postponed message saver holds until it is flushed: prepared before, finished
 * after the save, with its saver operation.
 */
public interface IPostponedOperation
{
    /**
     * Runs before the save; postProcess runs after it, and only postProcess may block.
     */
    public void preProcess();
    public void postProcess() throws InterruptedException;
    public MsgSaverOp getOperation();
    public long getId();
    public int memsize();
}
