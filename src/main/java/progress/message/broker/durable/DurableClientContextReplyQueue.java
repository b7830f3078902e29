package progress.message.broker.durable;

import progress.message.broker.DurableManager;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;

/**
 * This reply queue actually enqueues reply operations in the
 * IClientContext.
 *
 */
public class DurableClientContextReplyQueue implements IDurableReplyQueue
{
    /** The IClientContext that the ops are being queued on */
    private IClientContext m_cc;
    /** The tracking string to attach to the reply operations */
    private String m_tracking;
    
    /**
     * Creates a new DurableClientContextReplyQueue with operations
     * that have the specified tracking string attached.
     * @param cc
     * 		the ClientContext to that requested the operation
     * @param tracking
     * 		the tracking string to attach to the reply
     */
    public DurableClientContextReplyQueue(IClientContext cc, String tracking)
    {
        m_cc = cc;
        m_tracking = tracking;
    }
	
    /**
     * Simply queues the IDurableReplyOperation on the 
     * ClientContext by wrapping it in a durable tracking
     * Mgram and sending, well, sending it off.
     */
    public void enqueue(IDurableReplyOperation op)
    {
    	// Each reply is wrapped with this queue's tracking string and sent through the client
    	// context. isComplete is not consulted here.
    	IMgram mg = DurableManager.buildDurableTrackingMgram(m_tracking, op.getMgram());
   		m_cc.sendThrough(mg);	
    }
}
