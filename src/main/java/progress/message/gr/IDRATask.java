package progress.message.gr;

/**
 * A unit of work for the dynamic routing thread pool (DRAThreadPool): dispatching or removing the
 * messages of a pending queue, reconnecting an in-doubt remote broker. The pool runs execute on a
 * worker, then tells its completion listener, which marks the task completed.
 */
public interface IDRATask
{
    /** Does the work; runs on a pool worker thread. */
    public void execute();

    /**
     * What the task works on (a pending queue name, or a Vector of them), so that two tasks on the
     * same target do not run at once; null when there is no such target.
     */
    public Object getTargetObjectIdent();

    /** Whether the connect thread is to be woken when the task completes. */
    public boolean notifyDispatcher();

    /** Waits until setCompleted is called. */
    public void waitForCompletion() throws InterruptedException;

    /**
     * Called by the completion listener after execute has run. It releases waitForCompletion.
     */
    public void setCompleted();
}
