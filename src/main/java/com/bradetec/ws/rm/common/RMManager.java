package com.bradetec.ws.rm.common;

import com.bradetec.mf.common.MFException;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.receiver.fsm.EstablishedReceiveState;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;
import com.bradetec.ws.rm.sender.fsm.EstablishedSendState;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Hashtable;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.soap.SOAP11Constants;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;
import org.mortbay.http.HttpRequest;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.ECannotFlushEvents;
import progress.message.broker.LogManager;
import progress.message.broker.RMInboundEndEvt;
import progress.message.broker.RMInboundEvt;
import progress.message.broker.RMOutboundEndEvt;
import progress.message.broker.RMOutboundEvt;
import progress.message.broker.SyncRMInboundEvt;
import progress.message.broker.SyncRMOutboundEvt;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

/**
 * Keeps the broker's WS-ReliableMessaging sequences, outbound (send) and inbound (receive), by
 * sequence id, with the CreateSequence requests waiting for their response and the sequenced
 * messages on their way out. One dispatch thread works off the sequences' event queues and, once
 * a second, looks for expired, idle and unacknowledged sequences. Sequences are written to the
 * broker's recovery log when created and when ended, and rebuilt from it on recovery; with
 * interbroker on, acknowledgements, terminations and faults are shared with the other brokers of
 * the cluster.
 * <p>The broker creates one instance; getRMManager returns the last one created.
 */
public class RMManager extends DebugObject
{
    /** How often the dispatch thread looks at the sequences' timers, in milliseconds. */
    private static final long TIMER_INTERVAL = 1000;

    /**
     * Each constructor overwrites this. RMSequence.updateAckedMessages reaches the manager through
     * getRMManager, so an instance must exist before acks are handled.
     */
    private static RMManager s_instance;

    /**
     * Hashtables synchronize each single call. Iterating needs the table's lock or a toArray
     * snapshot, as done below. Null keys or values throw NullPointerException.
     */
    private final Hashtable m_sendSequences = new Hashtable();
    private final Hashtable m_receiveSequences = new Hashtable();
    private final Hashtable m_createContexts = new Hashtable();
    /**
     * Keyed by SequenceCapsule. A lookup with a newly built capsule hits only when it equals the
     * stored one.
     */
    private final Hashtable m_pendingData = new Hashtable();
    /** Ids of the sequences written to the log, which get an end event when removed. */
    private final Hashtable m_logged = new Hashtable();

    private RMClusteringHelper m_clusteringHelper;

    private final Object m_dispatchLock = new Object();
    /**
     * Guarded by m_dispatchLock. It is set before notifyAll, so a request made while the thread is
     * busy is not lost: the loop checks it before waiting.
     */
    private boolean m_dispatchRequested = false;
    private Thread m_dispatchThread;
    /**
     * Volatile because the dispatch thread reads it outside any lock.
     */
    private volatile boolean m_stopped = false;

    public RMManager()
    {
        super("RMManager");
        s_instance = this;
    }

    public static RMManager getRMManager()
    {
        return s_instance;
    }

    //
    // Sequences
    //

    /**
     * Adds a sequence.
     * @param rms an RMSendSequence or RMReceiveSequence
     * @param log true to write it to the recovery log
     * @param dispatch true to wake the dispatch thread for it at once
     */
    public void addRMSequenceSupport(RMSequenceSupport rms, boolean log, boolean dispatch)
    {
        // A sequence with the same id replaces the one held in the same table.
        String id = rms.getId();
        // Anything not an RMSendSequence goes to the receive table, and the log branch casts it to
        // RMReceiveSequence.
        if (rms instanceof RMSendSequence)
            m_sendSequences.put(id, rms);
        else
            m_receiveSequences.put(id, rms);
        if (DEBUG) debug("addRMSequenceSupport " + rms);
        if (log)
        {
            if (rms instanceof RMSendSequence)
                AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(new RMOutboundEvt((RMSendSequence) rms), false);
            else
                AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(new RMInboundEvt((RMReceiveSequence) rms), false);
            // Remembered so that removal writes the matching end event. Sequences added with log
            // false never get one.
            m_logged.put(id, rms);
        }
        if (dispatch)
            requestDispatch();
    }

    /**
     * Removes a sequence; one that was logged gets an end event in the log.
     */
    public void removeRMSequenceSupport(RMSequenceSupport rms)
    {
        if (rms == null)
            return;
        String id = rms.getId();
        Object removed;
        if (rms instanceof RMSendSequence)
            removed = m_sendSequences.remove(id);
        else
            removed = m_receiveSequences.remove(id);
        // Pending outgoing messages of the id are dropped even when the sequence was not held.
        clearPendingSequencedData(id);
        if (DEBUG) debug("removeRMSequenceSupport " + id + (removed != null ? "" : " (not held)"));
        // End events are written only for ids logged here or rebuilt by redoBegin.
        if (m_logged.remove(id) != null)
        {
            if (rms instanceof RMSendSequence)
                AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(new RMOutboundEndEvt(id), false);
            else
                AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(new RMInboundEndEvt(id), false);
        }
    }

    public RMSendSequence getRMSendSequenceSupport(String id)
    {
        // Hashtable.get(null) throws NullPointerException, hence the guard.
        if (id == null)
            return null;
        return (RMSendSequence) m_sendSequences.get(id);
    }

    public RMReceiveSequence getRMReceiveSequenceSupport(String id)
    {
        if (id == null)
            return null;
        return (RMReceiveSequence) m_receiveSequences.get(id);
    }

    /** Ids of the receive sequences, for management. */
    public ArrayList getReliableReceiveSequences()
    {
        // Copied under the table's lock. Hashtable's keySet iterator is fail-fast, so a concurrent
        // put or remove would throw ConcurrentModificationException.
        synchronized (m_receiveSequences)
        {
            return new ArrayList(m_receiveSequences.keySet());
        }
    }

    /** Ids of the send sequences, for management. */
    public ArrayList getReliableSendSequences()
    {
        synchronized (m_sendSequences)
        {
            return new ArrayList(m_sendSequences.keySet());
        }
    }

    /**
     * Ends a sequence on an administrator's request: a send sequence is faulted as terminated
     * (and the cluster told), a receive sequence is dropped.
     * @throws MFException if no sequence has this id
     */
    public void cancelReliableSequence(String id) throws MFException
    {
        // The send table is checked first. If both tables hold the id, only the send sequence is
        // cancelled.
        RMSendSequence send = getRMSendSequenceSupport(id);
        if (send != null)
        {
            send.markForTermination(null);
            send.faultSequence(SequenceFault.makeSequenceTerminatedFault(send.getConstants(), id));
            send.uncirculateSequence(false);
            // Removed last, so the sequence stays findable by id while it is faulted and
            // uncirculated.
            removeRMSequenceSupport(send);
            return;
        }
        RMReceiveSequence receive = getRMReceiveSequenceSupport(id);
        if (receive != null)
        {
            receive.markForTermination(null);
            removeRMSequenceSupport(receive);
            return;
        }
        throw new MFException("Unknown reliable sequence: " + id);
    }

    //
    // CreateSequence requests waiting for their response, by MessageID
    //

    public void addCreateOperationContext(CreateOperationContext context)
    {
        // A context with the same MessageID replaces the earlier one. A null MessageID throws
        // NullPointerException.
        m_createContexts.put(context.getMsgId(), context);
    }

    public CreateOperationContext getCreateOperationContext(String msgId)
    {
        if (msgId == null)
            return null;
        return (CreateOperationContext) m_createContexts.get(msgId);
    }

    public CreateOperationContext removeCreateOperationContext(String msgId)
    {
        if (msgId == null)
            return null;
        return (CreateOperationContext) m_createContexts.remove(msgId);
    }

    //
    // Sequenced messages on their way out, by capsule
    //

    public void setPendingSequencedData(SequencedDataContext sdc)
    {
        // A later message with an equal capsule replaces the earlier one.
        m_pendingData.put(sdc.getCapsule(), sdc);
    }

    /**
     * Takes the pending message of the capsule (same sequence id and number).
     * @return it, or null when there is none (never sent, or cancelled)
     */
    public SequencedDataContext getAndClearPendingSequencedData(SequenceCapsule capsule)
    {
        if (capsule == null)
            return null;
        return (SequencedDataContext) m_pendingData.remove(capsule);
    }

    /** Drops the pending messages of a sequence. */
    public void clearPendingSequencedData(String id)
    {
        if (id == null)
            return;
        // Holding the table's lock keeps other threads' puts and removes out. Removing through the
        // iterator avoids ConcurrentModificationException.
        synchronized (m_pendingData)
        {
            for (Iterator it = m_pendingData.keySet().iterator(); it.hasNext();)
            {
                SequenceCapsule c = (SequenceCapsule) it.next();
                if (id.equals(c.getId()))
                    it.remove();
            }
        }
    }

    //
    // Dispatch
    //

    /** Wakes the dispatch thread: a sequence has work queued. */
    public void requestDispatch()
    {
        synchronized (m_dispatchLock)
        {
            // Set under the lock before notifying, so a request made before the thread waits is
            // still seen.
            m_dispatchRequested = true;
            m_dispatchLock.notifyAll();
        }
    }

    /** Starts the dispatch thread. */
    public synchronized void start()
    {
        // A second start while running does nothing. After stopThreads clears the field, start
        // builds a new thread.
        if (m_dispatchThread != null)
            return;
        m_stopped = false;
        m_dispatchThread = new Thread("RMManager dispatch")
        {
            public void run()
            {
                dispatchLoop();
            }
        };
        // Daemon, so the thread does not keep the JVM alive.
        m_dispatchThread.setDaemon(true);
        m_dispatchThread.start();
        // The helper exists only after setupAdminHandlers with interbroker on. A subscribe failure
        // is logged, and dispatching runs on regardless.
        if (m_clusteringHelper != null)
        {
            try
            {
                m_clusteringHelper.subscribePropagationSubjects();
            }
            catch (IOException e)
            {
                BrokerComponent.getComponentContext().logMessage("Failure in RMManager:" + e, e, BrokerComponent.getLevelWarning().intValue());
            }
        }
    }

    /** Stops the dispatch thread. */
    public void stopThreads()
    {
        Thread t;
        synchronized (this)
        {
            // Cleared under the same lock as start, so a later start builds a fresh thread.
            m_stopped = true;
            t = m_dispatchThread;
            m_dispatchThread = null;
        }
        // Wakes the thread so it sees m_stopped without waiting out the timer.
        requestDispatch();
        // No self-join: called on the dispatch thread, join would wait on itself.
        if (t != null && t != Thread.currentThread())
        {
            try
            {
                // Waits at most 5000 ms. The thread may still be running when this returns.
                t.join(5000);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void dispatchLoop()
    {
        long nextTimerCheck = System.currentTimeMillis() + TIMER_INTERVAL;
        while (!m_stopped)
        {
            try
            {
                synchronized (m_dispatchLock)
                {
                    // Sleeps until the next timer check or a dispatch request. Example: check due
                    // at 10,000 and now 9,400, so it waits up to 600 ms. With wait <= 0 an overdue
                    // check runs at once.
                    long wait = nextTimerCheck - System.currentTimeMillis();
                    if (!m_dispatchRequested && wait > 0)
                        m_dispatchLock.wait(wait);
                    // Cleared after waking. A request that arrives during servicing sets it again,
                    // and the next round runs without waiting.
                    m_dispatchRequested = false;
                }
                if (m_stopped)
                    break;
                long now = System.currentTimeMillis();
                if (now >= nextTimerCheck)
                {
                    checkTimers(now);
                    // The next check counts from now, not from the old deadline, so a slow round
                    // delays later checks instead of running them back to back.
                    nextTimerCheck = now + TIMER_INTERVAL;
                }
                // Every round services all sequences, whether woken by a request or by the timer.
                serviceAll(m_sendSequences);
                serviceAll(m_receiveSequences);
            }
            catch (InterruptedException e)
            {
                break;
            }
            catch (Throwable t)
            {
                BrokerComponent.getComponentContext().logMessage("Failure in RMManager:" + t, t, BrokerComponent.getLevelWarning().intValue());
            }
        }
    }

    private void checkTimers(long now)
    {
        // toArray snapshots let sequences be added or removed while timers run.
        Object[] send = m_sendSequences.values().toArray();
        for (int i = 0; i < send.length; i++)
            ((RMSendSequence) send[i]).checkTimers(now);
        Object[] receive = m_receiveSequences.values().toArray();
        for (int i = 0; i < receive.length; i++)
            ((RMReceiveSequence) receive[i]).checkTimers(now);
    }

    private void serviceAll(Map sequences)
    {
        Object[] all = sequences.values().toArray();
        for (int i = 0; i < all.length; i++)
        {
            RMSequenceSupport s = (RMSequenceSupport) all[i];
            // Sequences reporting quiet or already dispatching are skipped this round.
            if (s.isQuiet() || s.isDispatching())
                continue;
            // Set for the duration of service and cleared in finally, even when service throws.
            s.setDispatchThread(Thread.currentThread());
            try
            {
                s.service();
            }
            finally
            {
                s.setDispatchThread(null);
            }
        }
    }

    //
    // Broker life cycle and recovery
    //

    /**
     * With interbroker on, binds the handlers of the subjects the cluster shares sequences on.
     */
    public void setupAdminHandlers() throws IOException
    {
        // Without interbroker there is no helper, and every cluster method below returns at once.
        if (!Config.ENABLE_INTERBROKER)
            return;
        m_clusteringHelper = new RMClusteringHelper(this);
        m_clusteringHelper.setupPropagationHandlers();
    }

    /** Drops every sequence and request, before the log is replayed again. */
    public void reset()
    {
        // No end events are written for logged sequences dropped here.
        m_sendSequences.clear();
        m_receiveSequences.clear();
        m_createContexts.clear();
        m_pendingData.clear();
        m_logged.clear();
    }

    /**
     * Writes a sync record of every sequence in the log, at a syncpoint, so that recovery from
     * the syncpoint on finds them.
     */
    public void writeSyncRecords() throws ECannotFlushEvents
    {
        // If tryAddEvent throws ECannotFlushEvents, the loop stops and the remaining sequences get
        // no sync record.
        LogManager lm = AgentRegistrar.getAgentRegistrar().getLogManager();
        Object[] send = m_sendSequences.values().toArray();
        for (int i = 0; i < send.length; i++)
            lm.tryAddEvent(new SyncRMOutboundEvt((RMSendSequence) send[i]), false);
        Object[] receive = m_receiveSequences.values().toArray();
        for (int i = 0; i < receive.length; i++)
            lm.tryAddEvent(new SyncRMInboundEvt((RMReceiveSequence) receive[i]), false);
    }

    /** Rebuilds an outbound sequence from its log event. */
    public void redoBegin(RMOutboundEvt evt)
    {
        Constants rmc = Constants.getConstants(evt.getRMConstantsURI());
        RMSequence se = new RMSequence();
        Identifier ide = new Identifier(rmc);
        ide.setIdentifier(evt.getSequenceIdentifier());
        se.setSequenceIdentifier(ide);
        se.setRMConstants(rmc);
        se.setEndpointReference(evt.getEndpointReference());
        se.setInternalFaultDestination(evt.getInternalFaultDestination());
        se.setExpires(evt.getExpires());
        se.setPolicy(evt.getPolicy());
        // Now, not the logged time, so time spent down does not count as idleness.
        se.setLastActivity(System.currentTimeMillis());

        RMSendSequence rss = new RMSendSequence();
        rss.setSequenceState(se);
        rss.setConstants(rmc);
        rss.setSOAPConstants(soapConstants(evt.getSoapConstantsURI()));
        rss.setWSANS(evt.getWSANS());
        rss.setLocallyHomed(true);
        EstablishedSendState state = new EstablishedSendState();
        // Rebuilt as established under its logged identifier, so no new CreateSequence is sent.
        state.setNeedsCreateSequence(false);
        rss.changeState(state);

        String id = rss.getId();
        // Put directly rather than through addRMSequenceSupport, so replay writes no new begin
        // event and does not wake the thread. Listed in m_logged, so a later removal writes its
        // end event.
        m_sendSequences.put(id, rss);
        m_logged.put(id, rss);
        if (DEBUG) debug("redoBegin " + evt);
    }

    /** Rebuilds an inbound sequence from its log event. */
    public void redoBegin(RMInboundEvt evt)
    {
        Constants rmc = Constants.getConstants(evt.getRMConstantsURI());
        RMSequence se = new RMSequence();
        Identifier ide = new Identifier(rmc);
        ide.setIdentifier(evt.getSequenceIdentifier());
        se.setSequenceIdentifier(ide);
        se.setRMConstants(rmc);
        se.setEndpointReference(evt.getEndpointReference());
        se.setReturnSequenceIdentifier(evt.getReturnSequenceIdentifier());
        se.setExpires(evt.getExpires());
        se.setPolicy(evt.getPolicy());
        if (evt.getAcksTo() != null)
        {
            AcksTo acksTo = new AcksTo(rmc);
            acksTo.setAddress(evt.getAcksTo());
            se.setAcksTo(acksTo);
        }
        if (evt.getMessageList() != null)
        {
            // Replays committed numbers; the one equal to the designated last number is marked
            // last. Example: list 1, 2, 3 with last 3 gives max 3 and last 3. With last 0 no
            // number matches.
            long last = evt.getDesignatedLastMessageNumber();
            for (Iterator it = evt.getMessageList().iterator(); it.hasNext();)
            {
                long nr = ((Long) it.next()).longValue();
                se.commitReceivedMessage(nr, nr == last);
            }
        }
        se.setLastActivity(System.currentTimeMillis());

        RMReceiveSequence rrs = new RMReceiveSequence();
        rrs.setSequenceState(se);
        rrs.setConstants(rmc);
        rrs.setSOAPConstants(soapConstants(evt.getSoapConstantsURI()));
        rrs.setWSANS(evt.getWSANS());
        rrs.setRequestReplyTo(evt.getRequestReplyTo());
        rrs.setRequestMessageID(evt.getRequestMid());
        rrs.setLocallyHomed(true);
        rrs.changeState(new EstablishedReceiveState());

        String id = rrs.getId();
        m_receiveSequences.put(id, rrs);
        m_logged.put(id, rrs);
        if (DEBUG) debug("redoBegin " + evt);
    }

    /** Replays the end of a sequence: drops it. */
    public void redoEnd(String id)
    {
        // Takes only an id, so it is removed from both tables. No end event is written during
        // replay.
        if (id == null)
            return;
        m_sendSequences.remove(id);
        m_receiveSequences.remove(id);
        m_logged.remove(id);
    }

    /**
     * A guaranteed message recovered from the log; when it belongs to a send sequence (its JMS
     * group), the sequence counts as active now, so that it does not time out before the message
     * has been sent again.
     */
    public void onRecoveredGuarMsg(IMgram mgram)
    {
        touchSendSequence(mgram);
    }

    /** A guaranteed queue message recovered from the log; see onRecoveredGuarMsg. */
    public void onRecoveredGuarQMsg(IMgram mgram)
    {
        touchSendSequence(mgram);
    }

    private void touchSendSequence(IMgram mgram)
    {
        // Skips the property lookup when no send sequence exists.
        if (mgram == null || m_sendSequences.isEmpty())
            return;
        // The JMS group id names the send sequence. Missing or non-string values are ignored.
        Object id = mgram.getSidebandDataReadOnly().getProperty("JMSXGroupID");
        if (!(id instanceof String))
            return;
        RMSendSequence rss = getRMSendSequenceSupport((String) id);
        if (rss != null)
            rss.getSequenceState().setLastActivity(System.currentTimeMillis());
    }

    private static SOAPConstants soapConstants(String envelopeURI)
    {
        // Anything but the SOAP 1.2 envelope URI, null included, gives SOAP 1.1.
        if (SOAPConstants.SOAP12_CONSTANTS.getEnvelopeURI().equals(envelopeURI))
            return new SOAP12Constants();
        return new SOAP11Constants();
    }

    //
    // Cluster
    //

    /** Tells the other brokers that an outbound sequence has ended. */
    public void onSequenceTermination(String id)
    {
        if (m_clusteringHelper == null || id == null)
            return;
        try
        {
            progress.message.zclient.Message m = header(id);
            m_clusteringHelper.broadcast(RMClusteringHelper.RM_OUTBOUND_SEQ_TERMINATION, m);
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage("Failure in RMManager:" + e, e, BrokerComponent.getLevelWarning().intValue());
        }
    }

    /**
     * Tells the other brokers that a sequence has been faulted, with the fault message when
     * there is one.
     */
    public void onSequenceFault(String id, Message fault)
    {
        if (m_clusteringHelper == null || id == null)
            return;
        try
        {
            progress.message.zclient.Message m = header(id);
            // The fault message follows the header when present.
            if (fault != null)
                RMClusteringHelper.soapToSonicMessage(fault, m);
            m_clusteringHelper.broadcast(RMClusteringHelper.RM_SEQUENCE_FAULT, m);
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage("Failure in RMManager:" + e, e, BrokerComponent.getLevelWarning().intValue());
        }
    }

    /**
     * Shares an acknowledgement received here with the other brokers, which may hold the send
     * sequence it is for.
     */
    public void onAckReceived(SequenceAcknowledgement sa)
    {
        if (m_clusteringHelper == null || sa == null)
            return;
        String id = sa.getIdentifier().getIdentifier();
        // When this broker holds the send sequence, the ack is handled here and not broadcast.
        if (getRMSendSequenceSupport(id) != null)
            return;
        try
        {
            SOAPEnvelope env = new SOAPEnvelope();
            sa.toSOAPEnvelope(env);
            progress.message.zclient.Message m = header(id);
            RMClusteringHelper.soapToSonicMessage(new Message(env), m);
            m_clusteringHelper.broadcast(RMClusteringHelper.RM_OUTBOUND_MESSAGE_ACKS, m);
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage("Failure in RMManager:" + e, e, BrokerComponent.getLevelWarning().intValue());
        }
    }

    /**
     * A message for an inbound sequence this broker does not hold: when the sequence id names a
     * neighbour broker (its last part, the broker id in hex), the message is forwarded there.
     * @param brokerId the last part of the sequence id
     * @return true if the message was forwarded
     */
    public boolean onMsgReceived(String brokerId, String id, Message msg)
    {
        if (m_clusteringHelper == null || brokerId == null || msg == null)
            return false;
        long node;
        try
        {
            // Unsigned hex: "1f" gives 31 and "ffffffffffffffff" gives -1. Text that is not hex
            // means no forwarding.
            node = Long.parseUnsignedLong(brokerId, 16);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // Never forwarded to this broker itself or to a broker that is not a neighbour.
        if (node == WSHttpProtocolHandler.BROKER_ID || !m_clusteringHelper.isNeighbor(node))
            return false;
        MessageContext mc = msg.getMessageContext();
        if (mc == null)
            return false;
        WSHttpInRequest wsreq = (WSHttpInRequest) mc.getProperty("com.bradetec.net.http.HttpInRequest");
        HttpClientContext hctx = (HttpClientContext) mc.getProperty("com.bradetec.net.http.HttpClientContext");
        if (wsreq == null || hctx == null)
            return false;
        try
        {
            progress.message.zclient.Message m = header(id);
            HttpRequest hr = wsreq.getRequest();
            String s;
            // The receiving handler reads these fields in this order. Nulls are written as empty
            // strings, so every field is present.
            m.writeUTF(hr.getRequestURL().toString());
            m.writeUTF(hr.getPath());
            m.writeInt(hr.getContentLength());
            m.writeUTF((s = hr.getCharacterEncoding()) != null ? s : "");
            m.writeUTF((s = hr.getContentType()) != null ? s : "");
            m.writeUTF((s = hr.getMethod()) != null ? s : "");
            m.writeUTF((s = hr.getField("SOAPAction")) != null ? s : "");
            WSHttpProtocolHandler.writePropertySetToStream(WSHttpProtocolHandler.getJMSPropertySetFromHTTPFields(hr), m);
            hctx.getCSC().writeToStream(m, (short) -1);
            RMClusteringHelper.soapToSonicMessage(msg, m);
            m_clusteringHelper.forward(node, m);
            return true;
        }
        catch (Exception e)
        {
            // Failures during shutdown are not logged, but still return false.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage("Failure in RMManager:" + e, e, BrokerComponent.getLevelWarning().intValue());
            return false;
        }
    }

    /** A cluster message begun the way RMClusteringHelper's handlers read it. */
    private static progress.message.zclient.Message header(String id) throws IOException
    {
        // Layout read first by every handler: version, sending broker name, sequence id.
        progress.message.zclient.Message m = new progress.message.zclient.Message();
        m.writeShort(RMClusteringHelper.VERSION);
        m.writeUTF(Config.BROKER_NAME);
        m.writeUTF(id);
        return m;
    }
}
