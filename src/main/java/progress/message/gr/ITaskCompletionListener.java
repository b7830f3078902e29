package progress.message.gr;

/**
 * Told by the dynamic routing thread pool when one of its tasks has run.
 */
public interface ITaskCompletionListener
{
    /**
     * Called once the task's execute has run. Per IDRATask, the listener marks the task completed.
     */
    public void taskCompleted(IDRATask task);
}
