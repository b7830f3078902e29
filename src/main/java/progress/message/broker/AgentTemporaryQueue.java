/*
 * Adapts a TemporaryQueue to the broker's agent-queue interface and adds client delivery,
 * statistics and dispatch startup and shutdown from BaseAgentQueue. Messages enter through put or
 * enqueue, which accept only guaranteed messages, wake threads waiting on the queue and start
 * dispatching. Messages leave through dispatch, get or dequeue, and each delivery goes through
 * deliver. deliver looks up the client context in the registrar, sends the message and puts
 * rejected messages back. The TemporaryQueue object is the monitor for compound queue operations
 * and is handed out by getDequeueLock. start passes the registrar's dispatcher to dispatchStartup,
 * close calls dispatchShutdown, and m_state records each phase.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public class AgentTemporaryQueue 
    extends BaseAgentQueue
    implements IAgentQueue
{
    private String m_name;
    /**
     * Always "$Q." followed by m_name, built in initInstance; for example, name "tmp1" gives
     * "$Q.tmp1".
     */
    private String m_address;

    /**
     * Source of client contexts for delivery and of the admin session used to publish queue
     * notifications.
     */
    AgentRegistrar m_reg;
    
    /**
     * Set to 3 by start, to 4 while close runs and to 5 once close has finished.
     */
    private int m_state;
    /**
     * One Label created in initInstance and passed with every send in deliver.
     */
    private Label m_emptyLabel;
    
    /**
     * Backing store for all messages; its own monitor also guards multi-step sequences such as
     * dequeue-then-deliver and re-enqueue-then-notify.
     */
    TemporaryQueue m_queue;
    
    // property bits
    private boolean m_global;
    private boolean m_clustered;
    /**
     * Of the mode flags, only m_readExclusive is consulted here, by openReceiver; the others are
     * only stored and returned.
     */
    private boolean m_readOnly;
    private boolean m_readExclusive;
    private boolean m_writeOnly;
    private boolean m_writeExclusive;

    // Track JMS Non-Delayable Receivers.
    private int m_nonDelayableReceiverCount;

    public int m_DFLT_SAVE = 1400;
    
    /**
     * Stays -1 until setClientId is called.
     */
    private long m_clientId = -1;
    
    private boolean m_isFaultTolerant = false;
    
    /**
     * Sets the clientId of the BrokerClient that creates this queue.
     * @param id the client id
     */
    public void setClientId(long id)
    {
    	m_clientId = id;
    }
    
    /**
     * Gets the clientId of the BrokerClient that creates this queue.
     * @return the clientId, or -1 if none was set
     */
    public long getClientId() {
    	return m_clientId;
    }
    
    /**
     * Marks this queue as fault tolerant or not.
     * @param t true if the queue is fault tolerant
     */
    public void setFaultTolerant(boolean t)
    {
    	m_isFaultTolerant = t;
    }
    
    /**
     * Determines if this queue is fault tolerant or not
     */
    public boolean isFaultTolerant()
    {
    	return this.m_isFaultTolerant;
    }

    public AgentTemporaryQueue(String qName, TemporaryQueue tq,
    		AgentRegistrar reg) {
        // The debug name is built only when global debugging is on; otherwise the base class gets
        // null.
        super(DebugState.GLOBAL_DEBUG_ON ? ("AgentTemporaryQueue " + qName) : null);
        
        m_global = false;
        m_clustered = false;

        m_readOnly = false;
        m_readExclusive = false;

        m_writeOnly = false;
        m_writeExclusive = false;

        m_nonDelayableReceiverCount = 0;
        
        m_queue = tq;
        
        // Must come after m_queue is assigned, because initInstance registers a size listener on
        // m_queue.
        initInstance(qName, reg);
    }
    
   
    /** 
     * clear expired messages 
     */
    public synchronized void clearExpiredMsgs() throws InterruptedException
    {
    	// Holds this object's monitor, not m_queue's, while the backing queue removes expired
    	// messages.
    	m_queue.checkForExpiredMsgs();
    }

    /**
     * Does nothing for temporary queues.
     */
    public void onOutstandingLocalClientGetRequests()
    {
    }

    /**
     * Handles a receive (1), receive-no-wait (2) or browse (3) request.
     */
    public void get(long cid, short requestType, int count, 
    		boolean isRemoteGetRequest) {
        IMgram m = null;
        
        // Type 1 only records a pending request for later dispatch, type 2 tries one immediate
        // dequeue, and type 3 browses without removing anything; any other type is ignored.
        switch (requestType) {
            case 1:
                if (DEBUG)
                    debug("RCV request from CID:" + cid + ", Count:" + count);
                
                addRequest(cid, count, isRemoteGetRequest);
                break;
            case 2:
                if (DEBUG)
                    debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count);
                
                // Do a non-blocking dequeue and deliver the msg if dequeue success
                synchronized (m_queue) {
                    // Non-blocking dequeue: returns null at once when nothing is available for
                    // this client, unlike dequeueWait.
                    m = (IMgram)m_queue.dequeue(cid);
                    try {
                        // Notify the client whether the queue was empty
                        IClientContext cc = m_reg.getClient(cid);
                        // The client is told whether the queue was empty before any delivery is
                        // attempted, so it receives "queueEmpty" whenever m is null.
                        String subject = QueueUtil.getQueueClientSubject(cc.getUid(), 
                                cc.getAppid(), m == null ? "queueEmpty" : "queueNotEmpty");
                        Envelope env = new Envelope(new Message(subject));
                        m_reg.getAdminSession().publish(env, 0, false);
                        if (DEBUG) {
                            debug("Sent notification to:" + subject);
                        }
                        if (m != null) {
                            // Update delivered statistics if deliver is successful
                            long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
                            // A message with no recorded enqueue time counts 0 ms and adds nothing
                            // to the time-in-queue statistic.
                            long tmInQueue = enqTm > 0 ? System.currentTimeMillis() - enqTm : 0;
                            // A rejected delivery has already been put back by deliver and is left
                            // out of the delivered statistics.
                            boolean delivered = deliver(m, cid);
                            if (delivered) {
                                updateStatistic(m_queueDelvdPerSecStat, 1);
                                if (tmInQueue > 0)
                                    updateStatistic(m_timeInQueueStat, tmInQueue);
                            }
                        }
                    } catch(EClientNotRegistered e) {
                        // On a lookup, security or publish failure, the dequeued message goes back
                        // with its redelivery state kept.
                        m_queue.reenqueue(m, true);
                    } catch(ESecurityGeneralException e) {
                        m_queue.reenqueue(m, true);
                    } catch(EGeneralException e) {
                        m_queue.reenqueue(m, true);
                    }
                } 
                break;
            case 3:
                if (DEBUG)
                    debug("BROWSE request from CID:" + cid  + ", Count:" + count + ", for queue:" + getQueueName());
                try {
                    // Delivers up to count browsed messages, decrementing count for each; for
                    // example, count 5 with 3 browsable messages leaves count 2.
                    while (count > 0 && (m = (IMgram)m_queue.browse(cid)) != null) {
                        count--;
                        // Browsed guaranteed messages are marked reliable before they are sent,
                        // and browse deliveries update no statistics.
                        if (m.isGuarenteed()) {
                            m.setReliable();
                        }
                        deliver(m, cid);
                    }
                    // Sent only when the browse ran out of messages before count reached 0; a
                    // browse that exactly uses up count sends no end marker.
                    if (count > 0) {
                        IClientContext cc = null;
                        cc = m_reg.getClient(cid);

                        String uid = cc.getUid();
                        String appid = cc.getAppid();

                        Session sn = m_reg.getAdminSession();
                        Message reply = new Message();
                        reply.setSubject(QueueUtil.getQueueClientSubject(uid, appid, "endOfBrowse"));
                        try {
                            // A failure to publish the end-of-browse marker is ignored.
                            sn.publish(reply, 0, false);
                        } catch (EGeneralException ge) {
                        }
                    }
                } catch(EClientNotRegistered e) {
                } catch(ESecurityGeneralException e) {
                }
                break;
            default:
                break;
        }
    }

    public String getQueueName()
    {
        return m_name;
    }

    public String getQueueAddress()
    {
        return m_address;
    }

   /**
   * Restore the messages in the IndexedList to the queue.
   * @param unacked The list of unacked messages
   * @param preserveRedelivery If true, preserve the redelivery status
   *        of the message.  If false, reset the redelivery status
   *        of the message.
   *  @param notifyMsgEnqueued whether to notify the dispatcher
   */
    public void restore(IndexedList unacked, boolean preserveRedelivery,
        boolean notifyMsgEnqueued)
    {
        restore(unacked.elements(), preserveRedelivery,
            notifyMsgEnqueued);
    }

   /**
   * Restore the messages in the Enumeration to the queue.
   * @param enu The list of unacked messages
   * @param preserveRedelivery If true, preserve the redelivery status
   *        of the message.  If false, reset the redelivery status
   *        of the message.
   *  @param notifyMsgEnqueued whether to notify the dispatcher
   */
    public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued)
    {
        // An empty enumeration returns at once, so dispatching is not started either.
        if (!enu.hasMoreElements())
            return;
        // The enumeration is copied into an array so it can be walked from last to first.
        Vector v = new Vector();
        while (enu.hasMoreElements())
            v.addElement(enu.nextElement());
        // copy elements to array
        Object[] msgs = new Object[v.size()];
        v.copyInto(msgs);
        if (DEBUG)
            debug("restoring " + msgs.length + " messages to queue");
        // The whole re-enqueue pass runs under the queue lock, so no dequeue can interleave with
        // the restored messages.
        synchronized (m_queue) {
            for (int i = msgs.length-1; i >= 0; --i) {
                IMgram m = (IMgram)msgs[i];
                if (DEBUG)
                    debug("restoring " + m.getGuarenteedTrackingNum());
                m_queue.reenqueue(m, preserveRedelivery);
            }
        }
        // enable dispatching
        if (notifyMsgEnqueued) {
            initiateDispatching();
        }
    }

    public void unreserve(int size) {
        m_queue.unreserve(size);
    }

   /**
    * Individually acknowledges a single message.  Does nothing for
    * temporary queues.
    * @param tracking The unused tracking id
    * @param ackTracking The unused tracking id
    */
    public void acknowledge(long tracking, long ackTracking) {
    }

    public void clear() throws InterruptedException {
        m_queue.clear();
    }

    public synchronized void close()
    {
        // State stays 4 until dispatching and metrics are torn down, then becomes 5.
        m_state = 4;
        
        dispatchShutdown();

        cleanupMetrics();
        
        m_state = 5;
    }

    public void closeBrowse(long clientId) {
   		m_queue.closeBrowser(clientId);
    }

    public void closeReceiver(long clientId) {
   		m_queue.closeLocalJMSReceiver(clientId);
        // Besides closing the receiver, any get requests still pending for this client are
        // dropped.
        clearLocalRequests(clientId);
    }

    public IMgram dequeue(long clientId) throws InterruptedException
    {
        // Blocks until dequeueWait returns a message or null; interruption propagates as
        // InterruptedException.
        IMgram m = (IMgram)m_queue.dequeueWait(clientId);

        if (DEBUG)
        {
            if (m != null)
            {
                debug("Dequeued TKID:" + m.getGuarenteedTrackingNum()
                    + " for CID:" + clientId
                    + ", from Queue:" + getQueueName()
                    + ", Total Queue Size:" + m_queue.getCurrentTotalSize()
                    + ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());
            }
            else
            {
                debug("Dequeued NULL for CID:" + clientId
                    + ", from Queue:" + getQueueName());
            }
        }

        return m;
    }

   /**
   * Retrieves an reliable message using its tracking id.
   */
    public IMgram dequeueByTrackingNum(long trackingNum)
    {
        IMgram m = (IMgram)m_queue.dequeueByTrackingNum(trackingNum);

        if (DEBUG)
        {
            if (m != null)
            {
                debug("Dequeued TKID:" + m.getGuarenteedTrackingNum()
                    + ", from Queue:" + getQueueName()
                    + ", Total Queue Size:" + m_queue.getCurrentTotalSize()
                    + ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());
            }
            else
            {
                debug("Dequeued NULL, from Queue:" + getQueueName());
            }
        }

        return m;
    }

    /**
     * Returns how many messages were actually delivered, or 0 without dequeuing when the client is
     * unregistered or refuses queue messages.
     */
    public int dispatch(long clientId, int count, boolean forRemoteBroker) 
        throws InterruptedException
    {
        if (DEBUG) {
            debug("AgentQueue.dispatch: clientId = "+ clientId + ", count = " + count);
            debug("AgentQueue.dispatch: count of enqueued msgs = " + getTotalEnqueued());
        }

        try {
            IClientContext cc = m_reg.getClient(clientId);
            if(!cc.okToDispatchQueueMsgs(this))
                return 0;
        } catch(EClientNotRegistered cnre) {
            return 0;
        }
       
        int deliveredCount = 0;
        int i = 0;
        boolean delivered = false;

        synchronized (m_queue) {
            // i counts dequeued messages, not deliveries: with count 3 and one rejection, three
            // messages are taken but 2 is returned.
            while (i < count) {
                IMgram m = (IMgram)m_queue.dequeue(clientId);
                if (DEBUG)
                    debug("AgentQueue.dispatch: in loop, count of enqueued msgs = " + getTotalEnqueued());
                if (m != null) {
                    if (DEBUG)
                        debug("dequeued mgram " + m.getGuarenteedTrackingNum());
                    try {
                        long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
                        long tmInQueue = enqTm > 0 ? System.currentTimeMillis() - enqTm : 0;
                        delivered = deliver(m, clientId);
                        if (delivered) {
                            ++deliveredCount;
                            updateStatistic(m_queueDelvdPerSecStat, 1);
                            if (tmInQueue > 0)
                                updateStatistic(m_timeInQueueStat, tmInQueue);
                        }
                        if (DEBUG)
                            debug("mgram delivered = " + delivered + 
                                  ", delivery count = " + deliveredCount);
                    } catch(EClientNotRegistered e) {
                        if (DEBUG)
                            debug("client not registered, restoring to queue");
                        // deliver may already have re-enqueued a rejected message; this path
                        // covers the client disappearing between dequeue and send.
                        m_queue.reenqueue(m, true);
                    } catch(ESecurityGeneralException e) {
                        // On a security failure the message is logged and put back.
                        BrokerComponent.getComponentContext().logMessage(
                            "Security exception processing mgram: ", e, 1);
                        m_queue.reenqueue(m, true);
                    }
                    ++i;
                    continue;
                }
                if (DEBUG)
                    debug("dequeue returned null, delivery count = " + deliveredCount);
                // An empty queue ends the loop early with the deliveries counted so far.
                break;
            }
        }

        return deliveredCount;
    }

   /**
   * Enqueues a guaranteed message.
   */
    public void enqueue(IMgram m)
    {
        long size = 0 ;
        // Only guaranteed messages may enter a temporary queue; any other message is an assertion
        // failure.
        if (!m.isGuarenteed())
        {
            throw new EAssertFailure("Attemped to enqueue unguaranteed " +
            "message");
        }

        synchronized (m_queue)
        {
            m_queue.enqueue(m);
            
            // Get the size while we have the lock and while we can safely return the total
            // This is only used for debug.
            if (DEBUG)
            	size = m_queue.getCurrentTotalSize();
            
            // Wakes every thread waiting on the m_queue monitor now that a message is present.
            m_queue.notifyAll();
        }

        // Dispatching starts only once start has installed a dispatcher.
        if (m_dispatcher != null)
        {
            initiateDispatching(true);
        }

        //update the stats
        updateStatistic(m_queueRecvdPerSecStat, 1);

        if (DEBUG)
        {
            debug("Enqueued TKID:" + m.getGuarenteedTrackingNum() +
                ", PRI:" + m.getPriority() +
                ", Queue Size:" + size +
                (m.isJMSPersistent() ? " PERSISTENT" : ""));
        }
    }

    public boolean forceReserve(IMgram m) {
        return m_queue.forceReserve(m); 
    }

    public void forcedSave() {
    }
    
    public Object getDequeueLock() {
       return m_queue;
    }

    public synchronized int getNonDelayableReceiverCount() {
        return m_nonDelayableReceiverCount;
    }

    public int getMaxQueueSizeInKiloBytes()
    {
       return m_queue.getMaxQueueSizeInKiloBytes();
    }

    public long getMaxQueueSizeInBytes()
    {
        return m_queue.getMaxQueueSizeInBytes();
    }

    public int getQueueType()
    {
        // Fixed type code 1 for this queue kind.
        return 1;
    }

    public int getReceiverCount()
    {
        return m_queue.getLocalJMSReceiverCount();
    }

   /**
   * Returns the total number of enqueued messages.
   */
    public int getTotalEnqueued()
    {
        return m_queue.getCurrentEnqueuedCount();
    }

   /**
   * Returns the total size in bytes of all enqueued messages.
   */
    public long getTotalSize()
    {
        return m_queue.getCurrentTotalSize();
    }

   /**
   * Returns the timestamp of the oldest enqueued message.
   */
    protected long getOldestEnqueueTime()
    {
        return m_queue.getMinEnqueueTime();
    }

    public boolean isReadExclusive()
    {
        return m_readExclusive;
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public boolean isWriteExclusive()
    {
        return m_writeExclusive;
    }

    public boolean isWriteOnly()
    {
        return m_writeOnly;
    }

    public boolean isGlobal()
    {
        return m_global;
    }

    public boolean isClustered()
    {
        return m_clustered;
    }

    public void openBrowse(long clientId) throws 
    	progress.message.broker.parser.ParseException,
    	progress.message.broker.parser.TokenMgrError 
    {
    		m_queue.openBrowser(clientId, null);
    }
    
    public void openBrowse(long clientId, String selector) throws
    	progress.message.broker.parser.ParseException,
    	progress.message.broker.parser.TokenMgrError
    {
    		m_queue.openBrowser(clientId, selector);
    }

    public boolean openReceiver(long clientId) throws
    	progress.message.broker.parser.ParseException,
    	progress.message.broker.parser.TokenMgrError
    {
        // In read-exclusive mode, a new receiver is refused only while another receiver is open;
        // for example, if client 7 holds the receiver, 7 may reopen but 8 gets false.
        if (m_readExclusive && m_queue.getLocalJMSReceiverCount() > 0 &&
                    !m_queue.isLocalJMSReceiverOpen(clientId))
        {
            return false;
        }
        else
        {
            m_queue.openLocalJMSReceiver(clientId, null);
            return true;
        }
    }

    public boolean openReceiver(long clientId, String selector) throws
    	progress.message.broker.parser.ParseException,
    	progress.message.broker.parser.TokenMgrError
    {
        if (m_readExclusive && m_queue.getLocalJMSReceiverCount() > 0 &&
                    !m_queue.isLocalJMSReceiverOpen(clientId))
        {
            return false;
        }
        else
        {
            m_queue.openLocalJMSReceiver(clientId, selector);
            return true;
        }
    }

   /**
   * Enqueues the message; the sender is not used.
   */
    public void put(IMgram mgrm, long senderCid)
    {
        enqueue(mgrm);
    }

    public boolean reserve(IMgram m)
    {
        return m_queue.reserve(m);
    }

    public boolean reserve(int size) {
        return m_queue.reserve(size);
    }

   /**
   * Does nothing for temporary queues.
   * @param elems The list of unacked messages
   */
    public synchronized void restore(List elems)
    {
    }
    
    public void setFlowControl(boolean fc) {
    }

    public void setGlobal(boolean global)
    {
        m_global = global;
    }

    public void setClustered(boolean clustered)
    {
        m_clustered = false;
    }

    public void setMaxQueueSizeInBytes(long max)
    {
        m_queue.setMaxQueueSizeInBytes(max);
    }
    
    public void setMaxQueueSizeInKiloBytes(int max) {
        	m_queue.setMaxQueueSizeInKiloBytes(max);
    }

    public void setReadExclusiveMode(boolean mode)
    {
        m_readExclusive = mode;
    }

    public void setReadOnlyMode(boolean mode)
    {
        m_readOnly = mode;
    }

    public void setWriteExclusiveMode(boolean mode)
    {
        m_writeExclusive = mode;
    }

    public void setWriteOnlyMode(boolean mode)
    {
        m_writeOnly = mode;
    }

    public synchronized void start()
    {
        // The dispatcher comes from the registrar's queue processor; state 3 is set after
        // dispatching starts.
        dispatchStartup(m_reg.getQueueProc().getDispatcher());
        m_state = 3;
    }

    /**
     * Returns false only when the client rejects the message (status 1), after putting it back;
     * accepted (0) and discarded (2) both return true. Lookup and security exceptions propagate so
     * callers can re-enqueue.
     */
    private boolean deliver(IMgram m, long clientId)
        throws EClientNotRegistered, ESecurityGeneralException {
        
        
        // Get this client's info
        IClientContext cc = null;
        int sendStatus = 0;
        
        if (DEBUG)
            debug("Message sent as " +
                (m.isGuarenteed() ? "guaranteed" : "reliable"));
       
        cc = m_reg.getClient(clientId);
        
        if (DEBUG)
            debug("Sending mgram: " + m + " to client " + clientId);
        
        // With XONCE_RECOVERY on, the send goes through xOnceQSend instead of the plain send with
        // no publish limiter.
        if (!Config.XONCE_RECOVERY) {
            sendStatus = cc.send(m, m_emptyLabel, (PublishLimiter) null);
        } else {
        	sendStatus = cc.xOnceQSend(m, m_emptyLabel, true);
        }
        
        if (DEBUG) {
            String stat = null;
            switch (sendStatus) {
                case 0:
                    stat = "ACCEPTED";
                    break;
                case 2:
                    stat = "DISCARDED";
                    break;
                case 1:
                    stat = "REJECTED";
                    break;
                default:
                    stat = "UNKNOWN";
                    break;
            }
            debug("IMgram sent to CID: " + clientId + ", status = " + stat);
        }
        
        // Check for rejected messages.
        // These messages are restored into the queue.
        if (sendStatus == 1) {
            // reinsert rejected message for later delivery
            synchronized (m_queue) {
            	// Re-entering the m_queue monitor is allowed even when dispatch or get already
            	// holds it, because Java monitors are reentrant.
            	m_queue.reenqueue(m, true);
                m_queue.notifyAll();
            }
            return false;
        }

       return true;
    }

    public synchronized void decrementNonDelayableReceiverCount() {
        --m_nonDelayableReceiverCount;
    }

    /**
     * This counter and its decrement share this object's monitor; no lower or upper bound is
     * enforced.
     */
    public synchronized void incrementNonDelayableReceiverCount() {
       ++m_nonDelayableReceiverCount;
    }

    private void initInstance(String qName, AgentRegistrar reg)
    {
        
        m_name = qName;
        m_address = "$Q." + m_name;
        
        m_reg = reg;
        m_emptyLabel = new Label();
                    
        initMetrics();

        
        // register a listener to listen for queue statistics
        m_queue.setSizeChangeListener(new ISizeChangeListener() {
            public void onSizeChange() {
            	updateQueueStats();
            }
        });
    }
    
    /**
     * Returns the percentage of storage that is full for this queue.
     */
	public long getPercentageFull()
	{
		// Integer percentage of the byte limit in use; for example, 250 enqueued bytes of 1000
		// gives 25000 / 1000 = 25. A maximum of 0 throws ArithmeticException.
		return (m_queue.getCurrentEnqueuedSize() * 100) / m_queue.getMaxQueueSizeInBytes();
	}

   /**
    * Mutable int holder with no synchronization of its own.
    */
   class Counter 
   {
        private int m_value = 0;

        Counter(int value) 
        {
            m_value = value;
        }
        
        public void add(int add)
        {
            m_value += add;
        }
        
        public void subtract(int sub) 
        {
            m_value -= sub;
        }

        public void increment()
        {
            ++m_value;
        }

        public void decrement()
        {
            --m_value;
        }

        public int getIntValue() 
        {
            return m_value;
        }

        public String toString() 
        {
            return m_value + "";
        }
    }
}
