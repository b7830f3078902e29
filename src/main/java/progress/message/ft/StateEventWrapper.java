package progress.message.ft;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.broker.ELogEventTooLong;
import progress.message.zclient.IStateEvent;

/**
 * This class wraps an IStateEvent and delegates all calls to it, except
 * delayLogLimiterRelease, which always returns false. Subclasses can
 * override single methods of the wrapped event.
 *
 * @see IStateEvent
 */
public class StateEventWrapper implements IStateEvent {
    /** This is the internal IStateEvent being wrapped. */
    protected IStateEvent m_evt;
    
    /**
     * Constructor
     * @param event is the event to wrap
     */
    public StateEventWrapper(IStateEvent event) {
        // All calls are delegated to this event; a null event fails on the first call.
        m_evt= event;
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#getSeqNo()
     */
    public long getSeqNo() {
        return m_evt.getSeqNo();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#getNumSeqNos()
     */
    public int getNumSeqNos() {
        return m_evt.getNumSeqNos();
    }
    
    /**
     * Indicate that this Event should be shown to the ActionProcessor regardless
     * of the failover state.
     */
    public void setHighPriority() {
        // The flag is set on the wrapped event, so it stays when the wrapper is dropped.
        m_evt.setHighPriority();
    }
    /**
     * Check whether this Event should be shown to the ActionProcessor regardless
     * of the failover state.
     * @return Is the event "high priority" or not
     */
    public boolean isHighPriority() {
        return m_evt.isHighPriority();
    }
    
    /**
     * Mark this Event as waiting in the producer thread to be flushed 
     * before being cancelled
     */
    public void setWaitingForFlush() {
        m_evt.setWaitingForFlush();
    }

    /**
     * Wait for this Event to be flushed before being cancelled
     */
    public void waitForFlush() throws InterruptedException {
        // Blocks the same way the wrapped event does and passes on its interrupt.
        m_evt.waitForFlush();
    }

    /**
     * Mark this Event as unflushable
     */
    public void setFlushUnflushable() {
        m_evt.setFlushUnflushable();
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#hasValidSeqNo()
     */
    public boolean hasValidSeqNo() {
        return m_evt.hasValidSeqNo();
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#setSeqNo(long)
     */
    public void setSeqNo(long seqno) {
        // Sequence numbers live only in the wrapped event; the wrapper keeps no state of its own.
        m_evt.setSeqNo(seqno);
    }

    /**
     * (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#getActionTrackingNum
     */
    public long getActionTrackingNum() {
        return m_evt.getActionTrackingNum();
    }

    /**
     * Set function for the trackingNumber associated with the action.
     * @param trackingNum is the trackingNumber for this action event.
     */
    public void setActionTrackingNum(long trackingNum) {
        m_evt.setActionTrackingNum(trackingNum);
    }

    /**
     * Return value of true: if the wrapped event can be delayed prior to a
     * commit to disk
     */
    public boolean canBeDelayed() {
        return m_evt.canBeDelayed();
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#cancelLog()
     */
    public boolean cancelLog() {
        return m_evt.cancelLog();
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#startLog()
     */
    public boolean startLog() {
        return m_evt.startLog();
    }

    /**
     * Return value of true: if the Client Registry needs to be logged
     * with the wrapped event
     */
    public boolean usesClientRegistry() {
        return m_evt.usesClientRegistry();
    }
    
    /**
     * Return value of true: if the Client Subscription Table needs to be logged
     * with the wrapped event
     */
    public boolean usesSubscriptionTable() {
        return m_evt.usesSubscriptionTable();
    }
    

    /** @return the client id */
    public long getClientID() {
        return m_evt.getClientID();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#mustBeBuffered()
     */
    public boolean mustBeBuffered() {
        return m_evt.mustBeBuffered();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#write2log(java.io.OutputStream, long)
     */
    public void write2log(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong {
        // maxbytes is passed through unchanged, so ELogEventTooLong comes from the wrapped event.
        m_evt.write2log(out, maxbytes);
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#writeToStream(java.io.OutputStream, boolean)
     */
    public void writeToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
        m_evt.writeToStream(os, tteTTLConvert);
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#memsize()
     */
    public int memsize() {
        return m_evt.memsize();
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#length()
     */
    public int length() {
        return m_evt.length();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#getNext()
     */
    public IStateEvent getNext() {
        // List links belong to the wrapped event; the wrapper itself is never linked through
        // these.
        return m_evt.getNext();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#setNext(progress.message.zclient.IStateEvent)
     */
    public void setNext(IStateEvent next) {
        m_evt.setNext(next);
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#getPrev()
     */
    public IStateEvent getPrev() {
        return m_evt.getPrev();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#setPrev(progress.message.zclient.IStateEvent)
     */
    public void setPrev(IStateEvent prev) {
        m_evt.setPrev(prev);
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#isInQueue()
     */
    public boolean isInQueue() {
        return m_evt.isInQueue();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#setInQueue(boolean)
     */
    public void setInQueue(boolean iq) {
        m_evt.setInQueue(iq);
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#exec()
     */
    public void exec() {
        // Runs the wrapped event's action; a subclass that overrides exec changes only what the
        // wrapper does.
        m_evt.exec();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#isAction()
     */
    public boolean isAction() {
        return m_evt.isAction();
    }

    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#setAction(boolean)
     */
    public void setAction(boolean value) {
        m_evt.setAction(value);
    }
    
    public boolean utilizeActionProcessor() {
        return m_evt.utilizeActionProcessor();
    }

    public boolean isReplicateOnly() {
        return m_evt.isReplicateOnly();
    }

    /**
     * Method to return the ReplOnlyEvt for a StateEvent.
     * 
     * @return an IStateEvent.
     */
    public IStateEvent getReplOnlyEvt() {
        // Returns the wrapped event's replicate-only event, not a wrapped copy.
        return m_evt.getReplOnlyEvt();
    }

    /**
     * Method to preset the ReplOnlyEvt of the wrapped event.
     */
    public void setReplOnlyEvt(IStateEvent replOnlyEvt) {
        m_evt.setReplOnlyEvt(replOnlyEvt);
    }

    /**
     * The wrapper never delays the Log Limiter's release.
     */
    public boolean delayLogLimiterRelease() {
        // This is the only method that does not delegate; the wrapped event's answer is ignored on
        // purpose.
        return false;
    }
    
    /* (non-Javadoc)
     * @see progress.message.zclient.IStateEvent#type()
     */
    public short type() {
        return m_evt.type();
    }

    
    /**
     * This method tells the event it can free any internal memory
     */
    public void saveMemory() {
        m_evt.saveMemory();
    }    
}
