package progress.message.broker;

import java.io.IOException;

/**
 * This class completely abstracts away the semantics of an operation that
 * is to be saved to disk, allowing for the queue to be associated with a 
 * later operation (ack, jmscommit, set*).
 *
 */

public abstract class QMsgSaverOp {
    
    /**
     * Must be set before postProcess() runs, because that method calls it without a null check.
     */
    private ISaverPostProcessor m_postProcessor                = null;
    private QMsgSaverOp         m_prev;
    private QMsgSaverOp         m_next;
    /**
     * Left at 0 unless a subclass sets it; memsize() returns it.
     */
    int m_size;
    

    /**
     * sets the post processor used to act upon completion of the save.
     */
    public void setPostProcessor(ISaverPostProcessor pp)
    {
        m_postProcessor = pp;
    }

    /**
     * post processor does the work
     */
    void postProcess() throws InterruptedException 
    { 
        // Can throw InterruptedException to the saver, which then decides what to do with the
        // operation.
        m_postProcessor.doPostProcessing();
    }

    /**
     * links used to manage a list of operations whose shape might change.
     */
    QMsgSaverOp getPrev() { return m_prev; }
    QMsgSaverOp getNext() { return m_next; }
    /**
     * Plain unsynchronized links; the code that owns the list must handle locking.
     */
    void setNext(QMsgSaverOp next) { m_next = next; }
    void setPrev(QMsgSaverOp prev) { m_prev = prev; }
    
    /**
     * called when it is time to save the operation.
     */
    abstract void doit() throws IOException;
    
    /**
     * allows an operation to signify if it is to be replicated to pair server(s).
     * 
     * @return true if this operation action is to be replicated
     */
    abstract boolean isReplicateable();
    
    
    /**
     * allows an operation to signal if it is to be replicated _after_ local acks
     * applied.
     */
    public boolean replicatePostDoit()
    {
        return false;
    }

    /**
     * returns the size of the memory the object takes up
     * @return the memory size
     */
    public int memsize() { return m_size; }
    
    /**
     * -1 means this operation carries no message tracking id.
     */
    public long getTracking() { return -1; }
    
    
    /**
     * method invoked by the memory management codepath in the
     * saver thread.
     * 
     * @return false if save operation not recoverable from a disk image.
     */
    public boolean markProcessedBySaver()
    {
        return true;
    }
    
}
