package progress.message.zclient;

import java.util.Enumeration;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

/**
* A model class representing and all the queueing that can take place on the client side,
* both for Pub/Sub and PTP
*/

public class ClientSenderQueue extends DebugObject implements IFlowControllableOutputQueue 
{
    //flow controller
    private IPTPFlowControlHandler m_fc;

    //message queue
    private final    PriorityQueue     m_outQueue;
    private final    PrioQueueLimiter  m_outLimiter;

    //pending, unacked message store
    private IndexedList       m_pendingMsgs;
    private PrioQueueLimiter  m_pendingMsgsLimiter;

    //server stuff
    private final IOutboundContext m_outboundContext;
    private final String m_localNodeName;

    private final Object m_syncObj;

    public ClientSenderQueue(final IOutboundContext oc,
                             final IQuencher outQuencher,
                             final IQuencher pendingQuencher,
                             final String localNodeName)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ClientSenderQueue" : null);

        m_outboundContext = oc;

        m_syncObj = m_outboundContext.getSyncObj();

        // Assumes priorities 0 to 12.
        m_outQueue = new PriorityQueue( 13 );

        // the same limits are used for the out queue and the pending store
        PrioQueueLimiter.Builder builder = new PrioQueueLimiter.Builder();
        // One builder gives both limiters the same thresholds; each limiter gets its own quencher.
        builder.normLimit(250000).
                reserved(5000).
                highLimit(50000).
                restartThreshold(1000);

        m_outLimiter = builder.build(outQuencher);

        m_pendingMsgs = new IndexedList();

        m_pendingMsgsLimiter = builder.build(pendingQuencher);

        m_localNodeName = localNodeName;
  }


    public final void setFlowControlHandler(IPTPFlowControlHandler fch)
    {
        m_fc = fch;
    }


    final int getEnqueuedBelow(final int prio)
    {
        return m_outQueue.getEnqueuedBelow(prio);
    }


    final int getMaxNonEmptyPriorityBelow(final int prio)
    {
        return m_outQueue.getMaxNonEmptyPriorityBelow(prio);
    }

    /**
     * Empties only the out queue; pending, unacked messages stay so they can still be matched with
     * acks.
     */
    public final void dumpOutQueue()
    {
        //inform the fc destination that things have been cleared...
        m_fc.dropBlocked();
      
        synchronized (m_outQueue)
        {
            while (! m_outQueue.isEmpty())
            {
                m_outQueue.dequeue();
            }
        }
        m_outLimiter.reset();

        // notifyAll requires the caller to hold m_syncObj, the sync object of the outbound
        // context; the same holds for every notifyAll in this class.
        m_syncObj.notifyAll();
  }




  /**
  * see if outbound queue has anything
  */
  final boolean hasOutgoingMsgs()
  {
    return ! m_outQueue.isEmpty();
  }


  /**
  * see if there are any msgs pending.
  */
  final boolean hasPendingMsgs()
  {
    return m_pendingMsgs.count() > 0;
  }

    //PENDING Q methods:
    final PayloadWrapper getPendingMsg(final long trkNum)
    {
        return (PayloadWrapper) m_pendingMsgs.get(trkNum);
    }

    public final Enumeration getPendingMsgs()
    {
        return m_pendingMsgs.elements();
    }

    /**
     * Removes a pending message by tracking number and returns it, or null if not pending.
     */
    public final PayloadWrapper removePendingMsg(final long trkNum)
    {
        // Transacted messages were never added to the pending limiter, so only non-transacted ones
        // are subtracted here; this must stay in step with enqueue.
        ListNode node = m_pendingMsgs.remove(trkNum);
        if (node != null)
        {
            PayloadWrapper pw = (PayloadWrapper) node.obj;
            if( ! pw.isTransacted() )
                m_pendingMsgsLimiter.add(-pw.getLength(), pw.getPriority());

            m_syncObj.notifyAll();
            return pw;
        }
        else
            return null;
    }


    public final void clearPendingMsgs()
    {
        m_pendingMsgs.clearList();

        m_pendingMsgsLimiter.reset();
        m_syncObj.notifyAll();
    }


  /**
  * puts a message object (that may or may not be transacted or ds) into the outqueue and a 
  * store queue...
  */
  public final void enqueue(IMgram m, int prio) throws Exception
  {
      enqueue(m, prio, 0, 0, null, null, false);
  }


  /**
  * PTP: outbound enqueue
  */
    final void enqueue(IMgram m, int prio, long trackNum,
                       long expTm, String destId, ISubject destSubject, boolean asyncDelivery)
  {
              PayloadWrapper pw = new PayloadWrapper(
                  m, 
                  prio,
                  trackNum,
                  expTm, 
                  destId,
                  destSubject,
                  asyncDelivery,
                  m_localNodeName
             );


        // If we are NOT PTP Flow Cntl Blocked
        if ( ! m_fc.interceptBlocked(pw)) {
            m_outQueue.enqueue(pw, pw.getPriority());
         }
        else {

            // stream is flow control blocked..
            if( m.isDiscardable() )
                // discardable message, so just drop it...
                return;
         }

        // Blocked, non-discardable messages are counted against the out limiter as well.
        m_outLimiter .add(pw.getLength(), pw.getPriority());

        // see if msg should go on pending q
        if( pw.isNackable()) {  //NACKable takes precedence, irrespective o Transaction or reliable...
            try {
                // Keyed by tracking number; a duplicate is kept out and only logged, leaving the
                // limiter unchanged.
                m_pendingMsgs.append ( pw.getGuarenteedTrackingNum(), pw);
                if( ! pw.isTransacted())
                    m_pendingMsgsLimiter.add(pw.getLength(), pw.getPriority());
                else
                    if( DEBUG)
                        debug( pw.getLength() + " bytes of txn msg " +
                            pw.getGuarenteedTrackingNum() + " NOT accounted for pending msg limiter");
              }
            catch (EDuplicateKey ex)
              {
                if( checkDebugFlags(DebugMasks.DIAG_LEVEL1))
                    debug("ClientSenderQueue.enqueue; subj= " + pw.getSubject().getSubjectString() +
                        " pendingCount= " + m_pendingMsgs.count() +
                        " pendingSize= " + m_pendingMsgsLimiter.size());
              }
          } // end if is NACKable
        else if( m_outboundContext.isXOnce() && (pw.isPersistent() || pw.isTransacted()) && !pw.isDiscardable() && !pw.isAsyncDelivery()) {
            // exactly-once connection with a persistent or transacted message:
            // keep it on the pending Q as well.

            try {
                m_pendingMsgs.append ( pw.getGuarenteedTrackingNum(), pw);
                if( ! pw.isTransacted())
                    m_pendingMsgsLimiter.add(pw.getLength(), pw.getPriority());
                else
                    if( DEBUG)
                        debug( pw.getLength() + " bytes of txn msg " +
                            pw.getGuarenteedTrackingNum() + " NOT accounted for pending msg limiter");

              }
            catch (EDuplicateKey ex) {
                if( checkDebugFlags(DebugMasks.DIAG_LEVEL1))
                    debug("ClientSenderQueue.enqueue (xonce); subj= " + pw.getSubject().getSubjectString() +
                        " pendingCount= " + m_pendingMsgs.count() +
                        " pendingSize= " + m_pendingMsgsLimiter.size());

              }
          }

        m_syncObj.notifyAll();
    }


    /**
     * Bypasses flow control and the pending store; used for wrappers that already exist.
     */
    final void enqueueDirect(PayloadWrapper pw)
    {
        m_outQueue.enqueue(pw, pw.getPriority());
        m_outLimiter.add(pw.getLength(), pw.getPriority());
    }

  /**
  * dequeue a msg at or above a priority threshold...
  */
  public final IMgram dequeueAtOrAbove(final int prio) {

        PayloadWrapper pw = (PayloadWrapper)m_outQueue.dequeueAtOrAbove(prio);
        if( pw== null)
            return null;

        m_outLimiter.add(-pw.getLength(), pw.getPriority());

      m_syncObj.notifyAll();

        IMgram payload = pw.getPayload();
        if( payload== null)
            return null;



        return payload;
  }


    /**
     * Returns false when the tracking number is not pending.
     */
    public final boolean isAsyncDelivery(final long trkNum)
    {
        PayloadWrapper pw = (PayloadWrapper) m_pendingMsgs.get( trkNum);

        //the PayloadWrapper is removed from the pending store
        //by removePendingMsg.

        boolean async = false;

        if (pw != null)
            async = pw.isAsyncDelivery();

        return async;
    }



  /**
  * return output queue
  */
  public final PriorityQueue getOutputQueue()
  {
     return m_outQueue;
  }


  /**
  * return output queue limiter
  */
  public final PrioQueueLimiter getOutputQueueLimiter()
  {
     return m_outLimiter;
  }

  /**
  * get the pendingQ
  */
  public final IndexedList getQueueMsgPendingQueue()
  {
    return m_pendingMsgs;
  }


  //IFlowControllableOutputQueue methods start
  
  public final String getFlowControlName()
  {
      return "ClientOutQueue for: " + m_outboundContext;
  }

  public final String getPendingDebugInfo()
  {
      return " pendingCt= " + m_pendingMsgs.count() + " pendingSize= " + m_pendingMsgsLimiter.size();
  }
  
//IFlowControllableOutputQueue methods end
}
