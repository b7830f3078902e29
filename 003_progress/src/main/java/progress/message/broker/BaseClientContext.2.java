package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;

/**
 * Shared send logic for a client context. Calls go through m_delegator so that the delegator's
 * state and overrides apply. The lock on m_logMsgsExpectedIds guards both log vectors, and
 * m_syncObj guards the offload fields and queue-message enqueues.
 */
public class BaseClientContext extends DebugObject implements IClientContext
{
    IClientContext m_delegator;
    protected static AgentRegistrar s_reg;
    private static LogManager s_logmgr;
    protected volatile int m_state;
    private OffloadedMsgRestorer m_offloadedMsgRestorer = null;
    protected int m_msgsToBeAddedToOffloadedQueue;
    protected ClientContextMgramQueue m_outQueue;
    boolean m_isRemoteNode = false;
    protected Vector m_logMsgsExpectedIds = new Vector<>();
    protected Vector m_msgsToReenqueue = new Vector<>();
    private GroupSubscriptionClientContext m_groupSubCC = null;
    private boolean m_groupOffloadCancelled = false;
    protected final Object m_syncObj;

    /**
     * Sends a queue message; persistent messages for remote broker, interbroker
     * or exactly-once receivers go through the log manager first.
     */
    public int xOnceQSend(IMgram m, Label opts, boolean isTempQueue)
    {
        if(m.isJMSPersistent() &&
            (m_delegator.isRemoteBroker() || m_delegator.isInterbroker() || m_delegator.isXOnce())
          )
        {
            if(DEBUG)
                debug(this + ": in xOnceQSend(Mgram), persistent, " + m.getGuarenteedTrackingNum());
            boolean deliverOnFlush = true;
            // Exactly-once receivers without XONCE_RECOVERY get the message at once instead of
            // waiting for the log flush.
            if(m_delegator.isXOnce() && !Config.XONCE_RECOVERY) deliverOnFlush = false;

            switch(m_delegator.getState())
            {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                // State 2 is accepted only for non-stop sends; otherwise control falls through to
                // the rejecting default.
                case 2:
                    if(opts.isNonStop())
                        break;
                default:
                    if(DEBUG)
                        debug(this + ": xonceQSend rejecting message guar= " + 
                            m.getGuarenteedTrackingNum() + " because cc state is: " + 
                            m_delegator.getState());
                    return 1;
            }
            synchronized(m_logMsgsExpectedIds)
            {
                // Once any message is parked for reenqueue, new sends are refused with 1 so they
                // cannot overtake the parked ones and flush order is kept.
                if(m_msgsToReenqueue.size() > 0)
                {
                    if(DEBUG)
                        debug(this + ": xonceQSend rejecting message guar= " + 
                            m.getGuarenteedTrackingNum() + " because we already have messages to reenqueue."); 
                    return 1;
                }

                // A tracking number that is already registered will be delivered by the log flush,
                // so returning 0 here avoids logging the same message twice.
                if (m_logMsgsExpectedIds.contains(new Long(m.getGuarenteedTrackingNum())))
                {
                    if (DEBUG)
                        debug("Queue message already expected from log flush thread: " +
                                m.getGuarenteedTrackingNum() + 
                                " for " + m_delegator + "(XOCCW)");
                    return 0;
                }

                // The id is registered before the event reaches the log manager, so it is present
                // when xOnceQSendFromLog removes it.
                m_logMsgsExpectedIds.add(new Long(m.getGuarenteedTrackingNum()));
            }
            
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(m.getGuarenteedTrackingNum());
            if(tracker == null)
            {
                try {
                    tracker = new AgentQueueMsgTracker(
                        m.getGuarenteedTrackingNum(), 
                        m.getBrokerHandle().getLocalQueueName(),
                        m.getPriority(),
                        m.getTTE(),
                        m.getEnqueuedSize());
                } catch(EDuplicateKey edk) {
                    //if we just reallocated the tracking number, yes, there will be a duplicate
                } 
            }
            
            tracker.setReceiverId(m_delegator.getId());
            tracker.setReplicateOnly(m.isNonPersistentReplicated());

            QueueMsgSendEvt evt = new QueueMsgSendEvt(
                    m_delegator,
                    m.getGuarenteedTrackingNum(),
                    m,
                    isTempQueue,
                    deliverOnFlush);
            // With deliverOnFlush the log manager delivers on flush; otherwise the event is still
            // logged, but the message is delivered right away.
            if(deliverOnFlush)
                s_reg.getLogManager().addEvent(evt, true);
            else
            {
                s_reg.getLogManager().addEvent(evt, false);
                evt.deliverMsg();
            }
            return 0;
        }
        if(DEBUG)
            debug("in send(Mgram), " + m.getGuarenteedTrackingNum() + " m_cc = " + m_delegator);

        return m_delegator.send(m, opts);
    }

    public boolean hasRoomForMgram(IMgram msg) 
    {
        return m_outQueue.hasRoomForMgram(msg, msg.memoryLength());
    }
    
    /**
     * This gets called when a flush event gets flushed, and we are sending
     * the messages out (in flush order preserved).
     * 
     * Messages that cannot be sent, or that arrive while others are waiting
     * to be reenqueued, are added to the reenqueue list.
     *
     * @param m
     * @param opts
     */
    public int xOnceQSendFromLog(IMgram m, Label opts)
    {
        synchronized(m_logMsgsExpectedIds)
        {
            m_logMsgsExpectedIds.remove(new Long(m.getGuarenteedTrackingNum()));
            // Waiters on this vector are woken only when no log messages remain outstanding.
            if(m_logMsgsExpectedIds.size() == 0)
                m_logMsgsExpectedIds.notifyAll();
            int status = 1;
            if(m_msgsToReenqueue.size() > 0)
            {
                if(DEBUG)
                    debug(this + ": Adding new message to log msg reenqueue list. guar = " + m.getGuarenteedTrackingNum());
                // Appended behind the earlier parked messages, so the flush order is preserved.
                m_msgsToReenqueue.add(m);
            }
            else
            {
                status = m_delegator.send(m, opts);
                // Statuses 0 and 2 are final; any other status parks the message for reenqueue.
                switch(status)
                {
                    case 0:
                    case 2:
                        break;
                    default:
                        m_msgsToReenqueue.add(m);
                }
            }
            // The result is 0 while any log message is still expected, 1 if anything is parked,
            // and otherwise this message's send status.
            if(m_logMsgsExpectedIds.size() > 0)
                return 0;
            if(m_msgsToReenqueue.size() > 0)
                return 1;
            return status;
        }
    }
    
    public final int send(IMgram mg, Label opts)
    {
        // Remote node contexts must never reach this path.
        if (m_isRemoteNode)
        {
            throw new EAssertFailure(m_delegator + ": send(IMgram, Label) " +
                                     "called for remote node CC");
        }
        // Dispatched through the delegator so that an overriding three-argument send is used.
        return m_delegator.send(mg, opts, (PublishLimiter)null);
    }
    /**
     * Accept an outgoing message for this client context; queue messages
     * are placed on the m_outQueue.
     */
    public int send (IMgram mg, Label opts, PublishLimiter pubLimiter)
    {
        if (m_isRemoteNode)
        {
            throw new EAssertFailure(m_delegator + ": send(IMgram, Label, " +
                                     "PublishLimiter) called for remote node " +
                                     "CC");
        }
        
        int retval = 0;
        boolean canDelay = false;
        if (mg.isQueueMessage())
        {            
            retval = sendQmsg(mg, opts, pubLimiter);            
        }
        else
        {            
            retval = sendInternal(mg, opts, pubLimiter, false, null);

            // Only pub-sub messages that are non-guaranteed, not request or reply, and of priority
            // 9 or below let the sender be signalled with delay; queue messages never do.
            if (!mg.isGuarenteed() && !mg.isRequest() && !mg.isReply() &&
                mg.getPriority() <= 9)
            {
                canDelay = true;
            }
        }
        
        //signal the outgoing message processor
        informAgentSender(canDelay);

        try
        {
            // If we are not the event posting processing thread, call this 
            // method to process expire messages.
            if (!s_logmgr.isEventPostProcessorThread(Thread.currentThread()))
                m_delegator.processExpiredMsgs();
        }
        catch (InterruptedException ie)
        {
            // Interrupt current thread status to be processed by top level.
            Thread.currentThread().interrupt();
        }
        return retval;
    }
    
    /** 
     * Enqueue the offloaded pub-sub message in the queue reserved for offloaded messages.
     * 
     * @param mgram message to enqueue
     * @return result of the offloaded queue's enqueue, or 0 if offloading is not allowed
     */
    public int enqueueOffloaded(IMgram mgram, long offloadConfirmOpIdx)
    { 
        int size = 0;
        if (m_groupSubCC != null)
        {
            synchronized(m_syncObj){
                // The pending-offload count drops in both branches, even when offloading is
                // refused and 0 is returned.
                m_msgsToBeAddedToOffloadedQueue--;
            }
            size = m_groupSubCC.enqueueOffloaded(mgram, offloadConfirmOpIdx);
            return size;
        }
        synchronized(m_syncObj)
        {
            m_msgsToBeAddedToOffloadedQueue--;
            if (!m_delegator.okToOffloadMessages()) {
                m_delegator.checkFTDNotifyEventRequired(false);
                return 0;
            }
            size = m_outQueue.getOffloadedPubSubQueue().enqueue(mgram, offloadConfirmOpIdx);
            // The restorer is checked under the same lock as the enqueue, so the enqueued message
            // is seen.
            startOffloadedMsgRestorer();
        }
        return size;
    }
    
    /**
     * Start's a OffloadedMsgRestorer thread for this base client context if one is not already running
     */
    protected void startOffloadedMsgRestorer()
    {
        synchronized (m_syncObj)
        {
            if (okToRestoreOffloadedMessages())
            {
                //check if existing thread has exited
                if (m_offloadedMsgRestorer != null && !m_offloadedMsgRestorer.isAlive()) {
                    m_offloadedMsgRestorer = null;
                    m_delegator.checkFTDNotifyEventRequired(false);
                }
                if (m_offloadedMsgRestorer == null) {
                    m_offloadedMsgRestorer = new OffloadedMsgRestorer(m_delegator, s_reg.getMsgSaver());
                    m_offloadedMsgRestorer.start();
                    m_groupOffloadCancelled = false;
                }
                // Any thread waiting on m_syncObj is woken even if a restorer was already running.
                m_syncObj.notifyAll();
            }
        }
    }

    public OffloadedPubSubMessage dequeueOffloaded()
    {
        OffloadedPubSubMessage offloadedMsg = null;

        synchronized(m_syncObj)
        {
            // dequeue from the offloaded pub-sub queue.
            offloadedMsg = m_outQueue.getOffloadedPubSubQueue().dequeue();

            if (offloadedMsg == null) {
                m_delegator.checkFTDNotifyEventRequired(false);
            }

            // Waiters on m_syncObj are woken once the offloaded queue has drained.
            if(m_outQueue.getOffloadedPubSubQueue().isEmpty()) {
                m_syncObj.notifyAll();
            }
        }
        return offloadedMsg;
    }

    public int completeOffloadedMessageRestore(OffloadedPubSubMessage offloadedMsg)
    {
        synchronized(m_syncObj)
        {
            return m_outQueue.getOffloadedPubSubQueue().completeMessageRestore(offloadedMsg);
        }
    }

    public MsgInfo retrieveBatch(long batchID)
    {
        MsgInfo result = null;
        synchronized(m_batchIDTable)
        {
            // Removing the entry means a batch can be retrieved only once; an unknown id yields
            // null.
            result = (MsgInfo)m_batchIDTable.remove(new Long(batchID));
        }
        return result;

    }

    public int batch(IMgram m, Label opts, PublishLimiter pubLimiter)
    {

        // Remote nodes, remote brokers and interbroker contexts bypass batching.
        if(m_delegator.isRemoteNode() || m_delegator.isRemoteBroker() || m_delegator.isInterbroker())
        {
            return m_delegator.send(m, opts, pubLimiter);
        }

        long batchIDL = m.getBrokerHandle().getBatchId();
        // A batch id of -1 means the message is not batched and is sent directly.
        if(batchIDL != -1)
        {
            synchronized(m_batchIDTable)
            {
                Long batchID = new Long(batchIDL);
                MsgInfo info = (MsgInfo) m_batchIDTable.get(batchID);
                // The first message of a batch builds the batch mgram; later ones are added to it.
                // Nothing is sent here, and 0 is returned.
                if(info == null)
                {
                    info = new MsgInfo();
                    info.m_mgram = MgramFactory.getMgramFactory().buildBatchMgram(m);
                    info.m_mgram.getBatchHandle().setAtomic(false);
                    info.m_opts = opts;
                    info.m_pubLimiter = pubLimiter;
                    if(m.isGuarenteed())
                    {
                        // The mask keeps the low 48 bits of the sequence number; for example,
                        // 0x0001000000000005 becomes 5.
                        info.m_mgram.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0x0000ffffffffffffL);
                    }
                    m_batchIDTable.put(new Long(batchIDL), info);
                }
                else
                {
                    info.m_mgram.getOperationHandle().addMgram(m);
                }
            }
            return 0;
        }

        return m_delegator.send(m, opts, pubLimiter);
    }

    public void processExpiredMsgs() throws InterruptedException
    {
        Vector expiredMsgs = null;
        Vector tempExpiredMsgs = null;

        expiredMsgs = m_outQueue.getExpiredMsgs();

        synchronized(expiredMsgs)
        {
            // Take a copy of the expired messages and clear the list; the
            // copy is handed to the delegator outside the lock.
            if(!expiredMsgs.isEmpty())
            {
                // The list is copied and cleared under its lock so the handler runs without
                // holding it, and each expired message is handed over once.
                tempExpiredMsgs = (Vector)expiredMsgs.clone();
                expiredMsgs.removeAllElements();
            }
        }

        if(tempExpiredMsgs != null)
            m_delegator.handleExpiredMsgs(tempExpiredMsgs);
    }

    private int sendQmsg(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        synchronized(m_syncObj)
        {
            // A null message returns 2, the same status used for a duplicate tracking number.
            if(m == null)
                return 2;

            if(DEBUG)
                debug(m_delegator + "got queue message to " +
                      (m.isSecure() ? m.getBrokerHandle().getLocalQueueName() : m.getSubject().toString()));

            try
            {
                // Per the debug text, -1 and 0 are disconnected or unregistered, 1 and 2 are
                // stopped or pending reconnect, and 6 to 8 are started. Any other state throws.
                switch(m_state)
                {
                    case -1:
                    case 0:
                        if(DEBUG)
                            debug(m_delegator + " DISCONNECTED or UNREGISTERED - rejecting the sent queue message");
                        return 1;
                    case 1:
                    case 2:
                        if(DEBUG)
                            debug(m_delegator + " STOPPED or PENDING_RECONNECT - rejecting the sent queue message");
                        // Non-stop messages are queued even while the context is stopped or
                        // pending reconnect.
                        if(opts.isNonStop())
                        {
                            m_outQueue.enqueue(m, pubLimiter);
                            break;
                        }
                        return 1;
                    case 6:
                    case 7:
                    case 8:
                        if(DEBUG)
                            debug(m_delegator + " STARTED - sending the queue message to out queue");
                        m_outQueue.enqueue(m, pubLimiter);
                        break;
                    default:
                        throw new EAssertFailure(m_delegator + ": invalid state in send(): " + m_state);
                }
                if(DEBUG)
                    debug(m_delegator + " accepted mgram" +
                          (m.isSecure() ? m.getBrokerHandle().getLocalQueueName() : " to " + m.getSubject().toString()));
                return 0;
            }
            catch(EDuplicateKey e)
            {
                // A duplicate is logged as an assert failure but not thrown; the caller sees 2.
                Throwable t = new EAssertFailure(m_delegator + ": duplicate tracking number: " +
                                                 m.getGuarenteedTrackingNum());
                BrokerComponent.getComponentContext().logMessage(t, 1);
                return 2;
            }
        }
    }
    
    private Map m_batchIDTable = new HashMap();
    
    /**
     * "Can Be Sent" API for checking queue and push admission control rules for a message
     * 
     * @param m
     * @param opts
     * @param pubLimiter
     */
    public int canBeSent(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
    	return sendInternal(m, opts, pubLimiter, true, null);
    }

}
