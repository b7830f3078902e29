/*
 * Holds the outbound side of a client session: an output queue with its priority limiter, and a
 * list of pending queue messages with their own limiter. Subclasses supply enqueuing, dequeuing by
 * minimum priority and expiry checks. The shared base methods read or clear this state under the
 * object's monitor.
 */
package progress.message.zclient;

import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

public abstract class SenderQueue 
    extends DebugObject
    implements IExpireCheck,    IFlowControllableOutputQueue {

    protected OutQueue                  m_outQueue;
    protected PrioQueueLimiter          m_outLimiter;
    protected IndexedList               m_pendingQmsgs;
    protected PrioQueueLimiter          m_pendingQmsgsLimiter;
    protected String                    m_localNodeName = null;
    
    protected IOutboundContext           m_outboundContext = null;

    public SenderQueue(IOutboundContext        oc,
		       OutQueue 		       oq,
		       PrioQueueLimiter        outLimiter,
		       IndexedList 	       pendingQmsgs,
		       PrioQueueLimiter        pendingQmsgsLimiter,
		       String                  localNodeName) {
        // A debug name is passed only when global debugging is on; otherwise the name is null.
        super(DebugState.GLOBAL_DEBUG_ON ? "SenderQueue" : null);
	m_outQueue = oq;
	m_outLimiter = outLimiter;
	m_pendingQmsgs = pendingQmsgs;
	m_pendingQmsgsLimiter = pendingQmsgsLimiter;
	m_outboundContext = oc;
        m_localNodeName = localNodeName;
    }

    abstract public void enqueue(IMgram    msg,
                                 int               prio) throws Exception;

    abstract public Object dequeueAtOrAbove(int minprio);

    abstract public Object dequeue(int minprio);

    /** The count of pending queue messages and the bytes they hold, for traces. */
    public String getPendingDebugInfo() {
        int count = (m_pendingQmsgs == null) ? 0 : m_pendingQmsgs.count();
        // A missing list or limiter counts as zero, so the trace works before pending state is
        // restored. The size is the limiter's normal-priority total plus its high-priority total.
        int size = (m_pendingQmsgsLimiter == null) ? 0 : m_pendingQmsgsLimiter.m_normSize + m_pendingQmsgsLimiter.m_hiSize;
        return " pendingCt= " + count + " pendingSize= " + size;
    }

    synchronized public boolean checkForOutgoingMsgs() {
        IPTPFlowControlHandler fc = m_outboundContext.getPTPFlowControlHandler();
	// Blocked messages held by the flow control handler count as outgoing work even when the
	// output queue itself is empty.
	return (!m_outQueue.isEmpty() ||
		(fc != null && fc.hasBlocked()));
    }

    synchronized public void dumpOutQueue() {
	// get rid of the blocked output messages
        IPTPFlowControlHandler fc = m_outboundContext.getPTPFlowControlHandler();
	// Blocked messages are dropped before the queue is drained, so neither source is left holding
	// messages.
	if (fc != null) fc.dropBlocked();

	// get rid of the output queue
        synchronized (m_outQueue) {
            while (!m_outQueue.isEmpty())
                m_outQueue.dequeue();
        }

	// and reset the limiter
	m_outLimiter.reset();
    }

    synchronized public void restorePendingQmsgs(IndexedList        pendingQmsgs,
                                                 PrioQueueLimiter   pendingQmsgsLimiter) {
	// Both references are replaced together, keeping the list and its limiter paired for
	// getPendingDebugInfo.
	m_pendingQmsgs = pendingQmsgs;
	m_pendingQmsgsLimiter = pendingQmsgsLimiter;
    }

    abstract public Vector getExpiredMsgs();

    abstract public boolean isMsgExpired(Object msg);

    abstract public PriorityQueue getOutputQueue();

    abstract public PrioQueueLimiter getOutputQueueLimiter();

    abstract public IndexedList getQueueMsgPendingQueue ();

}
