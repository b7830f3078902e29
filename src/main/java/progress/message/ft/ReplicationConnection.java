/*
 * Runs one replication session over several ReplicationChannel connections to a peer, binding at
 * most one channel at a time as the active sender and moving to the highest-weight channel when
 * channels connect, disconnect or change weight. Outgoing guaranteed mgrams get sequence numbers
 * and stay pending until acked, replies stay pending until acked, and incoming sequenced mgrams
 * update the last received sequence (LMR) and a not-yet-acked set (DNRs). A daemon thread in run()
 * performs each switch: LAST_MESSAGE and its reply close the old channel, and FIRST_MESSAGE and
 * its reply open the new one while trading pending requests, LMR and DNRs so each side can resend
 * what the other lacks. All shared state is guarded by this object's monitor; send methods block
 * or return NEEDRETRY while a switch is in progress, and every handler calls notifyAll to wake
 * them and the switch thread. start() must run after construction to bind the remote client
 * context before anything is sent.
 */
package progress.message.ft;

import com.bradetec.mq.common.runtime.ReplicationConnectionStateConstants;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentSender;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.zclient.IDebugCallback;

/**
 * Extends AgentConnection so the broker sees one connection whose listener and sender are always
 * those of the currently active channel, or null between switches.
 */
public final class ReplicationConnection
        extends AgentConnection
        implements ReplicationConnectionStateConstants, Runnable, IDebugCallback
{
    // state constants
    private final int FIN_WAIT      = 1;
    private final int CLOSED        = 2;
    private final int SYN_WAIT      = 3;

    /**
     * Initial state, so sends are not blocked before the first switch ever happens.
     */
    private final int ESTABLISHED   = 4;

    // constants returned from send methods
    static final int SEND_RESULT_SENT           = 1;
    /**
     * Results of sendReplicationMgram, sendReplicationReply and sendReplicationAck: SENT once
     * handed to the client context, NOTSENT when inactive or interrupted while waiting, NEEDRETRY
     * when the caller declined to wait during a switch.
     */
    static final int SEND_RESULT_NOTSENT        = 2;
    static final int SEND_RESULT_NEEDRETRY      = 3;
    //////////////////////////////////////////////////////////////////////////////

    private ConnectionManager m_cm                  = null;
    /**
     * Client context looked up in start(); every replicated mgram, reply and ack goes out through
     * its sendThrough, and its out queue is dumped on reset and after a FIRST_MESSAGE_REPLY.
     */
    private IClientContext m_remoteCC               = null;
    /**
     * Taken from the first channel; supplies the security context and the session id used in every
     * handshake message.
     */
    private ReplicationSessionContext m_context     = null;

    /**
     * Channel whose sender is bound; null after deactivate until the next successful activate.
     */
    private ReplicationChannel m_currentActive      = null;
    /**
     * Target chosen by getNewActive; the switch thread starts a handshake whenever this differs
     * from m_currentActive.
     */
    private ReplicationChannel m_newActive          = null;

    /**
     * Moves FIN_WAIT, CLOSED, SYN_WAIT, ESTABLISHED during a switch in run(); senders proceed only
     * in ESTABLISHED.
     */
    private int m_state                             = ESTABLISHED;

    /**
     * Every connected channel keyed by name, not just the active one; candidates for getNewActive.
     */
    private HashMap m_activeChannels                = new HashMap();
    /**
     * True while replication is bound to a channel; set by start, onNewChannel and onWeightChange,
     * cleared by reset and shutdown. Send and receive bookkeeping does nothing while false, except
     * sendReplicationMgram with nonStop.
     */
    private boolean m_isActive                      = false;
    AgentSender m_sender                            = null;

    /**
     * Cleared only by shutdown, once the last channel has disconnected.
     */
    private boolean m_isConnected                   = true;
    synchronized boolean isConnected()              {return m_isConnected;}

    /**
     * Reply tracking number to reply mgram; entries leave on rcvdReplicationReplyAck, and
     * handleFirstMessage re-sends those the peer still lists as pending.
     */
    private HashMap m_repliesPendingAck             = new HashMap();
    /**
     * Sequence number to the mgram's original tracking number, so rcvdReplicationAck can hand the
     * tracking number back to its caller.
     */
    private HashMap m_pendingAckTable               = new HashMap();
    /**
     * Sequence number to sent mgram, sorted so handleFirstMessageReply can split it at the peer's
     * LMR into received and lost parts.
     */
    private TreeMap m_msgPendingAckList             = new TreeMap();
    /**
     * Received sequence number to mgram, removed when sendReplicationAck acks it; its keys are
     * sent to the peer in FIRST_MESSAGE_REPLY.
     */
    private HashMap m_DNRs                          = new HashMap();
    /**
     * Sequence of the most recently received sequenced mgram; -1 when nothing has arrived since
     * the last reset.
     */
    private long m_LMR      = -1L;
    /**
     * Last allocated outgoing sequence; -1 so the first allocation yields 0.
     */
    private long m_seqNo    = -1L;

    static final int DISCONNECT_ACTIVE              = 0;
    static final int DISCONNECT_ACTIVE_DISCONNECT_  = 1;
    static final int RESUME_HIGHEST                 = 2;
    static final int RESUME_HIGHEST_                = 3;

    //
    // Channel simulation/testing
    //
    Thread m_callback  = null;

    /**
     * Debug statistics, updated only while checkDebugFlags(64) is on; sizes are sums of
     * getLimiterSize over the tracked mgrams.
     */
    private long            m_msgPendingSize;
    private long            m_msgPendingMaxCt;
    private long            m_msgPendingMaxSize;
    private long            m_repliesMaxCt;
    private long            m_DNRsSize;
    private long            m_DNRsMaxCt;
    private long            m_DNRsMaxSize;
    private long            m_calls;

    @Override
    public void callback(String text, int method, Object params) {
        Runnable testRunner1 = new Runnable()
            {
                public void run()
                {
                    synchronized(ReplicationConnection.this)
                    {
                        // wait until all channels are connected and no channel switch is pending
                        try {
                            // Woken by the notifyAll calls in onNewChannel, the handshake handlers
                            // and run(); an interrupt from shutdown makes the thread return
                            // without touching any socket.
                            while (m_activeChannels.size() < ReplicationChannel.getChannels().length
                                    || m_currentActive != m_newActive)
                                ReplicationConnection.this.wait();
                        }
                        catch(InterruptedException ex) {
                            // interrupted, quit
                            return;
                        }
                    }

                    debug("sabotage active channel "+ m_currentActive
                            +" to force channel switch...");

                    // simulate network failure
                    try {
                        m_currentActive.getSocket().close();
                    }
                    catch(IOException ioe) {}

                }
            };

        // Kept in m_callback so shutdown can interrupt it when CALLBACK is set.
        m_callback = new Thread(testRunner1);
        m_callback.setDaemon(true);
        m_callback.start();
    }

    ReplicationSessionContext getSessionContext()
    {
        return m_context;
    }

    /**
     * The first channel becomes m_newActive but is not yet bound; start() activates it. The
     * session's security context and client id are passed to the superclass's connectSuccess.
     */
    ReplicationConnection(ReplicationChannel active, ConnectionManager cm)
            throws IOException
    {
        super(null, -1, false);
        if (DebugState.GLOBAL_DEBUG_ON) debugName("ReplicationConnection of session "+
                            active.getSessionContext().getSessionId());

        m_cm = cm;
        m_newActive = active;
        m_context = active.getSessionContext();
        connectSuccess(0, m_context.getSecurityContext(),
                          m_context.getSecurityContext().getClientId());

        // track active channel
        m_activeChannels.put(active.getName(), active);
    }

    // algorithm for choosing the new active channel
    //
    private synchronized ReplicationChannel getNewActive()
    {
        // With no connected channels there is nothing to choose, so the caller sees null.
        if (m_activeChannels.isEmpty())
            return null;

        // Starting from the current active means another channel displaces it only with a strictly
        // higher positive weight. Example: current weight 5, others 5 and 7 gives 7; others 5 and
        // 3 keeps the current. With no current, ties among channels are settled by HashMap
        // iteration order, the first one reached winning.
        ReplicationChannel newActive = m_currentActive;
        for (Iterator iter = m_activeChannels.values().iterator(); iter.hasNext();)
        {
            // new active channel, if current != new AND NEW > CURRENT
            ReplicationChannel channel = (ReplicationChannel)iter.next();
            // null -> ACTIVE(non-null)
            // ACTIVE(non-null) -> ACTIVE(non-null) if new > current
            if (channel.getWeight() > 0 && // must have positive weight
                (newActive == null || channel.getWeight() > newActive.getWeight()))
            {
                newActive = channel;
            }
        }
        // Returns null only when m_currentActive is null and no channel has positive weight.
        return newActive;
    }
    //////////////////////////////////////////////////////////////////////////////

    static final int CHANNEL_DISCONNECTED   = 0;
    /**
     * Indices into CHANNEL_STATE; getChannelStateString relies on these values being 0, 1 and 2.
     */
    static final int CHANNEL_CONNECTED      = 1;
    static final int CHANNEL_ACTIVE         = 2;

    static final String [] CHANNEL_STATE = {
        "DISCONNECTED",
        "CONNECTED",
        "ACTIVE",
    };

    /**
     * A channel counts as ACTIVE only if it is the very object in m_currentActive; a connected
     * channel still waiting for its handshake as m_newActive reports CONNECTED.
     */
    public synchronized int getChannelState(String name)
    {
        ReplicationChannel channel =
            (ReplicationChannel)m_activeChannels.get(name);

        if (channel != null)
        {
            if (channel == m_currentActive)
                return CHANNEL_ACTIVE;
            else
                return CHANNEL_CONNECTED;
        }
        else // not connected
        {
            return CHANNEL_DISCONNECTED;
        }
    }

    /**
     * Synchronization comes from getChannelState; the array lookup needs none.
     */
    public String getChannelStateString(String name)
    {
        return CHANNEL_STATE[getChannelState(name)];
    }
    //////////////////////////////////////////////////////////////////////////////

    synchronized void start()
            throws EClientNotRegistered, IOException
    {
        // obtains the ClientContext and activate the replication channel
        m_remoteCC = AgentRegistrar.getAgentRegistrar().
                     getClient(getClientId((byte)0));

        // Binds m_newActive directly without a handshake, leaving current equal to new so the
        // switch thread has nothing to do. If this throws, delivery is not started and m_isActive
        // stays false.
        activate(m_newActive);

        // start delivery
        m_remoteCC.startDelivery(null);

        // Set last, so sends are refused until delivery on the client context has started.
        m_isActive = true;
    }

    /**
     * Binds the channel's sender to the client context; on failure m_currentActive is left
     * unchanged and callers reset the channel. The activation notification goes out only on
     * success.
     */
    private void activate(ReplicationChannel newActive)
            throws IOException
    {
        if (DEBUG) debug("activating channel "+ newActive);

        m_sender = newActive.activate(m_remoteCC);

        if (m_sender == null)
            throw new IOException("Failed to connect sender of "+
                                  newActive+" to CC.");

        // Set only after a non-null sender, so getAgentSender never returns a sender from a failed
        // activation.
        m_currentActive = newActive;

        // send notification
        BrokerManagementNotificationsHelper.sendReplicationConnectionActivationNotification(newActive.getName());
    }

    /**
     * Requires m_currentActive to be set and its sender to be a ReplicationSender; stopping that
     * thread is what closes the channel for sending. Called from handleLastMessage and run(), both
     * holding the monitor.
     */
    private void deactivate()
    {
        if (DEBUG) debug("deactivating channel "+ m_currentActive);

        ((ReplicationSender)m_currentActive.getAgentSender()).stopThread();
        m_currentActive = null;
        m_sender = null;
    }

    // called by onDisconnect and onWeightChange
    private synchronized void reset()
    {
        // Drops all replication bookkeeping once no channel is eligible: dumps the client
        // context's out queue, clears m_isActive, replaces the pending-reply, pending-message and
        // DNR maps with empty ones, and returns LMR and sequence to -1 so the next allocated
        // sequence is 0. Channels and m_state are left alone. Needs start() to have set
        // m_remoteCC.
        if (DEBUG)
            debug("connection reset, channel count = "+
                   m_activeChannels.size()+", current active = "+
                   getNewActive());

        if (DEBUG) debug("connection reset, dumping out queue of "+m_remoteCC);
        m_remoteCC.getOutQueue().dumpOutQueue();
        
        m_isActive = false;
        // Logs the sizes before they are cleared and restarts the peak counters along with them.
        if (checkDebugFlags(64)) {
            debug(" reset (before reset): m_repliesPendingAck= "+ m_repliesPendingAck.size()+"; m_msgPendingAckList= "+m_msgPendingAckList.size()
                    +"; m_msgPendingSize= "+m_msgPendingSize+"; m_DNRs= "+m_DNRs.size());
            m_msgPendingMaxCt = 0;
            m_msgPendingMaxSize = 0;
            m_DNRsMaxCt = 0;
            m_DNRsMaxSize = 0;
            m_repliesMaxCt = 0;
            m_calls = 0;
        }
        // reset states
        m_repliesPendingAck = new HashMap();
        m_pendingAckTable = new HashMap();
        m_msgPendingAckList = new TreeMap();
        m_msgPendingSize = 0;
        m_DNRs = new HashMap();
        m_DNRsSize = 0;

        m_LMR = -1L;
        m_seqNo = -1L;
    }

    /**
     * Every 10000th counted call, logs the peaks if a size peak passes 3000000 or more than one
     * reply was pending, then resets each peak to the present value so the next window measures
     * afresh.
     */
    private void checkDebug() {
        if (checkDebugFlags(64)) {
            m_calls++;
            if (m_calls % 10000 == 0) {
                if (m_msgPendingMaxSize > 3000000 || m_repliesMaxCt > 1)  {
                    debug("m_msgPendingAckList= "+m_msgPendingAckList.size()+"; m_msgPendingSize= "+m_msgPendingSize+
                            "; m_msgPendingMaxCt= "+m_msgPendingMaxCt+"; m_msgPendingMaxSize= "+m_msgPendingMaxSize+
                            "; m_repliesPendingAck= "+ m_repliesPendingAck.size()+"; m_repliesMaxCt= "+ m_repliesMaxCt);
                }
                if (m_DNRsMaxSize > 3000000 || m_repliesMaxCt > 1)  {
                    debug("m_DNRs= "+m_DNRs.size()+"; m_DNRsSize= "+m_DNRsSize+
                            "; m_DNRsMaxCt= "+m_DNRsMaxCt+"; m_DNRsMaxSize= "+m_DNRsMaxSize+
                            "; m_repliesPendingAck= "+ m_repliesPendingAck.size()+"; m_repliesMaxCt= "+ m_repliesMaxCt);
                }
                m_calls = 0;
                m_repliesMaxCt =  m_repliesPendingAck.size();
                m_DNRsMaxCt = m_DNRs.size();
                m_DNRsMaxSize = m_DNRsSize;
                m_msgPendingMaxCt = m_msgPendingAckList.size();
                m_msgPendingMaxSize = m_msgPendingSize;
            }
        }
    }

    /**
     * x is +1 when an mgram is added and -1 when removed, so the running size tracks what is held.
     * Example: an mgram of limiter size 500 added then acked leaves the total unchanged.
     */
    private void checkDebugDNRs(IMgram m, int x) {
        if (checkDebugFlags(64)) {
            m_DNRsSize += m.getLimiterSize() * x;
            long sz = m_DNRs.size();
            if (sz > m_DNRsMaxCt) m_DNRsMaxCt = sz;
            if (m_DNRsSize > m_DNRsMaxSize) m_DNRsMaxSize = m_DNRsSize;
            checkDebug();
        }
    }
    /**
     * Only the count is tracked for replies; no sizes are summed.
     */
    private void checkDebugReplies() {
        if (checkDebugFlags(64)) {
            long sz = m_repliesPendingAck.size();
            if (sz > m_repliesMaxCt) m_repliesMaxCt = sz;
            checkDebug();
        }

    }
    /**
     * Same accounting as checkDebugDNRs, applied to the sent-but-unacked list.
     */
    private void checkDebugMsgPending(IMgram m, int x) {
        if (checkDebugFlags(64)) {
            m_msgPendingSize += m.getLimiterSize() * x;
            if (m_msgPendingSize > m_msgPendingMaxSize)
                m_msgPendingMaxSize = m_msgPendingSize;
            long sz = m_msgPendingAckList.size();
            if (sz > m_msgPendingMaxCt) m_msgPendingMaxCt = sz;
            checkDebug();
        }
    }

    //
    // Channel switch thread - for channel handshake and channel connectivity testing,
    //

    private Thread m_handler = null;
    /**
     * Does nothing when a handler thread is already recorded in m_handler.
     */
    void startChannelSwitchHandler()
    {
        if (m_handler != null) return; // already started

        if (DEBUG) debug("starting channel switch handler...");

        // The thread runs this object's run(), the switch loop.
        m_handler = new Thread(this,
                               "Channel Switch Handler of "+this);
        m_handler.setDaemon(true);
        m_handler.start();
    }

    /**
     * m_handler is cleared before the interrupt because run() exits on interrupt only when the
     * current thread is no longer m_handler.
     */
    void stopChannelSwitchHandler()
    {
        if (m_handler != null)
        {
            if (DEBUG) debug("stopping channel switch handler...");
            Thread t = m_handler;
            m_handler = null;
            t.interrupt();
        }
    }

    /**
     * Dispatches the four handshake operations to their handlers; any other op value is ignored.
     */
    void handleChannelSwitch(AgentConnection conn, byte op, IMgram m)
         throws IOException
    {
        ReplicationChannel ch = (ReplicationChannel)conn;

        // 4: LAST_MESSAGE, 5: LAST_MESSAGE_REPLY, 6: FIRST_MESSAGE, 7: FIRST_MESSAGE_REPLY
        if (op == 4)
            handleLastMessage(ch, m);
        else if (op == 5)
            handleLastMessageReply(ch, m);
        else if (op == 6)
            handleFirstMessage(ch, m);
        else if (op == 7)
            handleFirstMessageReply(ch, m);
    }

    /**
     * Peer side of a close: unbinds the current channel, marks CLOSED and answers over the old
     * channel. A failed reply is only printed under DEBUG, since the peer's run() also gives up
     * once that channel disconnects.
     */
    synchronized void handleLastMessage(ReplicationChannel oldActive, IMgram m)
    {
        if (DEBUG) debug("received LAST_MESSAGE over channel "+oldActive);

        // deactivate the current channel
        deactivate();
        // From here senders block until handleFirstMessage sets ESTABLISHED.
        m_state = CLOSED;

        // send ack
        if (DEBUG) debug("sending LAST_MESSAGE_REPLY over channel "+oldActive);

        // The reply carries only the session id; handleLastMessageReply reads nothing from the
        // mgram.
        IMgram lastMsgReply = m_cm.buildLastMessageReply(
                                getSessionContext().getSessionId());
        try { oldActive.sendThrough(lastMsgReply); }
        catch (IOException ex) { if (DEBUG) ex.printStackTrace(); }

        // notify the channel switch thread
        notifyAll();
    }

    /**
     * Completes the FIN_WAIT step of run(); the notifyAll lets the switch thread proceed to open
     * the new channel.
     */
    synchronized void handleLastMessageReply(ReplicationChannel oldActive, IMgram m)
    {
        if (DEBUG) debug("received LAST_MESSAGE_REPLY over channel "+oldActive);

        // ack received, notify the channel switch thread
        m_state = CLOSED;
        notifyAll();
    }

    /**
     * Only guaranteed replies are recorded and sent; a non-guaranteed reply returns SENT without
     * going out. With wait false, a switch in progress yields NEEDRETRY instead of blocking.
     */
    int sendReplicationReply(IMgram m, boolean wait)
    {
        boolean send = m.isGuarenteed();

        if (DEBUG) debug("sending replication reply, reply tracking = "+
                         m.getGuarenteedTrackingNum());

        synchronized(this)
        {
            // No bound channel means nothing to send through, so the reply is refused.
            if (!isActive())
                return SEND_RESULT_NOTSENT; 

            // wait for channel switch to complete
            if (!wait && (m_state != ESTABLISHED))
                return SEND_RESULT_NEEDRETRY;

            // Waits on the monitor, releasing it so handshake handlers can run; their notifyAll
            // wakes this loop to re-check the state.
            while(m_state != ESTABLISHED)
            {
                try {
                    wait();
                }
                catch (InterruptedException ex) {
                    return SEND_RESULT_NOTSENT;
                }
            }

            // Recorded before sending so an ack arriving quickly after sendThrough finds the entry
            // to remove.
            if (send) {
                // record replies not acked
                // will be removed when acknowledgement received
                m_repliesPendingAck.put(new Long(m.getGuarenteedTrackingNum()), m);
                checkDebugReplies();
            }
        }

        if (send) {
            // Called after leaving the monitor, so handshake handlers are not held up while the
            // message is sent.
            m_remoteCC.sendThrough(m);

            if (DEBUG) debug("replication reply sent, reply tracking = "+
                m.getGuarenteedTrackingNum());
        }

        return SEND_RESULT_SENT;
    }

    /**
     * Unknown or repeated tracking numbers are ignored because HashMap.remove returns quietly.
     */
    synchronized void rcvdReplicationReplyAck(long tracking)
    {
        if (!isActive())
            return; 

        m_repliesPendingAck.remove(new Long(tracking));
        checkDebugReplies();
    }

    //
    // FIRST_MESSAGE carries the peer's pending requests; replies to them are
    // re-sent, the new channel is activated and answered with LMR and DNRs.
    //
    synchronized void handleFirstMessage(ReplicationChannel newActive, IMgram request)
            throws IOException
    {
        // Answering side of an open: re-sends replies the peer still waits for, binds the new
        // channel, then sends LMR and DNRs so the peer can decide what to resend.
        if (DEBUG) debug("handleFirstMessage(): received FIRST_MESSAGE over channel "+newActive);

        byte[] body = request.getRawBody();

        // Reads from offset 9 of the raw body: an int count followed by that many longs.
        ByteArrayInputStream bis = new ByteArrayInputStream(body, 9, body.length-1);
        DataInput data = new DataInputStream(bis);
        int count = data.readInt();
        // Each request is 8 bytes, so the count may not exceed the remaining bytes divided by 8;
        // with 40 bytes left, at most 5. A negative or larger count fails before the list is
        // allocated.
        if (count < 0 || count > bis.available() / 8)
            throw new IOException("Invalid pending request count: " + count);

        // read the peer's pending requests
        ArrayList activePendingRequests = new ArrayList(count);
        for(int i=0; i<count; i++)
        {
            long pendingRequest = data.readLong();
            activePendingRequests.add(new Long(pendingRequest));
            if (DEBUG) debug("handleFirstMessage(): active pendingRequests["+i+"] = "+pendingRequest);
        }
        // The pending-reply map is swapped out before re-sending, because each re-sent reply is
        // put back into m_repliesPendingAck; iterating the live map while it
        // is modified would fail.
        HashMap pendingReplies = m_repliesPendingAck;
        m_repliesPendingAck = new HashMap();
        // The peak restarts because the map is rebuilt only from replies still wanted.
        m_repliesMaxCt = 0;
        for (Iterator iter = pendingReplies.keySet().iterator(); iter.hasNext();)
        {
            Long key = (Long)iter.next();
            // Only replies the peer still lists are re-sent and kept; the rest are dropped from
            // tracking. Example: pending {10, 11, 12} and peer list {11} re-sends and keeps 11
            // only.
            if(activePendingRequests.contains(key))
            {
                if (DEBUG) debug("handleFirstMessage(): re-sending replication reply, tracking = "+ key);
                IMgram reply = (IMgram) pendingReplies.get(key);
                m_repliesPendingAck.put(key, reply);
                checkDebugReplies();
                m_remoteCC.sendThrough(reply);
            }
        }

        // activate the new channel
        activate(newActive);

        // Reached only when activation succeeded; an activation failure propagates IOException
        // with m_state unchanged and no reply sent.
        if (checkDebugFlags(64))
            debug("sending FIRST_MESSAGE_REPLY over channel "+newActive+", LMR = "+m_LMR+", DNR count = "+ m_DNRs.size());

        // send active info to the failover side
        try {
            // collect the DNRs
            Set keys = m_DNRs.keySet();
            Iterator iter = keys.iterator();
            // Sized from the key set, so every DNR fills one slot in HashMap iteration order.
            long [] DNRList = new long[keys.size()];
            int index = 0;
            while (iter.hasNext())
            {
                DNRList[index] = ((Long)iter.next()).longValue();
                if (DEBUG)
                    debug("DNR["+index+"] = "+DNRList[index]);
                index++;
            }

            // send FIRST_MSG_REPLY with LMR and DNRs
            IMgram firstMsgReply = m_cm. buildFirstMessageReply(
                                    getSessionContext().getSessionId(),
                                    m_LMR, DNRList);
            // Carries m_LMR and every key still in m_DNRs, matching what handleFirstMessageReply
            // reads.
            newActive.sendThrough(firstMsgReply);
        }
        catch(IOException ex)
        {
            if (DEBUG) ex.printStackTrace();
            // The channel is reset on a failed reply, and the notifyAll lets the peer-facing
            // switch logic re-check channel state.
            newActive.reset();

            // notify the channel switch thread
            notifyAll();
        }

        // Set on both the success and failure paths, so blocked senders resume after either.
        m_state = ESTABLISHED;
        notifyAll();
    }

    synchronized void handleFirstMessageReply(ReplicationChannel newActive, IMgram reply)
            throws IOException
    {
        // Switching side of an open: reads the peer's LMR and DNRs, settles which pending mgrams
        // it already has, resends the rest, then binds the new channel.
        if (DEBUG) debug("received FIRST_MESSAGE_REPLY over channel "+newActive);

        // read LMR and DNRs
        byte[] body = reply.getRawBody();

        // Same offset as in handleFirstMessage; the layout is a long LMR, an int count, then that
        // many longs.
        ByteArrayInputStream bis = new ByteArrayInputStream(body, 9, body.length-1);
        DataInput data = new DataInputStream(bis);
        long lmr = data.readLong();
        if (DEBUG) debug("LMR = "+lmr);

        int count = data.readInt();
        // Bounds the count by the remaining bytes divided by 8 before allocating, as for the
        // pending-request count.
        if (count < 0 || count > bis.available() / 8)
            throw new IOException("Invalid DNR count: " + count);

        ArrayList DNR = new ArrayList(count);
        for(int i=0; i<count; i++)
        {
            long pendingAck = data.readLong();
            DNR.add(new Long(pendingAck));
            if (DEBUG) debug("DNR["+i+"] = "+pendingAck);
        }

        // messages up to the LMR that are not in the peer's DNRs count as acked
        SortedMap rcvdMsgs = ((TreeMap)m_msgPendingAckList.clone()).headMap(new Long(lmr+1));
        if (!rcvdMsgs.isEmpty())
        {
            for (Iterator iter = rcvdMsgs.keySet().iterator(); iter.hasNext();)
            {
                Long pendingAck = (Long)iter.next();
                // A sequence up to the LMR and absent from the DNRs was received and acked by the
                // peer, so it is settled here.
                if (DNR.isEmpty() || !DNR.contains(pendingAck))
                    rcvdReplicationAck(pendingAck);
            }
        }

        // dump out queue and re-enqueue msgs whose seqNo > lmr
        m_remoteCC.getOutQueue().dumpOutQueue();

        // tailMap(lmr + 1) holds sequences the peer never received; after the out queue is dumped
        // they are re-sent in ascending order. With LMR -1 this is every pending mgram.
        for (Iterator iter = m_msgPendingAckList.tailMap(new Long(lmr+1)).values().
                iterator(); iter.hasNext();)
        {
            IMgram m = (IMgram)iter.next();
            if (DEBUG) debug("re-enqueue msg with seq # = "+m.getGuarenteedTrackingNum());

            // re-enqueue
            m_remoteCC.sendThrough(m);
        }

        // activate the channel
        try
        {
            // On activation failure the channel is reset and m_state stays SYN_WAIT, so run()
            // keeps waiting until newActive reports it is not connected.
            activate(newActive);
            m_state = ESTABLISHED;
        }
        catch (IOException ex) { newActive.reset(); }

        // notify the channel switch thread
        notifyAll();
    }

    /**
     * Returns true only when this call brought an inactive connection back by binding a channel
     * directly, with no handshake. When already active, it only recomputes m_newActive and leaves
     * the switch to run().
     */
    synchronized boolean onNewChannel(ReplicationChannel channel)
    {
        ReplicationChannel old = (ReplicationChannel)
                                 m_activeChannels.put(channel.getName(), channel);

        if (DEBUG)
            debug(channel+" connected, active channel count = "+
                   m_activeChannels.size());

        // A name already in the map was replaced; if the replaced object was bound,
        // m_currentActive is cleared so a fresh switch is performed.
        if (old != null)
        {
            // multiple channels with the same name connects .. error
            String msg="A channel was re-established w/o being disconnected first -\n"+old.debugReset();
            BrokerComponent.getComponentContext().logMessage(msg, 2);
            if (old == m_currentActive)
                m_currentActive = null;
        }

        // Recomputed after every change to the map so the switch thread sees the best channel.
        m_newActive = getNewActive();
        boolean resumed = false;

        // if already active, the channel switch thread will do the job
        // when it is done with the current channel
        if (!m_isActive && m_newActive != null)
        {
            if (DEBUG) debug("attempting to resume replication with channel "+m_newActive);

            try {
                // A direct bind leaves current equal to new, so the switch thread stays idle.
                activate(m_newActive);
                m_isActive = true;
                resumed = true; // resumed, we're ready to store
            }
            catch(IOException ex) {
                if (DEBUG) {
                    debug("failed to resume replication with channel "+m_newActive);
                    ex.printStackTrace();
                }
                // A failed resume clears m_newActive, so getChannelState and run() do not treat
                // that channel as the target.
                m_newActive.reset();
                m_newActive = null;
            }
        }

        if (DEBUG) debug("current active = "+m_currentActive+", new active = "+m_newActive);

        // Wakes the switch thread, blocked senders and the test threads waiting for channel
        // counts.
        notifyAll();
        return resumed;
    }

    /**
     * A bound channel dropping to weight 0 is cleared first; otherwise getNewActive, which starts
     * from the current channel, could keep it with no positive rival. Example: current weight 0,
     * others 0 gives null and replication stops.
     */
    synchronized int onWeightChange(ReplicationChannel channel)
    {
         if (DEBUG) debug(channel+" weight changed to "+ channel.getWeight()+
                          ", active channel count = "+ m_activeChannels.size());
         if ((m_currentActive == channel) && (channel.getWeight() == 0))
             m_currentActive = null;

         // 0: unchanged, -1: replication stopped, 1: replication resumed
         int ret = 0;

         m_newActive = getNewActive();
         // No eligible channel left while bound, so all bookkeeping is dropped.
         if (m_isActive && m_newActive == null)
         {
             if (DEBUG) debug("weight change on the last active channel - replication stops.");

             // disconnect the active agent from CC
             reset();

             ret = -1;
         }
         else if (!m_isActive && m_newActive != null)
         {
             // Resumes by binding directly, as in onNewChannel, with no handshake.
             if (DEBUG) debug("resuming replication with channel "+m_newActive);

             try {
                 activate(m_newActive);
                 m_isActive = true;
                 ret = 1;
             }
             catch(IOException ex) {
                 if (DEBUG) {
                     debug("failed to resume replication with channel "+m_newActive);
                     ex.printStackTrace();
                 }
                 m_newActive.reset();
                 m_newActive = null;
             }
         }
         if (DEBUG) debug("current active = "+m_currentActive+", new active = "+ m_newActive);

         // notify the channel switch thread
         notifyAll();
        return ret;
    }

    /**
     * Returns true only when the last channel left and the connection was shut down; otherwise
     * recomputes the target and, if none is eligible, drops all bookkeeping.
     */
    synchronized boolean onDisconnect(ReplicationChannel channel)
    {
        m_activeChannels.remove(channel.getName());

        if (DEBUG)
            debug(channel+" disconnected, active channel count = "+
                   m_activeChannels.size());

        // The last channel is gone; shutdown stops the threads without calling reset.
        if (m_activeChannels.size() == 0)
        {
            // no active channels, the connection is gone
            shutdown();
            return true;
        }

        // reset the current active if the current channel is diconnected
        if (m_currentActive == channel)
            m_currentActive = null;

        // With the map non-empty, getNewActive returns null only when m_currentActive is null, so
        // a null here means nothing is bound.
        m_newActive = getNewActive();
        if (m_newActive == null)
        {
            if (DEBUG) debug("last active channel disconnecting - replication stops.");

            reset();
        }

        // notifyAll -> wake up the channel switch thread
        notifyAll();

        if (DEBUG) debug("current active = "+m_currentActive+", new active = "+m_newActive);
        return false;
    }

    synchronized boolean isActive()
    {
        return m_isActive;
    }

    /**
     * Built once per class and shared by every connection; its payload is empty.
     */
    static IMgram s_heartbeat = MgramFactory.getMgramFactory().
            buildPingRequest(new byte[0], (byte) 0);
    void pingIfAlive()
    {
        // Iterates a shallow copy of the channel map rather than the live map, and pings only
        // channels reporting themselves connected.
        for(Iterator iter = ((HashMap)m_activeChannels.clone()).values().
                iterator(); iter.hasNext();)
        {
            ReplicationChannel ch = (ReplicationChannel)iter.next();
            if (ch.isConnected())
            {
                if (DEBUG) debug("pinging channel "+ch.getName());
                ch.ping(s_heartbeat);
            }
        }
    }

    /**
     * Clears both flags and interrupts the switch and test threads after nulling their references,
     * which makes their interrupt handlers return. The client context is not unregistered here;
     * unregisterCC does that.
     */
    private synchronized void shutdown()
    {
        m_isActive = false;
        m_isConnected = false;

        if (m_handler != null)
        {
            Thread t = m_handler;
            m_handler = null;
            t.interrupt();
        }

        if (CALLBACK && m_callback != null) {
            Thread c = m_callback;
            m_callback = null;
            c.interrupt();
        }
    }

    /**
     * Reads m_remoteCC under the monitor but does the registrar work outside it, holding the
     * client context's own lock instead. Does nothing if start() never set the context.
     */
    void unregisterCC()
    {
        IClientContext remoteCC;
        synchronized(this)
        {
            remoteCC = m_remoteCC;
        }
        
        if (remoteCC != null)
        {
            remoteCC.lock();
            try
            {
                AgentRegistrar.getAgentRegistrar().
                        unsubscribeTransient(remoteCC);
                remoteCC.setState(-1);
                if (DEBUG) debug("un-registering cc "+remoteCC);
                AgentRegistrar.getAgentRegistrar().unregister(remoteCC);
            }
            finally { remoteCC.unlock(); }
        }
    }

    //
    // Channel handshaking, this lets current active and failover channel
    // switch reliably
    //
    public void run()
    {
        // Each pass holds the monitor for the whole switch, releasing it only inside wait() so
        // handlers can run. The handler returns when interrupted after being replaced in m_handler
        // or when no target channel remains.
        if (DEBUG) debug("channel switch handler started.");

        while (true)
        {
            synchronized(this)
            {
                boolean ackExchange = false;
                ReplicationChannel oldActive = null;
                ReplicationChannel newActive = null;

                // Sleeps until a change of target; onNewChannel, onWeightChange and onDisconnect
                // wake it.
                while (m_currentActive == m_newActive)
                {
                    try { wait(); } catch(InterruptedException ex)
                    {
                        // A stray interrupt while still the handler is ignored and the wait
                        // repeats.
                        if (Thread.currentThread() != m_handler)
                            return;
                    }
                }

                if (DEBUG) debug("switching "+m_currentActive+" with "+m_newActive);

                // The switch notification names the target and the old channel, or UNKNOWN when
                // none was bound.
                if(m_newActive != null)
                    BrokerManagementNotificationsHelper.sendReplicationConnectionChannelSwitchNotification(m_newActive.getName(),  (m_currentActive == null? "UNKNOWN" : m_currentActive.getName()));

                // step 1: close the current channel
                oldActive = m_currentActive;
                // A connected old channel is closed gracefully; otherwise the close is skipped and
                // marked CLOSED at once.
                if (oldActive != null && oldActive.isConnected())
                {
                    // Blocked senders see a state other than ESTABLISHED from here until the new
                    // channel opens.
                    m_state = FIN_WAIT;

                    // stop the sender, the channel is 'closed'
                    deactivate();

                    try {
                        // send "last message" over the old channel
                        if (DEBUG) debug("sending LAST_MESSAGE to close "+oldActive);

                        IMgram lastMsg = m_cm.buildLastMessageRequest(
                                         getSessionContext().getSessionId());
                        oldActive.sendThrough(lastMsg);
                    }
                    catch(Exception ex)
                    {
                        if (DEBUG) debug("failed to send LAST_MESSAGE to close "+oldActive);
                        // The close cannot be confirmed over a failed channel, so it is treated as
                        // done.
                        m_state = CLOSED;
                        ackExchange = true;
                    }

                    // wait for the ack to get close
                    while (m_state != CLOSED)
                    {
                        try {
                            // Re-checked on each wake-up; a disconnect notifyAll from onDisconnect
                            // ends the wait without a reply.
                            if (!oldActive.isConnected())
                            {
                                if (DEBUG) debug("failed to receive LAST_MESSAGE_REPLY to close "+oldActive+" - channel disconnected");
                                m_state = CLOSED;
                                ackExchange = true;
                                break;
                            } else wait();
                        }
                        catch (InterruptedException ex)
                        {
                            if (Thread.currentThread() != m_handler)
                                return;
                        }
                    }
                }
                else
                {
                    // No connected old channel, so there is nobody to say LAST_MESSAGE to.
                    m_state = CLOSED;
                    ackExchange = true;
                }

                // ackExchange only affects this log line.
                if (DEBUG)
                    debug("ack exchange "+(ackExchange? "is":"NOT")+" required "+
                                           "to activate the new channel");

                // abort channel switch if there is no active to be activated
                if (m_newActive == null)
                {
                    // Returning here ends the handler thread.
                    if (DEBUG)
                        debug("abort channel switch - active channel count = "+
                                m_activeChannels.size());
                    return;
                }

                // Stays until handleFirstMessageReply sets ESTABLISHED or the wait below gives up.
                m_state = SYN_WAIT;

                newActive = m_newActive;
                try
                {
                    // send "first message"
                    if (DEBUG) debug("sending FIRST_MESSAGE to activate "+newActive);

                    // Sends the replication manager's pending requests, which the peer matches
                    // against its pending replies in handleFirstMessage.
                    IMgram firstMsg = m_cm.
                                      buildFirstMessageRequest(
                                            getSessionContext().getSessionId(),
                                            m_cm.getReplicationManager().
                                                 getPendingRequests());
                    newActive.sendThrough(firstMsg);
                }
                catch(Exception ex)
                {
                    if (DEBUG) debug("failed to send FIRST_MESSAGE to activate "+newActive);
                    // On failure the next best channel is picked and the outer loop restarts; if
                    // it equals the bound channel, the loop goes back to waiting.
                    m_newActive = getNewActive();

                    m_state = CLOSED;
                    if (DEBUG) debug("proceed channel switch with new active "+m_newActive);

                    // wake up waiting threads and retry with the next channel
                    notifyAll();
                    continue;
                }

                // wait for activation to open
                while (m_state != ESTABLISHED)
                {
                    try {
                        // Waits while the channel is up; a disconnect makes the loop pick another
                        // target and leave with m_state CLOSED.
                        if (newActive.isConnected())
                            wait();
                        else
                        {
                            if (DEBUG) debug("failed to receive FIRST_MESSAGE_REPLY or to activate "+newActive+" - channel disconnected");
                            m_newActive = getNewActive();

                            m_state = CLOSED;
                            if (DEBUG) debug("proceed channel switch with new active "+m_newActive);
                            break;
                        }
                    }
                    catch(InterruptedException ex)
                    {
                        if (Thread.currentThread() != m_handler)
                            return;
                    }
                }

                // notify waiting sender that channel has changed
                notifyAll();
            }
        }
    }

    //
    // AgentConnection implementation
    //
    @Override
    public synchronized AgentListener getAgentListener()
    {
        // Delegates to the bound channel; null between deactivate and the next activate.
        if (m_currentActive == null)
            return null;

        return m_currentActive.getAgentListener();
    }
                           
    @Override
    public synchronized AgentSender getAgentSender()
    {
        if (m_currentActive == null)
            return null;

        return m_currentActive.getAgentSender();
    }

    /**
     * Pre-increment gives 0 after a reset, then 1, 2 and so on. The sequence overwrites the
     * mgram's guaranteed tracking number and priority is forced to 0.
     */
    synchronized long allocateSeqNum(IMgram m)
    {
        m.setGuarenteed(++m_seqNo);
        m.setPriority((byte) 0);
        return m_seqNo;
    }

    /**
     * nonStop lets an mgram go out while inactive. Guaranteed mgrams are re-numbered and kept
     * until acked; others are sent untracked.
     */
    int sendReplicationMgram(IMgram m, boolean nonStop, boolean wait)
    {
        synchronized(this)
        {
            if (!nonStop && !isActive())
            {
                if (DEBUG) {
                    debug("connection inactive, dropping replication mgram:");
                    m.dump();
                }

                return SEND_RESULT_NOTSENT;
            }


            // wait for channel switch to complete
            if (!wait && (m_state != ESTABLISHED))
                return SEND_RESULT_NEEDRETRY;

            while(m_state != ESTABLISHED)
            {
                try {
                    wait();
                }
                catch (InterruptedException ex) {
                    return SEND_RESULT_NOTSENT;
                }
            }

            if (m.isGuarenteed()) {
                // Read before allocateSeqNum, which overwrites the tracking number. Example:
                // tracking 77 and sequence 0 store {0 to 77}, and an ack for 0 later returns 77.
                Long tracking = new Long(m.getGuarenteedTrackingNum());
                Long seq = new Long(allocateSeqNum(m));

                if (DEBUG) debug("replicating mgram with tracking # = "+
                                 tracking + " and seq # = "+seq);

                // record mgrams not acked
                // will be removed when acknowledgement received
                m_pendingAckTable.put(seq, tracking);
                m_msgPendingAckList.put(seq, m);
                checkDebugMsgPending(m, 1);
            }
            else
            {
                if (DEBUG) {
                    debug("replicating mgram w/o tracking:");
                    m.dump();
                }
            }
        }

        // Sent after leaving the monitor, like replies.
        m_remoteCC.sendThrough(m);
        return SEND_RESULT_SENT;
    }

    /**
     * The acked sequence leaves m_DNRs before sending, so a later FIRST_MESSAGE_REPLY no longer
     * lists it.
     */
    int sendReplicationAck(IMgram ack, boolean wait)
    {
        synchronized(this)
        {
            if (!isActive())
                return SEND_RESULT_NOTSENT;

            // wait for channel switch to complete
            if (!wait && (m_state != ESTABLISHED))
                return SEND_RESULT_NEEDRETRY;

            while(m_state != ESTABLISHED)
            {
                try {
                    wait();
                }
                catch (InterruptedException ex) {
                    return SEND_RESULT_NOTSENT;
                }
            }

            if (ack.getAckHandle() != null)
            {
                long seqNo = ack.getAckHandle().getTrackingNumber();
                IMgram msg = (IMgram)m_DNRs.remove(new Long(seqNo));
                if (msg != null) {
                    checkDebugDNRs(msg, -1);
                }

                if (DEBUG) debug("sending ack with seq # = "+seqNo);
            }
        }

        m_remoteCC.sendThrough(ack);
        return SEND_RESULT_SENT;
    }

    /**
     * Returns the original tracking number for the sequence, or -1 when inactive or the sequence
     * is unknown, which also covers a duplicate ack.
     */
    synchronized long rcvdReplicationAck(long seqNo)
    {
        if (!isActive())
            return -1;
        Long tracking = (Long)m_pendingAckTable.remove(new Long(seqNo));
        IMgram mg = (IMgram) m_msgPendingAckList.remove(new Long(seqNo));
        if (mg != null) {
            checkDebugMsgPending(mg, -1);
        }
        if (DEBUG) debug("receiving ack with seq # = "+seqNo+" and tracking # = "+
                         ((tracking == null)?-1:tracking.longValue()));

        if (tracking != null)
            return tracking.longValue();
        else
            return -1L;
    }

    /**
     * Sequenced mgrams set m_LMR to their own number, the most recent one received, and wait in
     * m_DNRs until sendReplicationAck acks them.
     */
    synchronized void rcvdReplicationMgram(IMgram m)
    {        
        if (!isActive())
            return;
        long seqNo = m.getGuarenteedTrackingNum();

        // non-replicated mgram does not get sequenced
        if (seqNo != -1)
        {
            m_LMR = seqNo;
            m_DNRs.put(new Long(seqNo), m);
            checkDebugDNRs(m, 1);

            if (DEBUG) debug("receiving mgram with seq # = "+seqNo);
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString()
    {
        // Reads the session id from the context set in the constructor.
        return "ReplicationConnection of "+
                getSessionContext().getSessionId();
    }

    //////////////////////////////////////////////////////////////////////////////
    //  Channel simulation
    //////////////////////////////////////////////////////////////////////////////

    public void triggerChannelSwitch() {
        // Test hook: waits until at least two channels are connected, then has the bound channel
        // simulate a failure so a switch follows.
        synchronized(this)
        {
            // simulate channel switch errors
            // wait until there are 2 active channels
            while (m_activeChannels.size() < 2)
            {
                try { wait(); } catch(InterruptedException ex) { return; }
            }

            m_currentActive.simulateNetworkFailure();
        }
    }
}
