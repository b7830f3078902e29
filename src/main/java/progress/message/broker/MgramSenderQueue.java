/*
 * Wraps the inherited output queue and its limiter so that each enqueue and dequeue keeps the
 * limiter's per-priority size total in step with what the queue holds, then wakes threads waiting
 * on this object with notifyAll. Messages bound for a local queue are first offered to the client
 * context's PTP flow control handler; a blocked message is not put on the output queue, and a
 * guaranteed, non-discardable one is also recorded in the pending table under its tracking number.
 * Expiry combines a per-message no-expire flag, an optional precheck and the message's own
 * expiration time.
 */
package progress.message.broker;

import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.INackable;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.OutQueue;
import progress.message.zclient.PrioQueueLimiter;
import progress.message.zclient.SenderQueue;

public class MgramSenderQueue extends SenderQueue {
  /**
   * Read by enqueue and getExpiredMsgs to look up the flow control handler; it is set by the
   * constructor and may be replaced through setCC.
   */
  IClientContext m_cc = null;

  public MgramSenderQueue(OutQueue oq,
    PrioQueueLimiter outLimiter,
    IndexedList pendingQmsgs,
    PrioQueueLimiter pendingQmsgsLimiter,
    String localNodeName,
    IClientContext cc) {
    super(cc,oq,outLimiter,pendingQmsgs,pendingQmsgsLimiter,localNodeName);
    if (DebugState.GLOBAL_DEBUG_ON) 
      debugName("MgramSenderQueue");
    m_cc = cc;
  }

  void setCC(IClientContext cc) 
  {
    m_cc = cc;
  }

  /**
   * Null means no precheck; isMsgExpired consults it before the message's own expiration time.
   */
  private IExpirePrecheck m_precheck=null;

  public void setExpirePrecheck(IExpirePrecheck precheck) 
  {
    // The same precheck goes to the output queue, so its expiry scan and isMsgExpired apply the
    // same test.
    m_outQueue.setExpirePrecheck(precheck);
    m_precheck=precheck;
  }

  public synchronized void
    enqueuePriorityPush(IMgram mgram,int prio,int pushPrio)
  {
    m_outQueue.enqueuePriorityPush(mgram,prio,pushPrio,true);
    // The limiter is charged at the caller's prio, not the mgram's own priority.
    m_outLimiter.add(mgram.getLimiterSize(),prio);
  }
  
  public synchronized void enqueue(IMgram obj,int prio)
    throws EMgramFormatError
  {
    IMgram m = obj;
    // A non-null local queue name sends the mgram down the flow-control path; otherwise it is
    // queued directly at the caller's prio.
    if (m.getBrokerHandle().getLocalQueueName()!=null) {
      IPTPFlowControlHandler fc = m_cc.getPTPFlowControlHandler();
      // A blocked discardable mgram returns here before any limiter charge; a blocked
      // non-discardable one is not queued here but is still charged to the limiter below.
      if (fc!=null && fc.interceptBlocked(m)) {
        if (m.isDiscardable()) {
          // discardable msgs don't survive flow control restarts
          // so don't bother to make room for it

          return;
        } 
	// just add it to the buffer if guarenteed.
      } else {
        m_outQueue.enqueue(obj,m.getPriority(),true);
      }
      int len = m.getLimiterSize();
      // The caller's prio is replaced by the mgram's priority, so both limiters are charged at the
      // priority the dequeue methods later subtract at.
      prio = m.getPriority();
      m_outLimiter.add(len,prio);
      if (m.isGuarenteed() && !m.isDiscardable()) {
        // this is a guarenteed message to a local queue.
        // add it to the pendingQmsgs table "gtnum/mgram" and
        // increment pendingQmsgs table size.
	try {
          // The pending limiter is charged only after append succeeds, so a duplicate tracking
          // number leaves that limiter unchanged.
          m_pendingQmsgs.append(m.getGuarenteedTrackingNum(),m);
          m_pendingQmsgsLimiter.add(len,prio);
	} catch (EDuplicateKey ex){}  // ignore, in mem only
      }
    }
    else {
      m_outQueue.enqueue(obj,prio,true);
      m_outLimiter.add(m.getLimiterSize(),prio);
    }
    notifyAll();
  }

  public synchronized Object dequeueAtOrAbove(int prio) {
    Object obj = m_outQueue.dequeueAtOrAbove(prio);
    if (obj == null) {
      // there is nothing to return
      return null;
    }

    int len = 0;
    IMgram m = (IMgram) obj;
    len = m.getLimiterSize();
    // The limiter is reduced at the mgram's own priority, not the requested floor: an mgram of
    // size 1000 at priority 4 dequeued with prio 2 gives add(-1000, 4).
    prio = m.getPriority();
      
    m_outLimiter.add(-len,prio);
    notifyAll();
    return obj;
  }

  public synchronized Object dequeue(int prio) {
    Object obj = m_outQueue.dequeue(prio);
    if (obj == null) {
      // there is nothing to return
      return null;
    }

    int len = 0;
    IMgram m = (IMgram) obj;
    len = m.getLimiterSize();
    prio = m.getPriority();
      
    m_outLimiter.add(-len,prio);
    notifyAll();
    return obj;
  }

  public Vector getExpiredMsgs() {
    // The output queue removes expired mgrams and adjusts the limiter it is given; the flow
    // control handler, if present, then gets this queue and the same vector.
    Vector v = m_outQueue.getExpiredMsgs(m_outLimiter);
    IPTPFlowControlHandler fc = m_cc.getPTPFlowControlHandler();
    if (fc!=null) {
      fc.removeExpired(this,v);
    }
    return v;
  }

  /** The flow control handler's check of a nacked mgram. */
  public boolean isMsgExpired(INackable nackable) {
    return isMsgExpired((Object) nackable);
  }

  public boolean isMsgExpired(Object obj) {
    IMgram m = (IMgram) obj;
    // This flag takes precedence over both the precheck and the expiration time.
    if (m.getNoOutqueueExpire()) {
      return false;
    }
    if (m_precheck != null) {
      // Any nonzero precheck result counts as expired.
      if (m_precheck.precheck(m) != 0) {
	return true;
      }
    }

    // process message-specific expiration
    if (!m.isTTE()) 
      return false; // no expiration.

    long expTm = m.getTTE();

    long now = System.currentTimeMillis();

    // The comparison is strict, so an expiration time of 1000 checked at 1000 ms is not yet
    // expired.
    if (expTm < now) {
      return true;  // expired
    }
    return false;
  }

  /**
   * Builds "routing::subject" for a non-pub/sub mgram with a routing string, for example "nodeA"
   * and "Q1" give "nodeA::Q1", an empty routing gives "::Q1", and a null routing or a pub/sub
   * mgram gives the bare subject; a null mgram or subject gives null.
   */
  private String buildFullDestinationName(IMgram m) {
    if (m == null)
      return null;

    String subject = m.getSubject().getSubjectString();
    if (subject == null) {
      return null;
    }

    String dest = null;

    // check rmnt-- if it's not null then add the router mnt segments
    // onto the front of the name
    String node = m.getRoutingHandle().getRouting();
    if (node != null && !m.isPubSub()) {
      if (node.equals(""))
	dest = "::" + subject;
      else
	dest = node + "::" + subject;
    } else {

      // just use the subject
      dest = subject;
    }
    return dest;
  }

  public  PriorityQueue getOutputQueue()
  {
    // Returns the queue itself, so changes made through it skip this class's synchronization and
    // limiter bookkeeping.
    return m_outQueue;
  }

  public PrioQueueLimiter getOutputQueueLimiter()
  {
    return m_outLimiter;
  }

  public  IndexedList getQueueMsgPendingQueue()
  {
    return m_pendingQmsgs;
  }

    
  public String getFlowControlName()
  {
    // Built from the broker name and m_cc's string form.
    return "MgramSenderQueue on "
      + Config.BROKER_NAME + " for: " + m_cc;
  }
}
