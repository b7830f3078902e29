/*
 * Provides completion signalling: waitForCompletion blocks on this object's monitor until
 * setCompleted sets the flag and wakes every waiter.
 */
package progress.message.gr;

/**
 * Base class for DRA tasks
 */
public abstract class DRATaskBase implements IDRATask
{
    boolean m_completed;

    abstract public void execute();
    abstract public Object getTargetObjectIdent();

    public boolean notifyDispatcher()
    {
	return true;
    }

    public synchronized void waitForCompletion() throws InterruptedException
    {
        // Looping guards against spurious wake-ups, and the call returns at once if the task has
        // already completed.
        while ( !m_completed )
            wait();
    }
    
    public synchronized void setCompleted()
    {
        m_completed = true;
        notifyAll();
    }

}
