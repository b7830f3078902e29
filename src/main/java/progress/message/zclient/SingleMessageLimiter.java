package progress.message.zclient;

import progress.message.util.DebugState;

/**
 * This implementation simply enforces a cap on the number of messages
 * on an outbound queue.
 */

public final
class SingleMessageLimiter
    extends DebugObject
    implements IPrioQueueLimiter {
    
    /**
     * Count of messages on the queue; it goes up on a positive size and down on a negative size.
     */
    private int             m_msgCount = 0;
    private IQuencher       m_quencher;
    private boolean         m_isflowControlled = false;
    private boolean         m_inRecovery = false;

    public SingleMessageLimiter(IQuencher quencher) {
	if (DebugState.GLOBAL_DEBUG_ON) 
	    this.debugName("SingleMessageLimiter");
	m_quencher = quencher;
    }
    
    /**
     * A positive size counts one added message and a negative size counts one removed message;
     * zero is ignored. The first add stops senders below priority 10, unless recovery is in
     * progress.
     */
    public void add(int    size,
		    int    priority) {
	
	if (size > 0) {
	    m_msgCount++;
	    if (DEBUG) debug("message received, total message count = " + m_msgCount);
	    if (!m_isflowControlled) {
		// During recovery the count still rises but no quench is sent, so recovered messages are
		// not blocked by their own backlog.
		if (m_inRecovery) {
		    if (DEBUG) debug("surpressing flow control during recovery...");
		    return;
		}

		if (DEBUG) debug("notifying sender to stop sending...");
		m_quencher.setMinEnqueuePriority(10);
		m_isflowControlled = true;
	    }
	} else if (size < 0) {
	    m_msgCount--;
	    // Sending resumes once at most one message is left, not zero. For example, a count going
	    // from 2 to 1 clears the quench.
	    if (m_isflowControlled && m_msgCount <= 1) {
		if (DEBUG) 
		    debug("message count = " + m_msgCount + ", notifying sender to resume sending...");
		m_quencher.setMinEnqueuePriority(0);
		m_isflowControlled = false;
	    }
	}
    }
    
    public void resetMinPriority(int prio) {
	m_quencher.setMinEnqueuePriority(prio);
    }

    public int size() {
	return m_msgCount;
    }

    // disable flow control during recovery of unacked messages
    public void beginDisableFlowControl() {
	if (DEBUG) debug("m_msgCount = " + m_msgCount + ", m_isflowControlled = " +
			 m_isflowControlled + ", surpress flow control during recovery...");
	m_inRecovery = true;
	// This lifts the quench and clears the flag. The next add after recovery ends quenches
	// again.
	if (m_isflowControlled)
	    m_quencher.setMinEnqueuePriority(0);
	m_isflowControlled = false;
    }

    // re-instate flow control at the end of recovery
    public void endDisableFlowControl() {
	if (DEBUG) debug("m_msgCount = " + m_msgCount + ", m_isflowControlled = " +
			 m_isflowControlled + ", re-instate flow control after recovery...");
	// This does not re-check the count. Flow control takes effect again only on the next add.
	m_inRecovery = false;
    }
}
