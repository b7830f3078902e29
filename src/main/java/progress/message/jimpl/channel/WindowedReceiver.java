/*
 * Turns a plain queue receiver into a sliding-window receiver for sequenced channel fragments.
 * Each message carries a channel sequence number, and putInWindow files fragments into a ring of
 * windowSize slots: duplicates are re-acknowledged, early fragments are buffered, and in-order
 * fragments are released. Data is either pulled with receive(), which polls the wrapped receiver
 * in retry-interval steps and escalates to the window controller when retries run out, or pushed
 * through AsyncSlidingWindow once a listener is set and start() has been called. Both paths share
 * m_lastGoodAckPos and m_cachedReceives: putInWindow updates them and the delivery code drains
 * them, sending acks through the ack sender. Calls to synAckReceived and ackSynAckReceived, and
 * every ack that is sent, are reported to the registered internal listeners.
 */
package progress.message.jimpl.channel;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;

import progress.message.jclient.DeliveryMode;
import progress.message.jclient.ErrorCodes;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LinkedList;
import progress.message.util.ListNode;
import progress.message.zclient.DebugObject;

public class WindowedReceiver 
extends DebugObject
implements QueueReceiver {

    private QueueReceiver m_receiver;
    private QueueSender   m_ackSender;
    private QueueSender   m_controlSender;
    private Session       m_session;
    private int           m_windowSize;
    private int           m_maxRetryCount;
    private int           m_retryCount;
    private long          m_retryInterval;
    /**
     * Ring of slots, one per window position; each slot holds a buffered fragment and its sequence
     * number, and empty slots report sequence number -1 and window ID -1.
     */
    private LinkedList<MessageContainer>  m_ackList;
    /**
     * Slot of the highest fragment delivered in order; the next expected fragment is its sequence
     * number plus one.
     */
    private ListNode<MessageContainer>    m_lastGoodAckPos;
    /**
     * Count of buffered fragments directly after m_lastGoodAckPos with consecutive sequence
     * numbers, ready to hand out without another poll.
     */
    private int           m_cachedReceives = 0;
    private Vector<InternalChannelListener> m_listeners = new Vector<InternalChannelListener>();
    private WindowController m_windowController;
    private boolean       m_ackSynAckReceived  = false;
    private Object        m_ackSynAckSyncObject = new Object();
    private boolean       m_isClosed = false;
    private boolean       m_isContinued = false;
    /**
     * Starts true, so the asynchronous listener drops every message until start() is called;
     * receive() ignores this flag.
     */
    private boolean       m_isStopped = true;
    
    public WindowedReceiver(QueueReceiver receiver,
                            int windowSize,
                            int retryCount,
                            long retryInterval,
                            Session s,
                            QueueSender ackSender)
    throws JMSException {
        super(DebugState.GLOBAL_DEBUG_ON ? "WindowedReceiver" : null);
        m_receiver = receiver;
        m_windowSize = windowSize;
        m_maxRetryCount = retryCount;
        m_retryInterval = retryInterval;
        m_ackList = new LinkedList();
        // Builds exactly m_windowSize empty containers before the ring is closed.
        for (int count = 0; count < m_windowSize; count++) {
            m_ackList.append(new MessageContainer());
        }

        // make the list circular
        m_ackList.append(m_ackList.head()); 
        m_lastGoodAckPos = m_ackList.head();
        m_session = s;
        m_ackSender = ackSender;
        m_controlSender = ackSender;
    }
    
    public void setRetryInterval(long milliseconds) {
        m_retryInterval = milliseconds;
    }
    
    public void setRetryCount(int count) {
        m_maxRetryCount = count;
    }

    public Message receive(long timeout) throws JMSException {
        throw new EAssertFailure("Synchronous receive with a timeout"+
                                 " is not implemented in WindowedReceiver");
    }
    
    /**
     * Acknowledges the last in-order fragment persistently and with no expiration, unlike the
     * regular acks sent by sendAck(int, int).
     */
    public void ackLastMessage() 
    throws JMSException {
        if (DEBUG) {
            debug("Sending last ack: " + getSN(m_lastGoodAckPos));
        }
        try {
            
            // Any send failure is rewrapped as a JMSChannelException that keeps the original
            // message and error code.
            sendAck(getSN(m_lastGoodAckPos), getWindowID(m_lastGoodAckPos),
                    false, true);
        } catch (JMSException e) {
                JMSException je = new JMSChannelException(e.getMessage(),
                        e.getErrorCode(),
                        e,
                        false);
                throw je;
            }
    }

    /**
     * Consumed by receive() once retries are exhausted: instead of cancelling the window, the flag
     * is cleared and the retry count reset to zero, so polling goes on.
     */
    void continueTrying() {
        m_isContinued = true;
    }
    
    public Message receive() throws JMSException {
        Message resultMsg = null;
        boolean continueReceive;
        
        // Buffered fragments are served first; the slot about to be left is acknowledged before
        // advancing, so each call acks the fragment returned by the previous call.
        if (m_cachedReceives > 0) {
            try {
                sendAck(getSN(m_lastGoodAckPos), getWindowID(m_lastGoodAckPos));
            } catch (JMSException e) {
                // Error -16 is tolerated so that a failed ack does not stop delivery of an already
                // buffered fragment.
                if (!ErrorCodes.testException(e, -16)) {
                    JMSChannelException je = new JMSChannelException(prAccessor.getString("INTERNAL_ERROR"),
                            "-3006",
                            e,
                            false);
                    throw je;
                }
            }
            m_lastGoodAckPos = m_lastGoodAckPos.next();
            resultMsg = getMessage(m_lastGoodAckPos);
            m_cachedReceives--;
            return resultMsg;
        }
        
        do {
            resultMsg = null;
            
            while (resultMsg == null) {
                // m_retryCount grows by one for each empty poll and is reset by putInWindow
                // whenever any message arrives, so this trips after more than m_maxRetryCount
                // consecutive empty intervals.
                if (m_retryCount > m_maxRetryCount) {
                    
                    JMSChannelException e = new JMSChannelException(prAccessor.getString("RETRY_TIMEOUT"),
                            "-3001",
                            null,
                            false);
                    
                    if (m_windowController == null) {
                        throw e;
                    }
                    
                    // The window controller first gets status 0 with the retry-timeout error,
                    // which can call continueTrying or close before the decision below.
                    handleWindowControl(0, e);
                    
                    // Neither continued nor closed: the window is cancelled, the connection's
                    // exception listener (if any) is told, and the -3005 error is thrown to the
                    // caller.
                    if (!m_isContinued && !m_isClosed) {
                        m_windowController.cancel();
                        ExceptionListener el = 
                            ((progress.message.jimpl.Session) m_session).getJconnection().getExceptionListener();
                        JMSException je = JMSExceptionUtil.createJMSException(prAccessor.getString("IMPLICIT_CANCEL"), "-3005", e);
                        if (el != null) {
                            el.onException(je);
                        }
                        throw je;
                    } else {
                        if (m_isContinued) {
                            m_isContinued = false;
                            m_retryCount = 0;
                        }
                    }
                }
                if (DEBUG) {
                    debug("Receiving synchronous data");
                }
                try {
                    // Waits at most one retry interval; null means the interval passed with no
                    // message.
                    resultMsg = m_receiver.receive(m_retryInterval);
                } catch (JMSException e) {
                    JMSChannelException je = new JMSChannelException(prAccessor.getString("INTERNAL_ERROR"),
                            "-3006",
                            e,
                            false);
                    throw je;
                }
                if (resultMsg == null) {
                    m_retryCount++;
                } 
            }
            
            try {
                // Loops again while putInWindow reports that the message was a duplicate or was
                // buffered out of order, so only an in-order fragment or a message with sequence
                // number -2 or -3 or lower is returned.
                continueReceive = putInWindow(resultMsg);
            } catch (JMSException e) {
                continueReceive = false;
                // A -16 failure ends the loop and returns the message anyway; any other error
                // becomes an internal -3006 error.
                if (!ErrorCodes.testException(e, -16)) {
                    JMSChannelException je = new JMSChannelException(prAccessor.getString("INTERNAL_ERROR"),
                            "-3006",
                            e,
                            false);
                    throw je;
                } 
            }

        } while (continueReceive);
        
        return resultMsg;
    }
    
    /**
     * Reports status 1 to the window controller with the underlying cause when one is linked, then
     * rethrows the channel exception.
     */
    private void handleJMSException(JMSChannelException e)
    throws JMSException {
        Exception ex = e.getLinkedException();
        if (ex != null) {
            handleWindowControl(1, ex);
        } else {
            handleWindowControl(1, e);
        }
        throw e;
    }
    
    private void handleWindowControl(int status, Exception e) {
        if (m_windowController != null) {
            m_windowController.windowControl(status, e);
        }
    }
    
    /**
     * Returns true when the caller should keep receiving because nothing can be delivered yet, and
     * false when msg should be handed out now.
     */
    private boolean putInWindow(Message msg)
    throws JMSException {
        boolean continueReceive = false;        
        // Any arrival, even a duplicate, counts as progress and clears the retry counter.
        m_retryCount = 0;
        int sequenceNumber = msg.getIntProperty("JMS_SonicMQ_channelSequenceNumber");
        
        if (DEBUG) {
            debug("Received message, Sequence number is: " + sequenceNumber);
        }
        
        // Sequence number -2 is delivered directly without touching the window or sending an ack.
        if (sequenceNumber == -2) {
            return false;
        }
        
        // Sequence numbers of -3 and below are acknowledged with their own number and window ID
        // and delivered without entering the window.
        if (sequenceNumber <= -3) {
            int windowID = 
                msg.getIntProperty("JMS_SonicMQ_windowID");
            sendAck(msg.getIntProperty("JMS_SonicMQ_channelSequenceNumber"), windowID);
            return false;
        }
        
        int currentSequenceNumber               = getSN(m_lastGoodAckPos);
        int currentWindowID                     = getWindowID(m_lastGoodAckPos);
        getSN(m_lastGoodAckPos.next());
        getSN(m_lastGoodAckPos.prev());
        
        if (DEBUG) {
            debug("Current Sequence number is: " + currentSequenceNumber);
        }
    
        // Duplicate or already delivered, for example fragment 4 arriving when 5 is current;
        // re-acking the current position lets the sender learn how far the receiver got.
        if (sequenceNumber <= currentSequenceNumber) {
            if (DEBUG) {
                debug("data is duplicated");
            }
            continueReceive = true;
            sendAck(currentSequenceNumber, currentWindowID);
        } else if (currentSequenceNumber < sequenceNumber - 1) {
            if (DEBUG) {
                debug("data has been skipped");
            }
            int diff = sequenceNumber - currentSequenceNumber;
            ListNode<MessageContainer> pos = m_lastGoodAckPos;
            
            // Fragments further ahead than the window can hold are dropped, and the sender has to
            // resend them later.
            if (diff > m_windowSize) {
                if (DEBUG) {
                    debug("Message received outside of window, dropping");
                }
                return true;
            }
            
            // Walking the ring: if the walk comes back to the last good slot, the fragment would
            // overwrite it, so it is dropped.
            for (int count=0; count < diff; count++) {
                pos = pos.next();
                if (pos == m_lastGoodAckPos) {
                    return true;
                }
            }
            
            setSN(pos, sequenceNumber);
            setMessage(pos, msg);
            continueReceive = true; 
        } else if (sequenceNumber - 1 == currentSequenceNumber) {
            if (DEBUG) {
                debug("Fragment in order");
            }
            // Fragment 0 is the first one expected (empty slots start at -1), so nothing is acked
            // for it; later in-order fragments ack the previous position, the fragment delivered
            // before them.
            if (sequenceNumber > 0) {
                sendAck(currentSequenceNumber, currentWindowID);
            }
            m_lastGoodAckPos = m_lastGoodAckPos.next();
            setMessage(m_lastGoodAckPos, msg);
            setSN(m_lastGoodAckPos, sequenceNumber);
            
            ListNode<MessageContainer> currentPos = m_lastGoodAckPos;
            m_cachedReceives = 0;
            
            // Counts buffered fragments that now follow on directly: with 6 just stored and slot 7
            // holding 7 from an earlier gap, m_cachedReceives becomes 1. A slot still holding an
            // older sequence number breaks the chain.
            while (getSN(currentPos) == getSN(currentPos.next()) - 1) {
                currentPos = currentPos.next();
                m_cachedReceives++;
            }
            continueReceive = false;
        }
        return continueReceive;
    }
    
    void addListener(InternalChannelListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.addElement(listener);
        }
    }
    
    void setWindowController(final WindowController wc) {
        m_windowController = wc;
    }

    /**
     * The check and set happen under a lock, so listeners get status 1 at most once, even if
     * several ACKSYNACKs arrive.
     */
    void ackSynAckReceived()
    throws JMSException {
        synchronized(m_ackSynAckSyncObject) {
            if (!m_ackSynAckReceived) {
                m_ackSynAckReceived = true;            
                informListenersOfStatus(1);
            }
        }
    }
    
    /**
     * Acknowledges the SYNACK's own sequence number and window ID before reporting status 2 to the
     * listeners.
     */
    void synAckReceived(Message msg)
    throws JMSException {
        sendAck(msg.getIntProperty("JMS_SonicMQ_channelSequenceNumber"), msg.getIntProperty("JMS_SonicMQ_windowID"));
        informListenersOfStatus(2);
    }

    private void informListenersOfStatus(int status)
    throws JMSException {
        Enumeration<InternalChannelListener> listeners = m_listeners.elements();
        while (listeners.hasMoreElements()) {
            // An IOException from a listener is rethrown as error -3007, and the listeners after
            // it are not notified.
            try {
                listeners.nextElement().onStatus(status);
            } catch (IOException e) {
                JMSChannelException je = new JMSChannelException(e.getMessage(),
                        "-3007",
                        e,
                        false);
                throw je;
            }
        }
    }
    
    private void informListenersOfAck(int sequenceNumber) {
        Enumeration<InternalChannelListener> listeners = m_listeners.elements();
        while (listeners.hasMoreElements()) {
            listeners.nextElement().onAck(sequenceNumber);
        }
    }
    
    public javax.jms.Queue getQueue() throws JMSException {
        return m_receiver.getQueue();
    }

	public void start() {
        m_isStopped = false;
    }

    public void stop() {
        m_isStopped = true;
    }

    public void close() throws JMSException {
        m_isClosed = true;
        if (m_ackSender != null) {
            m_ackSender.close();
        }
    }
    
    public MessageListener getMessageListener() throws JMSException
	{
		return null;
	}

	public String getMessageSelector() throws JMSException
	{
		return m_receiver.getMessageSelector();
	}
	
	public Message receiveNoWait() throws JMSException
	{
		throw new EAssertFailure(prAccessor.getString("RECEIVE_NO_WAIT_UNSUPPORTED"));
	}
	
	/**
	 * The caller's listener is wrapped, so the wrapped receiver feeds the sliding window and not
	 * the caller directly.
	 */
	public void setMessageListener(final MessageListener ml) throws JMSException
	{
		m_receiver.setMessageListener(new AsyncSlidingWindow(ml));
	}

    public void setControlSender(Session qsession, QueueSender qsender) {
        m_session = qsession;
        m_ackSender = qsender;
        m_controlSender = qsender;
    }

    boolean isDebug() {
        return DEBUG;
    }
    
    class AsyncSlidingWindow implements MessageListener {
        private MessageListener m_ml;
        
        public AsyncSlidingWindow(MessageListener ml) {
            m_ml = ml;
        }
        
        public void onMessage(Message msg) {
            try {
                boolean continueReceive = false;
                
                // While stopped, the message is not put in the window and is neither delivered nor
                // acked, so the sender's retry logic must resend it.
                if (!m_isStopped) {
                    continueReceive = putInWindow(msg);
                } else {
                    continueReceive = true;
                }

                if (!continueReceive) {
                    m_ml.onMessage(msg);

                    // After the in-order message, every directly following buffered fragment is
                    // delivered and then acked, in sequence order.
                    while (m_cachedReceives > 0) {
                        m_lastGoodAckPos = m_lastGoodAckPos.next();
                        m_cachedReceives--;
                        m_ml.onMessage(getMessage(m_lastGoodAckPos));
                        sendAck(getSN(m_lastGoodAckPos), getWindowID(m_lastGoodAckPos));
                    }
                }
            } catch (JMSException e) {
                JMSChannelException ce = new JMSChannelException(e.getMessage(),e.getErrorCode(),e,false);
                // Errors are reported to the window controller and then swallowed, since onMessage
                // cannot throw JMSException; stack traces are printed only in debug mode.
                try {
                    handleJMSException(ce);
                } catch (JMSException je) {
                    if (isDebug()) {
                        je.printStackTrace();
                    }
                }
            }
        }
    }

	public int getLastGoodAckSN() {
		return getSN(m_lastGoodAckPos);
	}

	void controlTraverse(ChannelVisitor v) 
	throws JMSException {
		v.onControlReceiver(this);
	}

    void fragmentTraverse(ChannelVisitor v)
    throws JMSException {
        v.onFragmentReceiver(this);
    }
    
    public void restoreReceiver(int seqno) {
        setSequenceNumber(seqno);
    }
    
    /**
     * Sets the sequence number of the last good slot, so the next in-order fragment expected is
     * seqno plus one; if that slot holds no message, its window ID is -1 and acks for it are
     * skipped.
     */
    public void setSequenceNumber(int seqno) {
        setSN(m_lastGoodAckPos, seqno);
    }

    private void sendAck(int sequenceNumber, int windowID)
    throws JMSException {
        sendAck(sequenceNumber, windowID, true, false);
    }
    
    /**
     * Builds and sends the ack message; listeners are told about the ack only after the send
     * succeeds.
     */
    private void sendAck(int sequenceNumber, int windowID, boolean useExpiration, boolean sendPersistent)
    throws JMSException {
        // Nothing is sent without an ack sender or for a slot with no stored message, which
        // reports window ID -1.
        if (m_ackSender != null && windowID != -1) {
			if (DEBUG) {
				debug("Sending ack SN: " + sequenceNumber);
			}
            try {
                int deliveryMode = DeliveryMode.NON_PERSISTENT_SYNC;
                if (sendPersistent) {
                    // Persistent acks use the literal mode 2, and every other ack uses
                    // NON_PERSISTENT_SYNC.
                    deliveryMode = 2;
                }
                // Priority 4; regular acks expire after one retry interval, and the persistent
                // last ack uses 0, which in JMS means the message never expires.
                m_ackSender.send(ChannelAdmin.buildAck(sequenceNumber, windowID),
                        deliveryMode,
                        4,
                        useExpiration ? m_retryInterval : 0);
               
                informListenersOfAck(sequenceNumber);
            } catch (InvalidDestinationException ide) {
                // the implications of this exception are currently ignored
            } catch(JMSException e) {
                // Error -16 is ignored here, so callers see only other failures.
                if (!ErrorCodes.testException(e, -16)) {
                    throw e;
                } 
            }
        }
    }
    
    private int getSN(ListNode<MessageContainer> node) {
        return node.obj.getSN();
    }

	private int getWindowID(ListNode<MessageContainer> node) {
		return node.obj.getWindowID();
	}
    
    private void setSN(ListNode<MessageContainer> node, int sequenceNumber) {
        node.obj.setSN(sequenceNumber);
    }
    
    private void setMessage(ListNode<MessageContainer> node, Message message) {
        node.obj.setMessage(message);
    }
    
    private Message getMessage(ListNode<MessageContainer> node) {
        return node.obj.getMessage();
    }
    
    /**
     * One ring slot: a received fragment plus the sequence number assigned to the slot, which can
     * be set without a message, as restoreReceiver does.
     */
    final class MessageContainer {
        private Message m_message = null;
        private int m_sequenceNumber = -1;
        
        public MessageContainer() {};
        
        public int getSN() { 
            return m_sequenceNumber; 
        }
        
        public void setSN(int sn) { 
            m_sequenceNumber = sn; 
        }
        
        /**
         * The window ID is read from the stored message's property; with no message, or if the
         * property cannot be read, -1 is returned, and sendAck treats that as a reason not to
         * send.
         */
        public int getWindowID() {
            if (m_message != null) {
                try {
                    return m_message.getIntProperty("JMS_SonicMQ_windowID");
                } catch (JMSException e) {
                    if (isDebug()) {
                    	e.printStackTrace();
                    }
                }
            }
        	
            return -1;
        }

        public Message getMessage() { 
            return m_message; 
        }
        
        public void setMessage(Message message) { 
            m_message = message; 
        }
    };
}
