/*
 * Provides a QueueSender that holds up to a fixed number of unacknowledged messages in a sliding
 * window and resends the whole window while it stays full. Each message is stamped with a sequence
 * number and this sender's window ID. A receiver filtered on that ID passes acknowledged sequence
 * numbers to ack(), which trims the head of the window and wakes blocked threads. Blocked senders
 * wait one retry interval at a time and fail with a retry timeout after the configured count,
 * unless a window controller asks to continue. Bypass sends skip the window and use negative
 * sequence numbers; the ordered kind waits for its own ack.
 */
package progress.message.jimpl.channel;

import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.StreamMessage;
import javax.jms.TransactionRolledBackException;

import progress.message.client.prAccessor;
import progress.message.jclient.ChannelDuplicateDetectException;
import progress.message.jclient.ErrorCodes;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Session;
import progress.message.jimpl.channel.util.ChannelQueueSession;
import progress.message.util.DebugState;
import progress.message.util.LinkedList;
import progress.message.util.ListNode;
import progress.message.zclient.DebugObject;

/**
 * Extends DebugObject for the DEBUG and CALLBACK flags and the debug and callback output used
 * throughout.
 */
public class WindowedSender extends DebugObject implements QueueSender {
    
    //Sender Fields
    private int m_maxSize, m_maxRetryCount, m_retryCount, 
				m_bypassRetryCount;
    /**
     * Milliseconds each wait lasts before a resend; the send overloads without a time-to-live also
     * pass this value as the time-to-live.
     */
    private long m_retryInterval;
	/**
	 * m_elementCount must match the number of nodes in m_window and is changed only while holding
	 * both m_ackSyncObject and m_clearSyncObject. m_currentSequenceNumber is the number the next
	 * windowed message will carry, starting at 0.
	 */
	private int m_elementCount, m_currentSequenceNumber;
    /**
     * Once close() sets this, windowed sends return without sending and the waiting loops exit.
     */
    private boolean m_isClosed = false;
    
    /**
     * Unacknowledged windowed messages in send order; clear() replaces the list, so walks over it
     * run under m_clearSyncObject.
     */
    private LinkedList m_window;
    /**
     * m_ackSyncObject is signalled when window space frees or the state changes,
     * m_allAcksReceivedSyncObject when the window empties or the sender stops. Where the window
     * locks nest, they are always taken in the order ack, all-acks, clear.
     */
    private Object m_ackSyncObject = new Object();
    private Object m_allAcksReceivedSyncObject = new Object();
    private Object m_bypassAckSyncObject = new Object();
    /**
     * Set by ack() for the matching bypass number and cleared after each ordered bypass send
     * completes normally.
     */
    private boolean m_bypassAckReceived = false;
    /**
     * Sequence number for the next ordered bypass message; ack() treats any number of -3 or lower
     * as a bypass ack.
     */
    private int m_bypassSN = -3;
    
    /**
     * Carries every network send; close() closes it, and the property getters and setters delegate
     * to it.
     */
    private QueueSender m_sender;
    private QueueReceiver m_receiver;
    private Session m_receiverSession;
	/**
	 * Committed after each ordered bypass send while duplicate detect is on; set together with the
	 * UUID.
	 */
	private Session m_transactedSession;
    private String m_uuid;
	private long m_UUIDttl;
    private String m_channelID;
	/**
	 * Passed unchanged to the first duplicate-detect commit and replaced through
	 * setTransactionState.
	 */
	private int m_transactionState = 14;
    private Queue m_receiverQueue;
    /**
     * Identifies this window both in the message property and in the ack receiver's selector.
     */
    private Integer m_windowID;
    private Object m_clearSyncObject = new Object();
    private boolean m_isCleared = false;
	/**
	 * m_isStopped makes windowed sends and waits return early until start(). m_isContinued is set
	 * by continueTrying() and consumed by the next resend pass.
	 */
	private boolean m_isStopped = false;
	private boolean m_isContinued = false;
    
    //Static fields for WindowedSender class
    private static int s_nextWindowID = 0;
    
    /**
     * Instance-level map from this sender's window ID to itself; the entry is added in the
     * constructor and removed in close().
     */
    private Hashtable s_windowHash = new Hashtable();
    /**
     * Optional. When set, it is told of retry timeouts (status 0) and send failures (status 1),
     * and it can cancel or ask to continue.
     */
    private WindowController m_windowController;

    /**
     * The casts require the vendor Session and Queue implementations. The selector admits only
     * control messages that carry this window ID and channel type 2.
     */
    public  WindowedSender(QueueSender sender, int windowSize, int retryCount, 
            long retryInterval, javax.jms.Session receiverSession,
            Queue receiverQueue)
            throws JMSException {
        super(DebugState.GLOBAL_DEBUG_ON ? "WindowedSender" : null);
        m_maxSize = windowSize;
        m_maxRetryCount = retryCount;
        m_retryInterval = retryInterval;
        m_window = new LinkedList();
        m_sender = sender;
        // The shared counter hands out 0, 1, 2 and so on across all instances.
        m_windowID = new Integer(s_nextWindowID++);
		s_windowHash.put(m_windowID, this);
        // Receives only the control messages addressed to this window
        m_receiver = new progress.message.jimpl.QueueReceiver(
                (Session) receiverSession,
                (progress.message.jclient.Queue) receiverQueue, 
                "JMS_SonicMQ_windowID = " + m_windowID + 
                " AND " + "JMS_SonicMQ_channelType" +
                " = " + 2);
        m_receiver.setMessageListener(new AckMessageListener());
        m_receiverSession = (Session)receiverSession;
        // Started here so acks are delivered while sends block waiting for window space.
        m_receiverSession.start();
        m_receiverQueue = receiverQueue;        
    }
	
	/**
	 * Set the UUID of the duplicate detect to send with the next send
	 * request.
	 */
	public void setUUID(String uuid, long ttl, String channelID, 
        ChannelQueueSession transactedQueueSession) {
        // A non-null UUID makes ordered bypass sends commit m_transactedSession after each send;
        // only the first commit carries the UUID, ttl, transaction state and channel ID.
        m_uuid = uuid;
		m_UUIDttl = ttl;
		m_transactedSession = transactedQueueSession;
        m_channelID = channelID;
	}
    
    public void setTransactionState(int state)
    {
        m_transactionState = state;
    }
	
	public boolean isDuplicateDetect() {
		return m_uuid != null;
	}
    
    public void setRetryInterval(long milliseconds) {
        m_retryInterval = milliseconds;
    }
    
    public void setRetryCount(int count) {
        m_maxRetryCount = count;
    }
    
    public int getRetryCount() {
        return m_maxRetryCount;
    }
    
    public long getRetryInterval() {
        return m_retryInterval;
    }
    
    /**
     * After a send, this value is one more than the number the last windowed message carried.
     */
    int getLastSentSN() {
        return m_currentSequenceNumber;
    }
	
	/**
	 * Only moves the counter; the window is left as it is.
	 */
	void setSN(int sequenceNumber) {		
		restoreSender(sequenceNumber);
	}
    
    /**
     * Double dispatch: the visitor decides how to treat this sender, in its control role or its
     * fragment role.
     */
    void controlTraverse(ChannelVisitor v) {
        v.onControlSender(this);
    }
    
    void fragmentTraverse(ChannelVisitor v) {
        v.onFragmentSender(this);
    }
	
    void restoreSender(int sequenceNumber) {
        m_currentSequenceNumber = sequenceNumber;
    }
    
    /**
     * Drops every pending message without sending it. The sequence counter is rewound to one below
     * the oldest pending number, or to -1 if nothing is pending; with 5, 6 and 7 pending it
     * becomes 4. Senders blocked on a full window are then woken.
     */
    void clear() {
        synchronized(m_ackSyncObject) {
            synchronized (m_allAcksReceivedSyncObject) {
                synchronized (m_clearSyncObject) {
                    try {
                        ListNode head = m_window.head();
                        if (head != null) {
                            m_currentSequenceNumber =
                            ((Message)
                                head.obj
                            ).getIntProperty(
                                "JMS_SonicMQ_channelSequenceNumber"
                            ) - 1;
                        }
                        else {
                            m_currentSequenceNumber = -1;
                        }
                    }
                    catch (JMSException e) {
                        if (DEBUG)
                            e.printStackTrace();
                    }
                    m_window = new LinkedList();
                    m_elementCount = 0;
                    m_ackSyncObject.notifyAll();
                }
            }
        }
    }
	
	/**
	 * Zeroes both retry counters and wakes waiting senders, so each gets its full number of
	 * attempts again on its next loop.
	 */
	void resetAndRetry() {
		synchronized (m_ackSyncObject) {
			m_retryCount = 0;
			m_ackSyncObject.notifyAll();
		}
		synchronized (m_bypassAckSyncObject) {
			 m_bypassRetryCount = 0;
			 m_bypassAckSyncObject.notifyAll(); 
		}
	}
    
    /**
     * Wakes threads blocked on a full window and threads in waitForAllMessagesAcked; both check
     * m_isStopped and return without sending.
     */
    void stop() {
		if (DEBUG)
			debug("Stop called!");
        synchronized(m_ackSyncObject) {
            m_isStopped = true;
            m_ackSyncObject.notifyAll();
        }
        synchronized (m_allAcksReceivedSyncObject) {
            m_allAcksReceivedSyncObject.notifyAll();
			if (DEBUG)
				debug("Notified all acks received");
        }
    }
    
    /**
     * Only clears the flag; nothing is resent or woken.
     */
    void start() {
        synchronized (m_ackSyncObject) {
            m_isStopped = false;
        }
    }
    
    /**
     * The overloads without a time-to-live send persistently at default priority and use the retry
     * interval as the time-to-live.
     */
    public void send(Message msg) throws JMSException {
        sendInternal(null, msg, DeliveryMode.PERSISTENT, 
            Message.DEFAULT_PRIORITY, m_retryInterval);
    }
    
    public void send(Message msg, int deliveryMode, int priority, long timeToLive)
        throws JMSException {
        sendInternal(null, msg, deliveryMode, priority, timeToLive);
    }
    
    public void send(Queue queue, Message msg)
            throws JMSException {
        sendInternal(queue, msg, DeliveryMode.PERSISTENT, 
                Message.DEFAULT_PRIORITY, m_retryInterval);
    }
    
    public void send(Queue queue, Message msg, int deliveryMode, int priority, long timeToLive)
        throws JMSException {
        sendInternal(queue, msg, deliveryMode, priority, timeToLive);
    }
    
    /**
     * Destinations that are not queues are refused with an IllegalStateException.
     */
    public void send(Destination dest, Message msg, int deliveryMode, int priority, long timeToLive)
        throws JMSException {
        if (dest instanceof Queue)
            sendInternal((Queue)dest, msg, deliveryMode, priority, timeToLive);
        else
            throw new javax.jms.IllegalStateException("WindowedSender cannot send to Topic");
    }
    
    public void send(Destination dest, Message msg)
        throws JMSException {
        if (dest instanceof Queue)
            sendInternal((Queue)dest, msg, DeliveryMode.PERSISTENT, 
                Message.DEFAULT_PRIORITY, m_retryInterval);
        else
            throw new javax.jms.IllegalStateException("WindowedSender cannot send to Topic");
    }

    
    /**
     * Stamps the message, blocks while the window is full, appends the message to the window and
     * then sends it. The message stays in the window until it is acked, so a send dropped by flow
     * control or an invalid destination is repeated by the next resend of the window.
     */
    private void sendInternal(Queue queue, Message msg, int deliveryMode, 
            int priority, long ttl) throws JMSException {        
        ((progress.message.jimpl.Message) msg)
                .getProperties().put(
                        "JMS_SonicMQ_channelSequenceNumber", 
                        new Integer(m_currentSequenceNumber));
        ((progress.message.jimpl.Message) msg)
                .getProperties().put(
                        "JMS_SonicMQ_windowID", m_windowID);
        // A closed or stopped sender returns silently; the message has been stamped but is neither
        // queued nor sent.
        if (m_isClosed || m_isStopped)
            return;
        // Each pass waits up to one retry interval; if the window is still full, the whole window
        // is resent, which counts as one retry. With a retry count of 3 and no acks, three resends
        // happen and the fourth attempt fails with a retry timeout.
        while (m_elementCount >= m_maxSize){
            try {
                synchronized (m_ackSyncObject) {
                    try {
                        // Ended early by ack(), clear(), stop(), close() or resetAndRetry(), and
                        // otherwise by the timeout.
                        m_ackSyncObject.wait(m_retryInterval);        
                    } catch (InterruptedException e) {
                        throw JMSExceptionUtil.createJMSException(
                                prAccessor.getString("STR006"), "-24", e);
                    }
                }
                // Checked again because stop() and close() wake this wait.
                if (m_isClosed || m_isStopped)
                    return;
                if (m_elementCount >= m_maxSize) {
                    resendWindowedMsgs(queue, deliveryMode, priority, ttl);
                } 
            } catch (InvalidDestinationException e) {
                ;
            }
            catch (JMSException e) {
                // Error code -16 counts as flow control and the loop keeps waiting; any other
                // JMSException is wrapped as internal channel error -3006.
                if (!ErrorCodes.testException(e, -16)) {
                    JMSChannelException je = new JMSChannelException(
                            progress.message.jimpl.channel.util.prAccessor.getString("INTERNAL_ERROR"),
                            "-3006", e, false);
                    throw je;
                }
                else if (DEBUG) {
                    debug("Flow control exception, dropping message");
                }
            }
        }
    
        // A message enters the window only once there is room, so the resend count starts over.
        m_retryCount = 0;
        // Appended under both locks so that ack() and clear() never see a node without its count.
        synchronized(m_ackSyncObject) {
            synchronized(m_clearSyncObject) {
                m_window.append(msg);
                m_elementCount++;
            }
        }
        if (DEBUG)
            debug("sending data, SN: " + m_currentSequenceNumber);
        // Incremented after stamping, so consecutive messages carry n, n+1, n+2 and so on.
        m_currentSequenceNumber++;
    
        try {
            if (queue == null)
                m_sender.send(msg, deliveryMode, priority, ttl);
            else
                m_sender.send(queue, msg, deliveryMode, priority, ttl);
        }
        catch (InvalidDestinationException e) {
            ;
        }
        catch (JMSException e) {
            if (!ErrorCodes.testException(e, -16)) {
                JMSChannelException je = new JMSChannelException(
                        progress.message.jimpl.channel.util.prAccessor.getString("INTERNAL_ERROR"),
                        "-3006", e, false);
                throw je;
            }
            else if (DEBUG) {
                debug("Flow control exception, dropping message");
            }
        }
    }
    
    /**
     * Sends every pending message again in window order and counts one retry. Once the count
     * reaches the limit, it builds a retry timeout (-3001) and lets any window controller react
     * first. It resends instead of throwing only if continueTrying() was called during that
     * callback or the sender is closed.
     */
    private void resendWindowedMsgs(Queue queue, int deliveryMode, 
            int priority, long ttl) throws JMSException {
        ListNode node;
        Message resendMsg = null;
        // Held for the whole pass so that clear() and ack() cannot replace or trim the list during
        // the walk.
        synchronized(m_clearSyncObject) {
            // Check for cancel option in resend timeout case
            if (m_retryCount >= m_maxRetryCount) {
                JMSChannelException e = new JMSChannelException(
                        progress.message.jimpl.channel.util.prAccessor.getString("RETRY_TIMEOUT"),
                        "-3001", null, false);
                if (m_windowController == null) {
                    throw e;
                } else {
                    handleWindowControl(0, e);
                    // Check to see if continue was requested by the
                    // window controller
                    if (!m_isContinued && !m_isClosed){
                        
                        // No continue requested, so cancel
                        m_isContinued = false;
                        // Cancels through the controller and reports an implicit cancel (-3005) to
                        // the connection's exception listener before the timeout is thrown to the
                        // caller.
                        if (hasWindowController()) {
                            m_windowController.cancel();
                        }
                        ExceptionListener el = m_receiverSession.
                        	getJconnection().getExceptionListener();
                        if (el != null) {
                        	el.onException(JMSExceptionUtil.createJMSException(
                        			progress.message.jimpl.channel.util.prAccessor.getString("IMPLICIT_CANCEL"),
                        			"-3005", e));
                        }
                        throw e;
                    }
                }
            }
            
            // Null entries are skipped; each resend keeps the sequence number and window ID
            // stamped on the first send.
            for(node = m_window.head(); node != null; node = node.next()) {
                resendMsg = (Message)node.obj;
                if (resendMsg != null) {
                    try {
                        if (DEBUG) {
                            debug("Resending message SN: " +
                                    resendMsg.getIntProperty(
                                    "JMS_SonicMQ_channelSequenceNumber"));
                        }
                        if (queue == null)
                            m_sender.send(resendMsg, deliveryMode, priority, ttl);
                        else
                            m_sender.send(queue, resendMsg, deliveryMode, priority, ttl);
                    }
                    catch (InvalidDestinationException e) {
                        ;
                    }
                    catch (JMSException e) {
                        // Only flow control (-16) is tolerated here; anything else aborts the pass
                        // as internal error -3006.
                        if (!ErrorCodes.testException(e, -16)) {
                            JMSChannelException je = new JMSChannelException(
                                    progress.message.jimpl.channel.util.prAccessor.getString("INTERNAL_ERROR"),
                                    "-3006", e, false);
                            throw je;
                        }
                        else if (DEBUG) {
                            debug("Message dropped due to flow control");
                        }
                    }
                }
            }
            // Check to see if continue was requested
            if (m_isContinued) {
                
                // Reset retry count and return without incrementing
                m_retryCount = 0;
                m_isContinued = false;
            } else {
                
                // Increment retry count if continue was not called
                m_retryCount++;
            }    
        }            
    }
    
    
    /**
     * Reports status 1 to the window controller with the linked cause when there is one, otherwise
     * with the channel exception itself, then always rethrows the channel exception.
     */
    private void handleJMSException(JMSChannelException e) 
			throws JMSException
    {
        if (DEBUG) {
            debug("Got JMSException in Windowed Sender");
            e.printStackTrace();
        }
        Exception ex = e.getLinkedException();
        if (ex != null){
            handleWindowControl(1, ex);
        }
        else{
            handleWindowControl(1, e);
        }
        throw e;
    }
    
    /**
     * Without a controller, nothing happens.
     */
    private void handleWindowControl(int status, Exception e) {
        if (hasWindowController()) {
            m_windowController.windowControl(status, e);
        }
    }
    
    private boolean hasWindowController() {
        return m_windowController != null;
    }

    /**
     * The next resend pass sees this flag, zeroes the retry count instead of incrementing it, and
     * clears the flag.
     */
    void continueTrying() {
        m_isContinued = true;
    }

    /**
     * Forwards to the four-argument form with no explicit queue, sending persistently at default
     * priority with the retry interval as time-to-live.
     */
    synchronized void sendBypassAll(Message msg) throws JMSException {
    	
    	sendBypassAll(null, msg, DeliveryMode.PERSISTENT, 
                Message.DEFAULT_PRIORITY, m_retryInterval);
    }
	
    synchronized void sendBypassAll(Message msg, int deliveryMode, int priority, long ttl)
        throws JMSException {
    	
    	sendBypassAll(null, msg, deliveryMode, priority, ttl);
    }
	
	synchronized void sendBypassDupDetectOrder(Message msg) throws JMSException 
	{
		sendBypassDupDetectOrder(null, msg, DeliveryMode.PERSISTENT, 
			                        Message.DEFAULT_PRIORITY, m_retryInterval);
	}
    
	/**
	 * Sends one message outside the window with the current bypass sequence number and waits for
	 * its specific ack, resending after each retry interval. Being synchronized on the sender,
	 * ordered bypass sends run one at a time. With a retry count of 3, the message is sent at most
	 * four times before a retry timeout (-3001).
	 */
	synchronized void sendBypassDupDetectOrder(Queue queue, Message msg, int deliveryMode, 
			                                   int priority, long timeToLive) throws JMSException {

		// Captured once, so only the first commit in the retry loop carries the duplicate-detect
		// information.
		boolean sendDupDetect = isDuplicateDetect();
		synchronized (m_bypassAckSyncObject) {
			((progress.message.jimpl.Message) msg)
            	.getProperties().put(
                        "JMS_SonicMQ_channelSequenceNumber", 
                        new Integer(m_bypassSN));
        	((progress.message.jimpl.Message) msg)
            	.getProperties().put(
                        "JMS_SonicMQ_windowID", m_windowID);
        	while (m_bypassRetryCount <= m_maxRetryCount && 
            		!m_bypassAckReceived) {
	        	try {
                    if (queue == null)
                        m_sender.send(msg, deliveryMode, priority, timeToLive);
                    else
                        m_sender.send(queue, msg, deliveryMode, priority, timeToLive);
	                
					if (isDuplicateDetect()) {

						// The first commit carries the full duplicate detect
						// information; later commits are plain commits.
						
						if (sendDupDetect) {
							m_transactedSession.commit(m_uuid, m_UUIDttl, true, m_transactionState, m_channelID);
							sendDupDetect = false;
						}
						else {
							m_transactedSession.commit();
						}
					}
                	
	            }
				catch (TransactionRolledBackException e) {
					JMSException result = new ChannelDuplicateDetectException (e.getMessage());
					result.setLinkedException (e);
					throw result;
				}
	            catch (InvalidDestinationException e) {
	                ;
	            }
	            catch (JMSException e) {
	                // Flow control falls through to the wait and a retry; other errors keep their
	                // message and code inside a channel exception.
	                if (!ErrorCodes.testException(e, -16)) {
	                    JMSChannelException ce = new JMSChannelException(
	                            e.getMessage(), e.getErrorCode(), e, false);
	                    throw ce;
	                }
	            }
	            try {
	            	// The monitor is held until here, so ack() can record the ack only while this
	            	// wait has released it.
	            	m_bypassAckSyncObject.wait(m_retryInterval);
					// A wait that ends without the ack counts one attempt; resetAndRetry() can
					// also end the wait, after zeroing the counter.
					if (!m_bypassAckReceived) {
						m_bypassRetryCount++;
					}
                }
                catch (InterruptedException e) {
	                    throw JMSExceptionUtil.createJMSException(
	                            prAccessor.getString("STR006"), "-24", e);
                }
        	}
        
			if (m_bypassRetryCount > m_maxRetryCount) {
	        	JMSChannelException e = new JMSChannelException(
	            		progress.message.jimpl.channel.util.prAccessor.getString("RETRY_TIMEOUT"),
	                    "-3001", null, false);
	        	throw e;
			}
		}
    // Reset only on normal exit, ready for the next ordered bypass message.
    m_bypassRetryCount = 0;
    m_bypassAckReceived = false;
    }
    
    /**
     * Fire-and-forget send with sequence number -2: no window entry, no ack wait and no retry. An
     * invalid destination and flow control are ignored; other errors go to the window controller
     * and are rethrown through handleJMSException.
     */
    void sendBypassAll(Queue queue, Message msg, int deliveryMode, int priority, long ttl)
        throws JMSException {
    	((progress.message.jimpl.Message) msg)
    		.getProperties().put(
                    "JMS_SonicMQ_channelSequenceNumber", 
                    new Integer(-2));
    	((progress.message.jimpl.Message) msg)
    		.getProperties().put(
                    "JMS_SonicMQ_windowID", m_windowID);
    	try {
            if (queue == null)
                m_sender.send(msg, deliveryMode, priority, ttl);
            else
                m_sender.send(queue, msg, deliveryMode, priority, ttl);
    	}
        catch (InvalidDestinationException e) {
            ;
        }
        catch (JMSException e) {
            if (!ErrorCodes.testException(e, -16)) {
                JMSChannelException ce = new JMSChannelException(
                        e.getMessage(), e.getErrorCode(), e, false);
                handleJMSException(ce);
            }
	    }
	    
    }

    /**
     * Empties the window as if every message were acked, which also rewinds the sequence counter,
     * then releases waitForAllMessagesAcked.
     */
    void allMessagesAcked() {
        clear();
        synchronized (m_allAcksReceivedSyncObject) {
            m_allAcksReceivedSyncObject.notifyAll();
        }
    }

    /**
     * Blocks until the window is empty, resending it after each retry interval that ends with
     * messages still pending, so the same retry limit and controller handling apply. Returns early
     * when the sender is closed or stopped. It resends while holding the all-acks monitor, which
     * fits the ack, all-acks, clear lock order.
     */
    void waitForAllMessagesAcked(int deliveryMode, int priority, long ttl) 
            throws JMSException {
        m_retryCount = 0;
        if (DEBUG)
            debug("Waiting for all messages acked");
        synchronized (m_allAcksReceivedSyncObject) {
            while (m_elementCount != 0 && !m_isClosed && !m_isStopped) {
                try {
                    m_allAcksReceivedSyncObject.wait(m_retryInterval);
                    if (m_isClosed || m_isStopped) {
                        if (DEBUG)
                            debug("Connection stopped or closed, returning");
                        return;
                    }
                    if (DEBUG)
                        debug("All Acks received notified. Element Count: " + 
                                m_elementCount);     
                    if (m_elementCount != 0) {
                        resendWindowedMsgs(null, deliveryMode, priority, ttl);
                    }
                } catch (InterruptedException e) {
                    throw JMSExceptionUtil.createJMSException(
                            prAccessor.getString("STR006"), "-24", e);
                }
            }
        }
    }

    /**
     * Handles one acknowledged sequence number. Numbers of -3 or lower belong to ordered bypass
     * messages. Other acks are cumulative: an ack equal to the head removes the head, an ack ahead
     * of the head removes entries up to it, and an older ack is ignored.
     */
    void ack(int sequenceNumber) {
		if (sequenceNumber <= -3) {
			synchronized (m_bypassAckSyncObject) {
				// Any other bypass number is ignored as a late or repeated ack.
				if (sequenceNumber == m_bypassSN) {
					m_bypassAckReceived = true;
					m_bypassAckSyncObject.notifyAll();
					// Only the matching ack moves the counter one lower, so the next bypass message
					// carries a fresh number: -3, then -4, and so on.
					m_bypassSN--;
				}
		}
		return;
		}
        synchronized (m_ackSyncObject) {
            synchronized (m_allAcksReceivedSyncObject) {
                synchronized (m_clearSyncObject) {
                    // An ack for an empty window changes nothing and notifies no one.
                    ListNode node = m_window.head();
                    int currentAck = 0;
                    if (node != null) {
                        try {
                            currentAck =
                            ((Message) 
                                node.obj
                            ).getIntProperty(
                                "JMS_SonicMQ_channelSequenceNumber"
                            );
                            if (DEBUG)
                                debug("Current ack is: " + currentAck);
                        }
                        catch (JMSException e) {
                            if (DEBUG)
                                e.printStackTrace();
                        }
                        if (sequenceNumber == currentAck) {
                            if (DEBUG)
                                debug("ack is equal to my currentAck");
                            m_window.remove(node);
                            m_elementCount--;
                            m_ackSyncObject.notifyAll();
                        }
                        else {
                            if (sequenceNumber > currentAck) {
                                if (DEBUG)
                                    debug("Ack is in the future");
                                int count = 0;
                                // Removes entries from the head through the acked number, capped
                                // at the window size. With head 5 and ack 7, 7 - 5 + 1 = 3 entries
                                // are removed (5, 6, 7); an ack of 20 on a window of 4 removes all
                                // 4.
                                int removeCount = sequenceNumber - currentAck+1;
                                removeCount = removeCount > m_elementCount? m_elementCount : removeCount;
                                while (count < removeCount) {
                                    m_window.remove(m_window.head());
                                    if (DEBUG)
                                        debug("removed message");
                                    m_elementCount --;
                                    m_ackSyncObject.notifyAll();
                                    count++;
                                }
                            }
                            else {
                                if (DEBUG)
                                    debug("Ack is in the past");
                            }
                        }
                        // Wakes waitForAllMessagesAcked once nothing is pending.
                        if (m_elementCount == 0) {
                            m_allAcksReceivedSyncObject.notifyAll();
                        }
                    }
                }
            }
        }
    }
    
    void setWindowController(WindowController wc) {
        m_windowController = wc;
    }
    
    public Queue getQueue() throws JMSException { 
        return m_sender.getQueue();
    }
    
    /**
     * Returns the underlying sender's queue, since this sender only sends to queues.
     */
    public Destination getDestination() throws JMSException {
        return m_sender.getQueue();
    }
    
    /**
     * Done under m_ackSyncObject, so blocked senders wake only after the flag is set; they then
     * return without sending.
     */
    public void close() throws JMSException {
        synchronized (m_ackSyncObject) {
	        s_windowHash.remove(m_windowID);
        	m_sender.close();
            m_isClosed = true;
            m_ackSyncObject.notifyAll();            
        }
    }
    
    public int getDeliveryMode() throws JMSException {
        return m_sender.getDeliveryMode();
    }
    
    public boolean getDisableMessageID() throws JMSException {
        return m_sender.getDisableMessageID();
    }
    
    public boolean getDisableMessageTimestamp() throws JMSException {
        return m_sender.getDisableMessageTimestamp();
    }
    
    public int getPriority() throws JMSException {
        return m_sender.getPriority();
    }
    
    public long getTimeToLive() throws JMSException {
        return m_sender.getTimeToLive();
    }
    
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        m_sender.setDeliveryMode(deliveryMode);
    }
    
    public void setDisableMessageID(boolean messageId) throws JMSException {
        m_sender.setDisableMessageID(messageId);
    }
    
    public void setDisableMessageTimestamp(boolean disable) throws JMSException {
        m_sender.setDisableMessageTimestamp(disable);
    }
    
    public void setPriority(int priority) throws JMSException {
        m_sender.setPriority(priority);
    }
    
    public void setTimeToLive(long ttl) throws JMSException {
        m_sender.setTimeToLive(ttl);
    }
    
    /**
     * Listener on the filtered ack receiver. Each ack is a stream message whose second int is the
     * acknowledged sequence number.
     */
    class AckMessageListener implements MessageListener {
        public void onMessage(Message msg) {
            try {
                StreamMessage sm = (StreamMessage) msg;
                // Read only to move past it to the sequence number.
                sm.readInt(); 
                int sequenceNumber = sm.readInt();
                if (isCallback()) {
                    myCallback("Ack received. SN: " + sequenceNumber, 1, null);
                }
                ack(sequenceNumber);
            }
            catch (JMSException e) {
                if (isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	boolean isStopped() {
		return m_isStopped;
	}
    
    /**
     * Give the inner ack listener the inherited CALLBACK and DEBUG flags.
     */
    boolean isCallback() {	
        return CALLBACK;
    }
    
    boolean isDebug() {
        return DEBUG;
    }
    
    private void myCallback(String debugMessage, int type, Object obj) {
        callback(debugMessage, type, obj);
    }
    
} //end WindowedSender
