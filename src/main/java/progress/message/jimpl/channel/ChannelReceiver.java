package progress.message.jimpl.channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.StreamMessage;
import javax.jms.TransactionRolledBackException;

import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.ChannelDuplicateDetectException;
import progress.message.jimpl.Connection;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Queue;
import progress.message.jimpl.QueueReceiver;
import progress.message.jimpl.QueueSender;
import progress.message.jimpl.Session;
import progress.message.jimpl.TemporaryQueue;
import progress.message.jimpl.channel.util.ChannelQueueSession;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 *  The internal implementation of the receiving of a Channel.
 *  It holds the receivers for three logical channels the control logical
 *  channel, the ack of control logical channel and the fragment data
 *  logical channel.
 *
 *  @see WindowedReceiver
 *  @see WindowedSender
 */
public class ChannelReceiver extends DebugObject {
    /**
     * List of all listeners to this objects messages
     */
    private Vector m_listeners;
    /**
     * Queue that messages will be sent to.
     */
    private Queue m_sendingQueue;
    /**
     * Queue that messages will be received on.
     */
    private TemporaryQueue m_fragmentReceiverQueue;
    /**
     * Channel information of where to send and how data to be sent.
     */
    private Channel m_channel;
    /**
     * JMS Connection to be used to create queues/topics
     */
    private Connection m_connection;
    /**
     * Session used to receive control messages
     */
    private Session m_controlReceiverSession;
    /**
     * Session used to send acks of control messages
     */
    private Session m_controlAckSenderSession;
    /**
     * Session used to receive fragment messages
     */
    private Session m_fragmentReceiverSession;
    /**
     * Session used to ack fragment messages
     */
    private Session m_fragmentAckSenderSession;
    /**
     * Session used to send control messages
     */
    private Session m_controlSenderSession;
    /**
     * Session used to receive acks of control messages sent
     */
    private Session m_controlAckReceiverSession;
    /**
     * Sending session which is transacted, only used in duplicate detect mode.
     */
    private ChannelQueueSession m_transactedSenderSession;
    /**
     * Ack Receiver Session which is used in duplicate detect mode.
     */
    private Session m_transactedAckReceiverSession;
    /**
     * Sender used to send control messages
     */
    private WindowedSender m_controlSender;
    /**
     * Sender used to send control messages when duplicate detect mode is on.
     */
    private WindowedSender m_transactedControlSender;
    /**
     * Receiver used to receive fragment messages
     */
    private WindowedReceiver m_fragmentReceiver;
    /**
     * Receiver used to receive control messages
     */
    private WindowedReceiver m_controlReceiver;
    /**
     * Synchronization for waiting if remote informations been set.
     */
    private Object m_infoSetSyncObject = new Object();
    /**
     * Has response to set remote information received.
     */
    private boolean m_infoSetResponseReceived = false;
    /**
     * State of this object
     */
    private int m_state = 0;
    /**
     * Used to control the window size
     */
    private ChannelController m_channelController = null;
    /**
     * Sync object for the channel window controller.
     */
    private Object m_channelControllerSyncObject = new Object();
    /**
     * Sync object for when the protocol is established
     */
    private Object m_protocolEstablishedSyncObject = new Object();
    /**
     * UUID is not null then this channel is in duplicate detect mode.
     */
    private String m_uuid = null;
    /**
     * UUID time to live.  Only used if the UUID is not null.
     */
    private long m_UUIDttl = 0;
    /**
     * Transaction State.  Only used in duplicate detect mode.
     */
    private int m_transactionState = 14;
    /**
     * Channel duplicate detection update thread
     */
    private UpdateChannelDupDetectThread m_updateChannelDupDetectThread = null;
    /**
     * Set when an error occurs on the channel.
     */
    private JMSChannelException m_sharedException;
    /**
     * Temporary queue the fragments will be received on
     */
    private String m_localQueueName = null;
    /**
     * Name of the queue messages are sent to
     */
    private String m_remoteQueueName = null;
    /**
     * Create a new ChannelReceiver object.
     *
     * @param sendingQueue Queue to send to.
     * @param channel The Channel this object is part of
     * @param connection The JMS connection to be used for queue and sessions
     *      creation
     * @exception JMSException thrown when a JMS error occurs.
     */
    public ChannelReceiver(String sendingQueue, Channel channel,
            Connection connection)
        throws JMSException {
        super(DebugState.GLOBAL_DEBUG_ON ? "ChannelReceiver" : null);
        m_listeners = new Vector();
        m_connection = connection;
        m_channel = channel;
        m_sendingQueue = new Queue(sendingQueue, true);
        m_remoteQueueName = sendingQueue;
        // A non-null channel UUID puts this receiver into duplicate detect mode from the start.
        if (channel.getUUID() != null) {
            setUUID(channel.getUUID(), channel.getUUIDttl());
        }
    }
    /**
     * Sets the UUID for the transfer.  You cannot set this after the connect
     * has been completed.
     *
     * @param uuid UUID for the channel.
     * @param ttl time to live of connection in minutes.
     *
     * @exception JMSException thrown when the spec is violated uuid already set
     *      when the connect is completed.
     */
    public void setUUID(String uuid, int ttl) throws JMSException {
        // The transacted session exists only after initReceiver has run in duplicate detect mode,
        // so the UUID can be changed only before that point.
        if (m_transactedSenderSession == null) {
            m_uuid = uuid;
            // Converts the ttl from minutes to milliseconds. The long literal comes first, so the
            // product is computed in long arithmetic. For a ttl of 5, this gives 60 * 5 * 1000 =
            // 300000 ms.
            m_UUIDttl = 60L * ttl * 1000L;
            return;
        }
        throw new javax.jms.IllegalStateException(prAccessor.getString(
                "UUID_ALREADY_SET"));
    }
    /**
     * Set the state to use when commiting messages and the end fragment or
     * the remote information set message is received.
     *
     * @param state an database interface state.
     */
    public void setTransactionState(int state) {
        m_transactionState = state;
        // The transacted sender exists only in duplicate detect mode after initReceiver. Before
        // that, the state is only stored and is applied when the sender is built.
        if (m_transactedControlSender != null) {
            m_transactedControlSender.setTransactionState(state);
        }
    }
    /**
     * Get the state to use when commiting messages and the end fragment or
     * the remote information set message is received.
     *
     * @return the db interface transaction state
     */
    public int getTransactionState() {
        return m_transactionState;
    }
    /**
     * Is the channel in duplicate detect mode
     *
     * @return true if duplicate detect is set
     */
    public boolean isDupDetect() {
        return m_uuid != null;
    }
    /**
     * Creates and sets up the control sender and receiver.  It includes
     * setting up a fragment sender and receiver, and starts the receivers.
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    public void initReceiver() throws JMSException {
        // Builds everything with a new temporary queue named from the channel ID, then starts the
        // receivers before their sessions.
        initReceiver(null);
        m_controlReceiver.start();
        m_fragmentReceiver.start();
        m_controlAckReceiverSession.start();
        m_fragmentReceiverSession.start();
        m_controlReceiverSession.start();
    }
    /**
     * Send a syn/ack to the fragment sender.
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    public void sendSynAck() throws JMSException {
        sendSynAck(false);
    }
    /**
     * Send a syn/ack to the fragment sender.  You can force the syn/ack to
     * go across the duplicate detect transactional session by passing true
     * for @parm isDupDetect.
     *
     * @param isDupDetect Send dup detect syn ack
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    void sendSynAck(boolean isDupDetect) throws JMSException {
        try {
            // Listeners are told of status 0 before the SynAck goes out.
            Enumeration listeners = m_listeners.elements();
            while (listeners.hasMoreElements()) {
                InternalChannelListener icl =
                    (InternalChannelListener) listeners.nextElement();
                try {
                    icl.onStatus(0);
                }
                catch (IOException e) {
                    JMSExceptionUtil.createJMSException(e.getMessage(), "-3007", e);
                }
            }
            if (CALLBACK) {
                callback("Sending SynAck", 1, null);
            }
            // The SynAck carries the full name of the fragment queue, which tells the sender where
            // to send fragments and control messages.
            Message msg = ChannelAdmin.buildSynAck(m_fragmentReceiverQueue.getFullName());
            if (!isDupDetect) {
                m_controlSender.sendBypassDupDetectOrder(msg);
            }
            else {
                // The duplicate detect path starts the periodic UUID update as soon as the SynAck
                // has been handed to the transacted sender.
                m_transactedControlSender.sendBypassDupDetectOrder(msg);
                startUpdateThread();
            }

            if (CALLBACK) {
                callback("Sending SynAck Sent", 2, null);
            }
        }
        catch (JMSException e) {
            // If handleError ran while sending, the recorded cause is rethrown instead of the send
            // failure.
            if (isError()) {
                throw m_sharedException;
            }
            else {
                throw e;
            }

        }
    }
    /**
     * Send a SynAck by bypassing the duplicate detection transaction.
     *
     * @exception JMSException error sending syn ack message.
     */
    private void sendSynAckBypassAll() throws JMSException {
        // Used for the retries in waitProtocolEstablished. Each retry builds a fresh SynAck and
        // sends it through the non-transacted control sender.
        Message msg =
            ChannelAdmin.buildSynAck(m_fragmentReceiverQueue.getFullName());
        m_controlSender.sendBypassAll(msg);
    }
    /**
     * Send a Complete, which ends the channel connection.
     *
     * @param isDupDetect Send dup detect complete
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    public void sendComplete(boolean isDupDetect) throws JMSException {
        // In duplicate detect mode, the Complete is committed with the UUID. The update thread
        // starts only after the commit succeeds.
        if (isDupDetect) {
            m_transactedControlSender.sendBypassAll(ChannelAdmin.buildComplete());
            try {
                m_transactedSenderSession.commit(m_uuid,m_UUIDttl,true,
                        m_transactionState,m_channel.getChannelID());
            }
            catch (javax.jms.TransactionRolledBackException e) {
                JMSException result = new ChannelDuplicateDetectException(e.getMessage());
                result.setLinkedException(e);
                throw (result);
            }
            startUpdateThread();

        }
        else {
            m_controlSender.sendBypassAll(ChannelAdmin.buildComplete());
        }
    }
    /**
     * Restore the receiver to a set state/queue state.
     *
     * @param receiverQueueName queue name to receive fragments on
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    public void restoreReceiver(String receiverQueueName)
        throws JMSException {
        initReceiver(receiverQueueName);
    }
    /**
     * Creates and sets up the control sender and receiver.  It includes
     * setting up a fragment sender and receiver.  They are not started.
     *
     * @param receiverQueueName queue to receive fragments on.
     *      If null, then we use the channel ID, else we use the provided
     *      queue name.
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    private void initReceiver(String receiverQueueName)
        throws JMSException {
        // Nothing is rebuilt once the protocol is established (state 1). Calling this again would
        // otherwise replace live sessions and the queue.
        if (m_state != 1) {
            m_controlReceiverSession =
                new ChannelQueueSession(m_connection, false
                        , 1, false,
                        "ControlRec(RFC)");
            // Flow control is disabled on every channel session. The windowed senders and
            // receivers limit traffic themselves.
            m_controlReceiverSession.setFlowControlDisabled(true);
            m_fragmentReceiverSession =
                new ChannelQueueSession(m_connection, false
                        , 1, false,
                        "FragmentRec(RFC)");
            m_fragmentReceiverSession.setFlowControlDisabled(true);
            m_fragmentAckSenderSession =
                    new ChannelQueueSession(m_connection, false
                            , 1, false,
                            "FragmentAckSend(RFC)");
            m_fragmentAckSenderSession.setFlowControlDisabled(true);
            m_controlAckSenderSession =
                new ChannelQueueSession(m_connection, false
                        , 1, false,
                        "ControlAckSend(RFC)");
            m_controlAckSenderSession.setFlowControlDisabled(true);
            m_controlSenderSession =
                    new ChannelQueueSession(m_connection, false
                                                    , 1, false,
                            "ControlSend(RFC)");
            m_controlSenderSession.setFlowControlDisabled(true);
            m_controlAckReceiverSession =
                new ChannelQueueSession(m_connection, false
                        , 1, false,
                        "ControlAckRec(RFC)");
            m_controlAckReceiverSession.setFlowControlDisabled(true);
            //Queue size is fragment size * window size * number of parties
            int queueSize = ((m_channel.getWindowSize()
                    * m_channel.getFragmentSize()
                            * 4) / 1024);
            if (receiverQueueName == null) {
                m_fragmentReceiverQueue =
                        new TemporaryQueue(m_fragmentReceiverSession
                        , m_channel.getChannelID(), queueSize, true);
            }
            else {
                m_fragmentReceiverQueue =
                        new TemporaryQueue(receiverQueueName
                        , m_fragmentReceiverSession, queueSize, true);
            }
            m_localQueueName = m_fragmentReceiverQueue.toString();
            // Both receivers read the same temporary queue, so the selectors split the stream.
            // Control takes everything except types 2 and 3, and fragments take only type 3.
            // Changing one selector without the other can drop messages or deliver them twice.
            m_controlReceiver = new WindowedReceiver(new QueueReceiver(m_controlReceiverSession
                , m_fragmentReceiverQueue
                , "JMS_SonicMQ_channelType <> 3 AND JMS_SonicMQ_channelType <> 2"
            )
                ,m_channel.getWindowSize()
                ,m_channel.getRetryCount()
                ,m_channel.getRetryInterval()
                , m_controlAckSenderSession
                , new QueueSender(m_controlAckSenderSession,m_sendingQueue)
            );
            m_controlReceiver.setWindowController(createControlReceiverController());
            m_fragmentReceiver = new WindowedReceiver(new QueueReceiver(m_fragmentReceiverSession
                    , m_fragmentReceiverQueue
                    , "JMS_SonicMQ_channelType = 3 AND JMS_SonicMQ_channelType <> 2"
            )
                    ,m_channel.getWindowSize()
                    ,m_channel.getRetryCount()
                    ,m_channel.getRetryInterval()
                    ,m_fragmentAckSenderSession
                    ,new QueueSender(m_fragmentAckSenderSession,m_sendingQueue)
            );
            m_fragmentReceiver.setWindowController(createFragmentController());
            // Every control message is assumed to be a StreamMessage. It is routed through
            // handleMessage on the control receiver's delivery thread.
            m_controlReceiver.setMessageListener(new MessageListener () {
                    public void onMessage(Message msg) {
                        handleMessage((StreamMessage)msg);
                    }
                });
            m_controlSender = new WindowedSender(new QueueSender(m_controlSenderSession,m_sendingQueue)
                , m_channel.getWindowSize()
                ,m_channel.getRetryCount()
                ,m_channel.getRetryInterval()
                , m_controlAckReceiverSession
                , m_fragmentReceiverQueue//fragment receiver queue is our reply to queue
            );
            m_controlSender.setWindowController(createControlSenderController());
            // The transacted session and its sender exist only when a UUID was set. Code that uses
            // them checks isDupDetect first.
            if (isDupDetect()) {//Set up the duplicate detect queues
                m_transactedSenderSession =
                        new ChannelQueueSession(m_connection, true
                                , 1, false,
                                "TransactSend(RFC)");
                m_transactedAckReceiverSession =
                        new ChannelQueueSession(m_connection, false
                                , 1, false,
                                "TransactAckRec(RFC)");
                m_transactedControlSender = new WindowedSender(new QueueSender(m_transactedSenderSession,m_sendingQueue)
                    , m_channel.getWindowSize()
                    ,m_channel.getRetryCount()
                    ,m_channel.getRetryInterval()
                    , m_transactedAckReceiverSession
                    , m_fragmentReceiverQueue//fragment receiver queue is our reply to queue
                );
                m_transactedControlSender.setWindowController(createTransactedControlSenderController());
                m_transactedControlSender.setUUID(m_uuid,m_UUIDttl,m_channel.getChannelID(),m_transactedSenderSession);
                m_transactedControlSender.setTransactionState(m_transactionState);
            }
            // Listeners added before the fragment receiver existed are attached to it here.
            // setListener attaches later ones directly.
            Enumeration receiverEnum = m_listeners.elements();
            while (receiverEnum.hasMoreElements()) {
                m_fragmentReceiver.addListener((InternalChannelListener)
                    receiverEnum.nextElement());
            }
        }
    }
    /**
     * Our physical connection has been re-established, get ready for the
     * second stage of the connect.
     */
    void connectionEstablished() {
        // Marks the protocol as established, so waitProtocolEstablished returns at once and
        // initReceiver does nothing.
        m_state = 1;
    }
    /**
     * Continue with connection negotiation.  This function will not return
     * until the negotiation is complete or an error occurs.
     *
     * @exception JMSException thrown when a JMS error occurs or the negotiation
     *      times out
     */
    void completeReceiver() throws JMSException {
        waitProtocolEstablished();
    }
    /**
     * Wait for the protocol to acknolwedge receipt of a SynAck.
     * This function will not return until an acknowledgement of
     * SynAck has been received, an error occurs, or the connection
     * times out.
     *
     * @exception JMSException thrown when a JMS exception occurs or
     *      the connection times out
     */
    private void waitProtocolEstablished() throws JMSException {
        int retryCount = 0;
        // One less than the retry count because the loop below tests with <=. A retry count of 3
        // with a 1000 ms interval gives at most three waits and three resends, about 3 s, before
        // RETRY_TIMEOUT.
        int maxRetryCount = m_controlSender.getRetryCount();
        maxRetryCount--;
        synchronized (m_protocolEstablishedSyncObject) {
            // State 1 may already have been set by the ack of the SynAck, or by
            // connectionEstablished, before this wait starts. Returning here avoids waiting for a
            // notify that has already happened.
            if (m_state == 1) {
                return;
            }
            while (retryCount <= maxRetryCount
                && m_state != 1
                && m_state != 4) {
                try {
                    m_protocolEstablishedSyncObject.wait(m_controlSender
                                    .getRetryInterval());
                }
                catch (InterruptedException e) {
                    throw JMSExceptionUtil.createJMSException(
                            progress.message.client.prAccessor.getString("STR006"),
                            "-24", e);
                }
                if (m_state != 4
                    && m_state != 1) {
                    ++retryCount;
                    // Resends through sendBypassAll while holding the lock. The handler for
                    // message type 1 must take the same lock to set state 1, so it waits until
                    // this resend returns.
                    sendSynAckBypassAll();
                }
            }

            if (retryCount > maxRetryCount
                && m_state != 4
                    && m_state != 1) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("RETRY_TIMEOUT"),
                            "-3001", null);
            }
        }
        // State 4 means handleError has recorded the cause, so the caller gets that exception
        // instead of a timeout.
        if (m_state == 4) { //An error occured
            throw m_sharedException;
        }
    }
    /**
     * Send the remote information to the sender.
     *
     * @param info the remote information
     *
     * @exception JMSException thrown when a JMS error occurs or the set
     *      remote information times out
     */
    public void setRemoteInformation(
        progress.message.jimpl.StreamMessage info)
        throws JMSException {
        setRemoteInformation(info, false);
    }
    /**
     * Send the remote information to the sender.  You can force the remote
     * information message to go across the duplicate detect transactional
     * session by passing true for @parm isDupDetect.
     *
     * @param info duplicate detect remote information
     * @param isDupDetect Should this be sent as dup detect
     *
     * @exception JMSException thrown when a JMS error occurs or the set
     *      remote information times out
     */
    public void setRemoteInformation(progress.message.jimpl.StreamMessage info,boolean isDupDetect)
        throws JMSException {
        int retryCount = 0;
        // Unlike waitProtocolEstablished, the full retry count is the limit here. With 3 retries,
        // the info can be sent up to four times before RETRY_TIMEOUT.
        int maxRetryCount = m_controlSender.getRetryCount();
        boolean commitDupDetect = isDupDetect;
        if (DEBUG) {
            debug("Setting remote information");
        }
        // Tags the message as channelType 6 before the first send. Every retry sends the same
        // tagged message.
        info.getProperties()
                .put("JMS_SonicMQ_channelType"
                        ,6);
        synchronized (m_infoSetSyncObject) {
            while (retryCount <= m_controlSender.getRetryCount()
                && !m_infoSetResponseReceived) {
                if (!isDupDetect) {
                    m_controlSender.sendBypassAll(info);
                }
                else {
                    m_transactedControlSender.sendBypassAll(info);
                    // Only the first send in duplicate detect mode commits with the UUID, which
                    // registers the channel and starts the update thread. Retries clear the flag
                    // and use a plain commit.
                    if (commitDupDetect) {
                        try {
                            m_transactedSenderSession.commit(m_uuid,m_UUIDttl,true,
                                    m_transactionState,m_channel.getChannelID());
                        }
                        catch (javax.jms.TransactionRolledBackException e) {
                            JMSException result = new ChannelDuplicateDetectException(e.getMessage());
                            result.setLinkedException(e);
                            throw (result);
                        }
                        startUpdateThread();
                        commitDupDetect = false;
                    }
                    else {
                        m_transactedSenderSession.commit();
                    }
                }
                try {
                    m_infoSetSyncObject.wait(m_controlSender.getRetryInterval());
                    // The retry counter advances only on a timed-out wait. Once the handler sets
                    // the response flag and calls notifyAll, the loop ends.
                    if (!m_infoSetResponseReceived) {
                        ++retryCount;
                    }
                    if (DEBUG && m_infoSetResponseReceived) {
                        debug("Received set info response");
                    }
                }
                catch (InterruptedException e) {
                    return;
                }
            }
            if (retryCount > maxRetryCount) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("RETRY_TIMEOUT"),
                            "-3001", null);
            }
        }
        if (isDupDetect()) {
            startUpdateThread();
        }
    }
    /**
     * Starts the duplicate detect update thread if it is not started
     * already.
     */
    private void startUpdateThread() {
        if (m_updateChannelDupDetectThread == null) {
            // The refresh interval is a quarter of the UUID ttl in milliseconds, so the record is
            // renewed four times per ttl. For a 5 minute ttl, that is every 75000 ms.
            m_updateChannelDupDetectThread = new UpdateChannelDupDetectThread(m_UUIDttl
                    / 4
                    , m_transactedSenderSession);
            // Daemon, so a lingering update thread does not keep the JVM alive.
            m_updateChannelDupDetectThread.setDaemon(true);
            m_updateChannelDupDetectThread.start();
        }
    }
    /**
     * Set the time between retries.
     * @param milliseconds interval between retries
     */
    public void setRetryInterval(long milliseconds) {
        // Each part is checked for null, so this can be called before initReceiver.
        if (m_fragmentReceiver != null) {
            m_fragmentReceiver.setRetryInterval(milliseconds);
        }
        if (m_controlSender != null) {
            m_controlSender.setRetryInterval(milliseconds);
        }
        if (m_controlReceiver != null) {
            m_controlReceiver.setRetryInterval(milliseconds);
        }
    }
    /**
     * Set the sequence number of the next fragment.
     *
     * @param sequenceNumber new sequence number
     */
    public void setSequenceNumber(int sequenceNumber) {
        m_fragmentReceiver.setSequenceNumber(sequenceNumber);
    }
    /**
     * Gets the receiver used to receive fragments.
     *
     * @return the fragment receiver
     */
    public WindowedReceiver  getFragmentReceiver() {
        return m_fragmentReceiver;
    }
    /**
     * Gets the sender used to send control messages.
     *
     * @return the control sender
     */
    public WindowedSender getControlSender() {
        return m_controlSender;
    }
    /**
     * Gets the receiver for control messages.
     *
     * @return the control receiver
     */
    public WindowedReceiver getControlReceiver() {
        return m_controlReceiver;
    }
    /**
     * Set the number of times this receiver will retry sending a message
     * without an acknowledgement.
     *
     * @param count number of retries
     */
    public void setRetryCount(int count) {
        if (m_fragmentReceiver != null) {
            m_fragmentReceiver.setRetryCount(count);
        }
        if (m_controlSender != null) {
            m_controlSender.setRetryCount(count);
        }
        if (m_controlReceiver != null) {
            m_controlReceiver.setRetryCount(count);
        }
    }
    /**
     * Close this channel, clean up all session, receivers etc.
     *
     * @param informRemote Should we inform the remote site we are closing
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    public void close(boolean informRemote) throws JMSException {
        try {
            if (informRemote) {
                m_controlSender.sendBypassAll(ChannelAdmin.buildClose(),
                        2,
                        4,
                        m_controlSender.getRetryInterval());
            }
        }
        catch (JMSException e) {}
        m_state = 2;
        closeCleanUp();
    }
    /**
     * Cancel this channel, clean up all session, receivers etc.
     *
     * @param informRemote Should we inform the remote site we are canceling
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    public void cancel(boolean informRemote) throws JMSException {
        try {
            if (informRemote) {
                m_controlSender.sendBypassAll(ChannelAdmin.buildCancel(),
                        2,
                        4,
                        m_controlSender.getRetryInterval());
            }
        }
        catch (JMSException e) {}
        // The update thread is stopped and joined before the duplicate detect record is deleted,
        // so a periodic update cannot run against the deleted record.
        if (m_updateChannelDupDetectThread != null) {
            m_updateChannelDupDetectThread.setStopped();
            m_updateChannelDupDetectThread.interrupt();
            try {
                m_updateChannelDupDetectThread.join();
            }
            catch (InterruptedException e) {}
            m_updateChannelDupDetectThread = null;
        }
        if (isDupDetect()) {
            try {
                m_transactedSenderSession.deleteChannelDupDetectInfo(m_uuid,
                        m_channel.getChannelID());
            }
            catch (IOException e) {
            }
        }
        m_state = 2;
        closeCleanUp();
    }
    /**
     * Notify the server that the duplicate detect connection
     * has completed
     *
     * @exception IOException error occured calling server
     */
    public void completeUUID() throws IOException {
        if (isDupDetect()) {
            // The periodic updater is stopped first, so nothing runs after the final update below.
            // That update passes a ttl of 0 and transaction state 14.
            if (m_updateChannelDupDetectThread != null) {
                m_updateChannelDupDetectThread.setStopped();
                m_updateChannelDupDetectThread.interrupt();
                try {
                    m_updateChannelDupDetectThread.join();
                    m_updateChannelDupDetectThread = null;
                }
                catch (InterruptedException e) {}
            }
            m_transactedSenderSession.updateChannelDupDetectInfo(m_uuid,
                    m_channel.getChannelID(),
                    0L,
                    14);
        }
    }
    /**
     * Begin the data transfer.
     *
     * @exception JMSException JMS error occured
     */
    public void continueTransfer() throws JMSException {
        // Receivers are started before their sessions. The transacted ack session is started only
        // in duplicate detect mode.
        m_controlReceiver.start();
        m_fragmentReceiver.start();
        if (isDupDetect()) {
            m_transactedAckReceiverSession.start();
        }
        m_controlAckReceiverSession.start();
        m_fragmentReceiverSession.start();
        m_controlReceiverSession.start();
    }
    /**
     * Stop data transfer after continuing the transfer failed.
     *
     * @exception JMSException JMS error occured
     */
    public void revertAfterContinueTransferFailed() throws JMSException {
        // Stops the same objects in the same order that continueTransfer started them.
        m_controlReceiver.stop();
        m_fragmentReceiver.stop();
        if (isDupDetect()) {
            m_transactedAckReceiverSession.stop();
        }
        m_controlAckReceiverSession.stop();
        m_fragmentReceiverSession.stop();
        m_controlReceiverSession.stop();
    }
    /**
     * Complete the connection
     *
     * @exception JMSException JMS error occured
     */
    public void completeConnect() throws JMSException {
        // Connecting is allowed only once and only on a channel that is not closed. An established
        // or closed channel falls through to the errors below.
        if (!isClosed() && m_state != 1) {
            initReceiver();
            try {
                // Transaction state 13 is set before the SynAck, so the transacted sender carries
                // it when the SynAck goes out in duplicate detect mode.
                setTransactionState(13);
                try {
                    sendSynAck(isDupDetect());
                }
                catch (JMSChannelException ce) {
                    // A JMSChannelException that wraps a JMSException is unwrapped so the caller
                    // sees the underlying error.
                    Exception je = ce.getLinkedException();
                    if (je != null && je instanceof JMSException) {
                        //Actual error is the jmsexception
                        throw (JMSException) je;
                    }
                    //The jmschannelexception is the real cause.
                    throw ce;
                }
            }
            catch (ChannelDuplicateDetectException dde) {
                // Tells the remote sender why the connect failed before the exception is rethrown
                // locally.
                sendErrorMessage(ChannelAdmin
                    .buildError(Integer.parseInt(dde.getErrorCode())
                        , dde.getMessage()));
                throw dde;
            }
            catch (ChannelActiveException cae) {
                sendErrorMessage(ChannelAdmin.buildError(Integer
                        .parseInt(cae.getErrorCode())
                    , cae.getMessage()
                    , new Long(cae.getTime() - System.currentTimeMillis()))
                );
                throw cae;
            }
            completeReceiver();
        }
        else {
            if (isClosed()) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString(
                            "ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL"
                            ),null);
            }
            if (m_state == 1) {
                throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString(
                    "ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
                    null);
            }
        }
    }
    /**
     * While a channel controller is in control of the window size,
     * then the channel controller can tell the ChannelReceiver to send
     * continue and listening for more messages.
     */
    public void continueTrying() {
        m_fragmentReceiver.continueTrying();
    }
    /**
     * End data transfer.
     *
     * @exception JMSException JMS error occured
     */
    public void end() throws JMSException {
        // State 3 only affects receiveFragment, which then returns null.
        m_state = 3;
    }
    /**
     * Send a message over the control channel.
     *
     * @param msg the control message
     *
     * @exception JMSException JMS error occured
     */
    public void sendControlMessage(Message msg) throws JMSException {
        m_controlSender.send(msg);
    }
    /**
     * Send an error message to the sender.
     *
     * @param msg The error message
     *
     * @exception JMSException JMS error occured
     */
    void sendErrorMessage(Message msg) throws JMSException{
        m_controlSender.sendBypassAll(msg);
    }
    /**
     * Send a reply message to the sender.
     *
     * @param msg The reply message
     *
     * @exception JMSException JMS error occured
     */
    public void sendReply(StreamMessage msg) throws JMSException {
        m_controlSender.sendBypassAll(msg);
    }
    /**
     * Is this channel closed
     *
     * @return true if channel is closed
     */
    private boolean isClosed() {
        return (m_state == 2);
    }
    /**
     * Has an error occured on this channel?
     *
     * @return true if an error has occured on this channel
     */
    private boolean isError() {
        return (m_state == 4);

    }
    /**
     * Acknowledge the last message received.
     *
     * @exception JMSException JMS error occured
     */
    public void ackLastFragment() throws JMSException {
        m_fragmentReceiver.ackLastMessage();
    }
    /**
     * Block untill a fragment is received or the transfer object is closed.
     *
     * @return data from next fragment in byte array. This method returns null
     *      once the end fragment has been read.
     * @exception JMSException JMS error occured
     */
    public byte[] receiveFragment() throws JMSException {
        // After the end fragment (state 3), every call returns null instead of blocking.
        if (m_state == 3) {
            return null;
        }
        if (!isClosed() && !isError()) {
            StreamMessage msg;
            try {
                msg = (StreamMessage) m_fragmentReceiver.receive();
            }
            catch (JMSException e) {
                // A receive that fails because the channel was closed or failed meanwhile reports
                // that state rather than the raw receive error.
                if (isClosed()) {
                    throw JMSExceptionUtil.createJMSException(
                            prAccessor.getString("TRANSFER_CLOSED"),
                            "-3002", null);
                }
                else if (isError()) {
                    throw (JMSException) m_sharedException;
                }
                else {
                    throw e;
                }
            }
            // A null from receive is treated as an assertion failure, not as end of data.
            if (msg == null) {
                throw new EAssertFailure("Message is null");
            }
            // The fields must be read in the order they were written: a leading int that is
            // skipped, the end flag, the data length, then the bytes.
            msg.readInt();
            int type = msg.getIntProperty("JMS_SonicMQ_channelType");
            boolean isEnd = msg.readBoolean();
            // The fragment receiver's selector admits only channelType 3, so this branch is the
            // normal path. Any other type falls through to the null return at the end of the
            // method.
            if (type == 3) {
                //Use the length written in the message for the data array
                int size = msg.readInt();
                byte[] data = readFragmentData(msg, size);
                // The data of the end fragment is still returned. Only later calls see state 3 and
                // get null.
                if (isEnd) {
                    if (DEBUG) {
                        debug("End fragment received.");
                    }
                    end();
                }
                return data;
            }
        }
        else {
            if (isClosed()) {
                throw JMSExceptionUtil.createJMSException(
                        prAccessor.getString("TRANSFER_CLOSED"),
                        "-3002", null);
            }
            else if (isError()) {
                throw (JMSException) m_sharedException;
            }
        }
        return null;
    }
    /**
     * Read up to the given number of bytes of fragment data from the message,
     * growing the result only as data is actually read.
     *
     * @param msg fragment message
     * @param size length written in the message
     * @return fragment data
     * @exception JMSException thrown when a JMS error occurs or the length
     *      is negative
     */
    private static byte[] readFragmentData(StreamMessage msg, int size)
        throws JMSException {
        // A negative length field is rejected here, before any buffer is sized from it.
        if (size < 0) {
            throw new JMSException("Invalid fragment length: " + size);
        }
        // Each pass reads at most 8192 bytes, so a large length field alone never allocates a
        // large array up front; the output grows only as bytes actually arrive. For a size of
        // 20000, the chunks are 8192, 8192 and then a fresh 3616-byte array for the tail.
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            byte[] chunk = remaining >= buffer.length ? buffer : new byte[remaining];
            int read = msg.readBytes(chunk);
            // StreamMessage.readBytes returns -1 once the byte field is used up, so a message
            // holding fewer bytes than its length field ends the loop early. The returned array is
            // then shorter than size and is not padded.
            if (read <= 0) {
                break;
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }
    /**
     * Close by calling cleanup.
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    private void closeCleanUp() throws JMSException {
        cleanUp();
    }
    /**
     * Clean up session, receivers etc.
     *
     * @exception JMSException thrown when a JMS error occurs
     */
    private void cleanUp() throws JMSException {
        if (m_fragmentReceiver != null) {
            m_fragmentReceiver.close();
        }
        if (m_controlReceiver != null) {
            m_controlReceiver.close();
        }
        if (m_controlSender != null) {
            m_controlSender.close();
        }
        if (isDupDetect()) {
            m_transactedControlSender.close();
        }
        // Receivers and senders are closed above, before the sessions they were created on.
        if (m_fragmentReceiverSession != null) {
            m_fragmentReceiverSession.close();
        }
        if (m_fragmentAckSenderSession != null) {
            m_fragmentAckSenderSession.close();
        }
        if (m_controlReceiverSession != null) {
            m_controlReceiverSession.close();
        }
        if (m_controlAckSenderSession != null) {
            m_controlAckSenderSession.close();
        }
        if (m_controlSenderSession != null) {
            m_controlSenderSession.close();
        }
        if (m_controlAckReceiverSession != null) {
            m_controlAckReceiverSession.close();
        }
        // The update thread is stopped and joined before the field is cleared, so no update is
        // running once cleanup returns.
        if (isDupDetect()) {
            m_transactedSenderSession.close();
            m_transactedAckReceiverSession.close();
            if (m_updateChannelDupDetectThread != null) {
                m_updateChannelDupDetectThread.setStopped();
                m_updateChannelDupDetectThread.interrupt();
                try {
                    m_updateChannelDupDetectThread.join();
                    m_updateChannelDupDetectThread = null;

                }
                catch (InterruptedException e) {}
            }
        }
        // The temporary queue is deleted last, after every consumer and session on it is closed.
        // The field is then nulled, so a second cleanup (for example close after an error) skips
        // the delete.
        if (m_fragmentReceiverQueue != null) {
            try {
                m_fragmentReceiverQueue.delete();
            }
            catch (JMSException e) {}
            m_fragmentReceiverQueue = null;
        }
    }
    /**
     * Set the channel controller.  It will be notified of changes of window
     * size.
     *
     * @param cc new channel controller
     */
    public void setChannelController(ChannelController cc) {
        m_channelController = cc;
    }

    /**
     * Does this sender have a channel controller.
     *
     * @return true if we have a channel controller
     */
    public boolean hasChannelController() {
        return m_channelController != null;
    }
    /**
     * Infrom the rate controller that it needs to take control
     *
     * @param status state of the controller.
     * @param e exception if the state is error.
     *
     * @exception Exception error calling rate controller
     */
    private void informChannelController(int status, Exception e)
        throws Exception {
        synchronized (m_channelControllerSyncObject) {
            if (!hasChannelController()) {
                // With no controller, the given exception is rethrown to the caller.
                throw e;
            }
            m_channelController.channelFragmentControl(status,e);
        }
    }
    /**
     * Add a listener
     *
     * @param listener the listener
     */
    public void setListener(InternalChannelListener listener) {
        // The contains check keeps each listener in the list only once, so it is not notified
        // twice.
        if (!m_listeners.contains(listener)) {
            m_listeners.addElement(listener);
        }
        if (m_fragmentReceiver != null) {
            m_fragmentReceiver.addListener(listener);
        }
    }
    /**
     * Visit all channel receiver sub objects and this object with the visitor
     * object. MessageReceivers traverse will use two different traverse
     * depending on what the message is.  These different messages are control
     * and fragment.
     *
     * @param v visitor object
     *
     * @exception JMSException Thrown when a JMS error occurs
     */
    public void traverse(ChannelVisitor v) throws JMSException {
        if (m_fragmentReceiver != null) {
            m_fragmentReceiver.fragmentTraverse(v);
        }
        if (m_controlReceiver != null) {
            m_controlReceiver.controlTraverse(v);
        }
        if (m_controlSender != null) {
            m_controlSender.controlTraverse(v);
        }
        // The sub-objects are visited first, and this object last.
        v.onChannelReceiver(this);
    }
    /**
     * Get the name of the local queue messages are received on.
     *
     * @return queue name
     */
    public String getLocalQueueName() {
        return m_localQueueName;
    }
    /**
     * Get the name of the remote queue messages are sent to.
     *
     * @return queue name
     */
    public String getRemoteQueueName() {
        return m_remoteQueueName;
    }
    /**
     * Handle error thats happen on any of the queues
     *
     * @param e JMS Exception
     * @param isRemote is this an error from the other side
     */
    void handleError(JMSException e,boolean isRemote) {
        JMSChannelException je = new JMSChannelException(
                e.getMessage()
                , e.getErrorCode()
                , e,isRemote);
        handleError(je);
    }
    /**
     * Handle error thats happen on any of the queues
     *
     * @param e JMS Exception
     */
    void handleError(JMSChannelException e) {
        // The exception is stored before the state becomes 4, so any code that sees isError finds
        // m_sharedException set.
        m_sharedException = e;
        m_state = 4;
        try {
            closeCleanUp();
        }
        catch (JMSException je) {}
    }
    /**
     * Determine message type.
     *
     * @param msg incoming message
     */
    private void handleMessage(StreamMessage msg) {

        try {
            int type = msg.getIntProperty("JMS_SonicMQ_channelType");
            switch (type){
                case 4: {
                    // The flag is set and notifyAll is called under the same lock that
                    // setRemoteInformation waits on, so a response cannot be missed between its
                    // test and its wait.
                    synchronized (m_infoSetSyncObject) {
                        m_infoSetResponseReceived = true;
                        m_infoSetSyncObject.notifyAll();
                        informListenersOfMessage(msg);
                    }
                    break;
                }
                case 7: {
                    synchronized (m_infoSetSyncObject) {
                        m_infoSetResponseReceived = true;
                        m_infoSetSyncObject.notifyAll();
                    }
                    break;
                }
                case 1: {
                    if (CALLBACK) {
                        callback("Ack syn ack received, have not save state",
                            3, null);
                    }
                    // State 1 is set under the protocol lock so that waitProtocolEstablished sees
                    // it as soon as it wakes.
                    synchronized (m_protocolEstablishedSyncObject) {
                        m_state = 1;
                        m_protocolEstablishedSyncObject.notifyAll();
                    }
                    m_fragmentReceiver.ackSynAckReceived();
                    if (CALLBACK) {
                        callback("Ack syn ack received, upper layers informed",
                            4, null);
                    }
                    break;
                }
                case 8: {
                    // Error messages begin with an int that is skipped. The error code and the
                    // text follow, and createJMSException reads them.
                    msg.readInt();
                    handleError(createJMSException(msg),true);
                    break;
                }
                default: {
                    informListenersOfMessage(msg);
                    break;
                }
            }
        }
        catch (JMSException e) {
            handleError(e,false);
        }
    }
    /**
     * Create jms exception based on the message received.
     *
     * @param msg incoming message
     *
     * @return new jms exception Object
     */
    private JMSException createJMSException(StreamMessage msg) {
        try {
            int errorCode = msg.readInt();
            String message = msg.readString();
            JMSException e;
            switch (errorCode) {
                // The remote side sends the remaining active time, not an absolute time. The
                // absolute time is rebuilt against the local clock as now plus ttl.
                case -3009: {
                    long ttl = ((Long) msg.readObject()).longValue();
                    return new ChannelActiveException(message
                            , System.currentTimeMillis() + ttl);
                }
                case -3010: {
                    return new ChannelDuplicateDetectException(message);
                }
                default: {
                    e = JMSExceptionUtil.createJMSException(message, errorCode + ""
                        , null);
                    break;
                }
            }
            return e;
        }
        catch (JMSException e) {
        }
        // Null is returned when the error message itself cannot be read.
        return null;
    }
    /**
     * Notify all listeners about changed state.
     *
     * @param msg incoming message
     */
    private void informListenersOfMessage(StreamMessage msg) {
        //Each listener gets its own copy of the message
        Enumeration listeners = m_listeners.elements();
        while (listeners.hasMoreElements()) {
            // Reading a StreamMessage advances its position, so each listener gets its own clone.
            // Otherwise one listener's reads would move another listener's stream.
            StreamMessage clonedMsg = (StreamMessage) (((progress.message
                    .jimpl.StreamMessage) msg)
                    .clone());
            ((InternalChannelListener) listeners.nextElement())
                    .handleMessage(clonedMsg);
        }
    }
    /**
     * Channel contoller used for the duplicate detect queue that handles
     * control messages.
     */
    class TransactedControlSenderController implements WindowController{
        public void windowControl(int status, Exception e) {
            m_transactedControlSender.continueTrying();
        }
        public void cancel() {
        }
    }
    /**
     * Create a new controller instance.
     *
     * @return a new instance of the duplicate detect control sender
     */
    private WindowController createTransactedControlSenderController() {
        return new TransactedControlSenderController();
    }
    /**
     * Channel contoller used for the control queue that handles control
     * messages.
     */
    class ControlSenderController implements WindowController {
       public void windowControl(int status, Exception e) {
           m_controlSender.continueTrying();
       }
       public void cancel() {
       }
    }
    /**
     * Create a new instance
     *
     * @return a new instance of the controller
     */
    private WindowController createControlSenderController() {
        return new ControlSenderController();
    }
    /**
     * Channel contoller used for the control receiver
     */
    class ControlReceiverController implements WindowController {
       public void windowControl(int status, Exception e) {
           m_controlReceiver.continueTrying();
       }
       public void cancel() {
       }
    }
    /**
     * Create a new instance of the controller
     *
     * @return a new instance of the controller
     */
    private WindowController createControlReceiverController() {
        return new ControlReceiverController();
    }
    /**
     * Channel contoller informer.  This controller will pass our variables
     * to the external channel contoller if one exists.
     */
    class FragmentController implements WindowController{
        public void windowControl(int status, Exception e) {
            // informChannelController locks the same object again. Java monitors are reentrant, so
            // this does not block.
            synchronized (m_channelControllerSyncObject) {
                if (hasChannelController()) {
                    try {
                        // Fragment window status 0 is passed on as 0 and status 1 as 3. Other
                        // statuses are not forwarded.
                        switch (status) {
                        case 0: {
                            informChannelController(0
                                , e);
                            break;
                        }
                        case 1: {
                            informChannelController(3
                                , e);
                            break;
                        }
                        }
                    }
                    catch (Exception ex) {
                        //Errors from the channel controller are ignored
                    }
                }
                else {
                    // With no external controller, the receiver keeps trying on its own.
                    m_fragmentReceiver.continueTrying();
                }
            }
        }
        public void cancel() {
            if (hasChannelController()) {
                m_channelController.cancel();
            }
        }
    }
    /**
     * Create new instance used to control the fragment receiver
     *
     * @return controller
     */
    private WindowController createFragmentController() {
        return new FragmentController();
    }
    /**
     * Is the debug flag set
     *
     * @return true debugging enabled
     */
    private boolean isDebug() {
        return DEBUG;
    }
    /**
     * Is the callback flag set
     *
     * @return true callback enabled
     */
    private boolean isCallback() {
        return CALLBACK;
    }
    /**
     * Thread is used to keep duplicate detect table up to date
     */
    class UpdateChannelDupDetectThread extends DebugThread {
        /**
         * Time interval between updates
         */
        public long m_timeInterval = 0;
        /**
         * Session used for the updates.
         */
        public ChannelQueueSession m_updateSession;
        /**
         * Synchronization object
         */
        private Object m_stopSyncObject = new Object();
        /**
         * Set when the thread should stop
         */
        private boolean m_isStopped = false;
        /**
         * Constructor used to create a UpdateChannelDupDetectThread object.
         *
         * @param timeInterval time between updates
         * @param updateSession session to use to the update
         */
        UpdateChannelDupDetectThread(long timeInterval
        ,ChannelQueueSession updateSession) {
            super("UpdateChannelDupDetectThread");
            m_timeInterval = timeInterval;
            m_updateSession = updateSession;
        }
        /**
         * Set this thread to stop
         */
        public void setStopped() {
            m_isStopped = true;
        }
        /**
         * This is the main function of this thread.  It periodically updates
         * the duplicate detect information until it is stopped, interrupted
         * or an I/O error occurs.
         */
        public void threadMain() {
            // Each pass renews the duplicate detect record with the full ttl and the current
            // transaction state, then waits a quarter of the ttl.
            while (!m_isStopped){
                try {
                    synchronized(m_stopSyncObject) {
                        int status = m_updateSession.updateChannelDupDetectInfo(
                                    m_uuid
                                    ,m_channel.getChannelID()
                                    ,m_UUIDttl
                                    ,m_transactionState);
                        if (ChannelReceiver.this.isCallback()) {
                            callback("Channel Info Updated", 1000, null);
                        }
                        switch (status) {
                            case 0: {
                                if (ChannelReceiver.this.isDebug()) {
                                    debug("Update Success");
                                }
                                break;
                            }
                            // Status 15 means the record was not found. The remote side is told
                            // with error -3012, and the channel then fails locally.
                            case 15: {
                                if (ChannelReceiver.this.isDebug()) {
                                    debug("Transaction Record not found");
                                }
                                JMSException error = JMSExceptionUtil.createJMSException(prAccessor
                                            .getString("UUID_HIJACKED")
                                            ,"-3012", null);
                                try {
                                    ChannelReceiver.this.sendErrorMessage(ChannelAdmin
                                                .buildError(
                                                    -3012
                                                    ,error.getMessage()));

                                }
                                catch (JMSException e) {

                                }
                                ChannelReceiver.this.handleError(error,false);
                                break;
                            }
                            // Any other non-zero status is reported to the remote side as -3013,
                            // with the status in the text.
                            default: {
                                if (ChannelReceiver.this.isDebug()) {
                                    debug("Fatal Error");
                                }
                                JMSException error = JMSExceptionUtil.createJMSException(
                                        MessageFormat.format(
                                            prAccessor
                                            .getString("FATAL_DUP_DETECT_EXCEPTION")
                                            ,new Object[] {new Integer(status)})
                                        ,"-3013", null);
                                try {
                                    ChannelReceiver.this.sendErrorMessage(ChannelAdmin
                                                .buildError(
                                                    -3013
                                                    ,error.getMessage()));

                                }
                                catch (JMSException e) {

                                }
                                ChannelReceiver.this.handleError(error,false);
                                break;
                            }
                        }
                        // setStopped followed by interrupt ends this wait with
                        // InterruptedException, so a stop does not have to wait a full interval.
                        m_stopSyncObject.wait(m_timeInterval);
                    }
                }
                catch (java.io.IOException e) {
                    break;
                }
                catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
