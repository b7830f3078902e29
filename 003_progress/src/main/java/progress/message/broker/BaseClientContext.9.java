package progress.message.broker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IMsgTracker;

/**
 * Default client context. Most guaranteed-ack, in-doubt and exactly-once hooks are no-ops or
 * return empty results, and outgoing traffic goes through m_delegator.
 */
public class BaseClientContext
    extends DebugObject
    implements IClientContext
{
    /**
     * Null until set. Methods that route work through it need it set first.
     */
    IClientContext m_delegator = null;

    protected static AgentRegistrar s_reg;

    protected volatile int m_state;

    private MsgRestorer m_msgRestorer;
    private OffloadedMsgRestorer m_offloadedMsgRestorer = null;
    private MsgRestorePos m_msgRestorePos;
    // restore position used for the remote restore phases
    private MsgRestorePos m_remoteMsgRestorePos;

    protected ClientContextMgramQueue m_outQueue;

    long m_id;

    protected ClientSecurityContext m_secctx;

    AgentConnection m_connection;

    private SubscriptionsTable m_subscriptions;

    boolean m_disconnecting;

    /**
     * -1 until the first setState.
     */
    private long m_lastStateChangeTime = -1L;

    private boolean m_waitingForRestoreSpace = false;

    private boolean m_groupOffloadCancelled = false;

    private CCSizeTracker m_ccSizeTracker = null;

    /**
     * Maps subject tracking numbers to message tracking numbers. It is filled only while the
     * subject ack map is rebuilt.
     */
    private LongHashTable m_legacySubjectTrackingMap =
        new LongHashTable();

    private boolean m_rebuildSubjectAckMapOnResume = false;

    protected final Object m_syncObj;

    /**
     * -1 until setInDoubtTime is first called.
     */
    private long m_inDoubtTime = -1L;

    private volatile boolean m_preparedDisconnect = false;

    private boolean m_disconnectExpired = false;

    /**
     * Row 0 has nonstop off, and row 1 holds the same labels with nonstop on. The columns are
     * non-persistent, persistent and guaranteed.
     */
    private static Label[][] s_mergeLabels = new Label[2][3];
    static
    {
        int j;
     // build ones with nostop=false first
        s_mergeLabels[0][0] =
            new Label();
        s_mergeLabels[0][0].setPersistent(false);

        s_mergeLabels[0][1] =
            new Label();
        s_mergeLabels[0][1].setPersistent(true);

        s_mergeLabels[0][2] =
            new Label();
        s_mergeLabels[0][2].setGuaranteed(true);

        for (j = 0; j < 3; ++j)
        {
            // fill the ones with nostop=true by cloning prev set

            s_mergeLabels[1][j] = (Label) s_mergeLabels[0][j].clone();
            s_mergeLabels[1][j].setNonStop(true);
        }
    }

    private static DebugObject m_Sonic00027420= new DebugObject("Sonic00027420");
    private static boolean m_done = false;

    /**
     * @return -1 if no connection is associated with the context,
     *         otherwise the channel of the connection.
     */
    public int getChannel()
    {
        // Read the field once, so a concurrent clear between the null check and the call cannot
        // cause a NullPointerException.
        AgentConnection connection = m_connection;

        if(connection == null)
            return -1;

        return connection.getChannel(m_id);
    }

    public byte getClientSessionVer()
    {
        // With no connection the version reads as 32, which is at least 28 and 25. So
        // allInDoubtMsgsAcked returns at once, and checkSpecialGroupSubscription clears the
        // special group subscription.
        return (m_connection == null) ? (byte) 32 :
            m_connection.getClientSessionVer();
    }


    public void prepareDisconnect(int reason)
    {
        m_disconnecting = true;
        m_preparedDisconnect = true;

        setDisconnectReason(reason);
    }

    public boolean onStateChanged(int currentState)
    {
        if (DEBUG) debug("state changed to " + currentState + ", cid = " + m_id );

        return true;
    }

    public boolean setState(int currentState)
    {
        if (DEBUG) debug("changing state to " + currentState + ", cid = " + m_id);

        // State and time are recorded before the side effects below run. States 4, 5 and 8 need
        // m_delegator set.
        m_state = currentState;

        m_lastStateChangeTime = System.currentTimeMillis();

        switch (currentState)
        {
            case 4:
                {
                    if(m_delegator.getCWADSRestoringBroker() != null)
                    {
                        m_outQueue.dbSpaceReleaseBlockedPublisher(m_delegator. getCWADSRestoringBroker().getId(), true);
                    }
                }
                break;

            case 8:
                {
                    if (m_delegator.isRemoteBroker() || m_delegator.isInterbroker())
                    {
                        s_reg.getQueueProc().getRemoteBrokerHelper().wakeUpConnectThread();
                    }

                    if (m_delegator.getActivityMonitorHandle() != null)
                    {
                        m_delegator.getActivityMonitorHandle().startActivityMonitoring();
                    }
                }
                // fall through to check other things like offloaded pubsub messages

            case 5:
                {
                    // Reached for state 5 and, by falling through, for state 8. The notifyAll
                    // below needs the caller to hold m_syncObj, or it throws
                    // IllegalMonitorStateException. That block runs only when offloaded pub/sub
                    // messages are queued.
                    if (!m_outQueue.getOffloadedPubSubQueue().isEmpty())
                    {
                        // restore thread is done, so drop the finished object.
                        if (m_offloadedMsgRestorer != null && !m_offloadedMsgRestorer.isAlive())
                        {
                            // A finished restorer is dropped so a new one can be started. A live
                            // one is left running, so this method never starts a second restorer
                            // beside a live one.
                            m_offloadedMsgRestorer = null;

                            m_delegator.checkFTDNotifyEventRequired(false);
                        }

                        if (m_offloadedMsgRestorer == null)
                        {
                            // start the restore thread.
                            m_offloadedMsgRestorer = new OffloadedMsgRestorer(m_delegator, s_reg.getMsgSaver());
                            m_offloadedMsgRestorer.start();
                        }

                        // wake up threads waiting on the sync object
                        m_syncObj.notifyAll();

                    }
                }
                break;

            case 7:
                {
                    m_outQueue.dbSpaceReleaseBlockedPublishers();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private boolean m_resumeAttemptInProgress = false;

    public void waitForPendingResumeAttempt()
        throws InterruptedException
    {
        synchronized(m_syncObj)
        {
            // The wait also ends once the state drops below 0. The condition is rechecked after
            // every wake-up.
            while (m_resumeAttemptInProgress && m_state > -1)
            {
                // wait until resume attempt is finished to proceed.
                m_syncObj.wait();
            }
        }
    }

    public void setAttemptingResume(boolean flag)
    {
        m_resumeAttemptInProgress = flag;
        // Only clearing the flag can end a waiter's loop, so setting it wakes no one.
        if (!flag)
        {
            // may have caused wait loop to end
            synchronized (m_syncObj)
            {
                // wake up any threads waiting
                // for the resume attempt to finish
                m_syncObj.notifyAll();
            }
        }
    }

    public boolean isResumeAttemptInProgress()
    {
        return m_resumeAttemptInProgress;
    }

    public void createMsgRestorerAndStart(boolean durableSMO, boolean doRemoteRestorePhases,
                                    boolean isRestoringBroker)
    {

            if(DEBUG)
                debug(" m_id: " + m_id + " doRemoteRestorePhases: " + doRemoteRestorePhases + " isRestoringBroker: " + isRestoringBroker);

        // A group member runs no restorer of its own. It marks restore complete at its current
        // position and wakes the group's restore threads.
        if (m_delegator.isGroupSubscriptionMember())
        {
            m_delegator.restoreComplete(m_msgRestorePos);
            m_delegator.getGroupSubscriptionCC().notifyGroupRestoreThreads();
            return;
        }
        // The debug text names state 3 INIT_REMOTE_RESTORE and state 6 INIT_RESTORE.
        if(doRemoteRestorePhases)
        {
            setState(3);
            if(DEBUG) debug("state set to INIT_REMOTE_RESTORE");
        }
        else
        {
            m_delegator.setState(6);
            if(DEBUG) debug("state set to INIT_RESTORE getId(): " + getId());
        }

        if (m_delegator.isGroupSubscription())
        {
            // A group subscription restores from cleared positions, which are moved forward only
            // when a delete message id exists. -1 means none, so the positions stay reset. The
            // sequence number is kept either way.
            m_msgRestorePos.reset();
            m_remoteMsgRestorePos.reset();

            long msgId = AgentRegistrar.getAgentRegistrar().
                                    getDeleteSubscriptionManager().
                                            getMaxDeleteMsgId(m_id);

            // Set message restore position ONLY if msgId > -1L.
            if (msgId > -1L)
            {
                m_msgRestorePos.update(msgId, m_msgRestorePos.getSeqno());
                m_remoteMsgRestorePos.update(msgId, m_remoteMsgRestorePos.getSeqno());
            }

        }

        m_msgRestorer = new MsgRestorerBase(m_delegator, m_msgRestorePos, durableSMO,
                                            doRemoteRestorePhases, isRestoringBroker,
                                            m_remoteMsgRestorePos);
        m_msgRestorer.start();

        // Cleared only after the new restorer has started.
        if (m_delegator.isGroupSubscription()) m_groupOffloadCancelled = false;

        if(m_delegator.getActivityMonitorHandle() != null)
            m_delegator.getActivityMonitorHandle().startActivityMonitoring();
    }

    public void reconnectTimeOutExpired(boolean sync) throws InterruptedException
    {
        if (DEBUG) debug("posponed disconnect period expired !");

     // Connection counts are released only for a non-durable context with no parent (parent id
     // -1).
     if(m_secctx.getParentId()==-1 && !m_delegator.isDurable())
     {
    AgentConnection.releaseConnectionCounts(getAppid(),null);
     }
        // Set before the disconnect call, so it already reads true while that disconnect runs.
        m_disconnectExpired = true;

        s_reg.disconnect(m_id, sync);
    }

    public IActivityMonitorHandle getActivityMonitorHandle()
    {
        return null;
    }

    public boolean hasStoppedPublishers()
    {
        return m_outQueue.hasFlowControlledPublishers();
    }

    public boolean isWaitingForRestoreSpace()
    {
        return m_waitingForRestoreSpace;
    }

    public boolean needsGuarAck()
    {
        return false;
    }

    public void rcvdGuarQMsg(long backTracking, IMsgTracker tracker)
    {
    }

    public final void rcvdGuarMsg(long backTracking, IMsgTracker tracker)
    {
    }

    /**
     * Returns null, not an empty list, so callers must allow for it.
     */
    public List getGuarQMsgTrkNums()
    {
        return null;
    }

    public List getGuarMsgTrkNums()
    {
        return null;
    }

    public void setQAckPendingConfirm(long acktracking, long armv)
    {
    }

    /**
     * A new Vector on each call, so callers may change it without affecting others.
     */
    public List getUnconfirmedGuarQAcks()
    {
        return new Vector();
    }

    public void sendAckAck(IMgram ack)
    {
        // Only guaranteed acks get a confirm, and not those for transactional publishes or marked
        // no-reply. The confirm reuses the ack's tracking number and the ack's channel, not this
        // context's channel, with error code 0.
        if (ack != null && ack.isGuarenteed() && !ack.getBrokerHandle().isTransactionalPublish() && !ack.getBrokerHandle().isAckNoReply())
        {
            if (DEBUG) debug("Sending Ack Confirm: ack tracking: " + ack.getGuarenteedTrackingNum());
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                    buildAck(ack.getGuarenteedTrackingNum(),
                                             (short) 0, ack.getChannel()));
        }
    }

    /**
     * @param m - the message to be ack'd
     */
    public final void sendAck(IMgram m)
    {
        // -1 means no redirect, and the message's own tracking number is acked.
        m_delegator.sendAck(m.getGuarenteedTrackingNum(), m, -1L);
    }

    /**
     * @param backTracking - tracking number of the original published statement
     *        NOTE: could be != m.getGuarenteedTrackingNum() if m is not the
     *        message from the guaranteed publisher but rather an interleaved
     *        msg from remote broker agent.
     * @param m - the message (confirm) to be ack'd
     */
    public final void sendAck(long backTracking, IMgram m)
    {
        m_delegator.sendAck(backTracking, m, -1L);
    }

    public final void sendErrorAck(IMgram m, short errorCode, boolean queueAck)
    {
        // A rejectable message that is not guaranteed gets a rejection ack instead, and the
        // queueAck choice does not apply.
        if (!m.isGuarenteed() && m.isRejectable())
        {
            // determine if security attributes should be updated for ack message
            if(m.isSecure() && Config.ENABLE_SECURITY)
            {
                try
                {
                    // The message's security attributes are recomputed before the rejection ack is
                    // built from it.
                    byte sa = s_reg.getMsgProc().handleQopSecurity(m, true, true);

                    // if a sideband property indicates encrypt after the fact
                    if((SecurityLogic.getPubAttr(sa) != 2) &&
                       m.hasSidebandData())
                    {
                        // The property must be a Boolean or absent. Null leaves the computed
                        // attributes unchanged.
                        Boolean val =
                            (Boolean)m.getSidebandData().getProperty("JMS_SonicMQ_perMessageEncryption");

                        if (val != null && val.booleanValue())
                        {
                            try
                            {
                                sa = SecurityLogic.AttribsFromPublic((byte) 4,
                                            (byte) 2);
                            }
                            catch(ESecurityInvalidLogistics e) // this is impossible
                            {
                                throw new EAssertFailure(e);
                            }
                        }
                    }
                    m.setSecurityAttribute(sa);
                }
                catch(EIntegrityCompromised e) // this is impossible
                {
                    throw new EAssertFailure(e);
                }

            }

            m_delegator.sendThrough(MgramFactory.getMgramFactory().buildRejectionAckOp(m,
                    errorCode, null, m_delegator.getChannel()));
            return;
        }

        // On a remote broker a routed message always gets a queue ack, whatever the caller passed.
        queueAck = queueAck || (m_delegator.isRemoteBroker() && m.getRouting() != null);

        if (queueAck)
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                     buildQAck(m.getGuarenteedTrackingNum(), -1L, errorCode,
                                        false, 0L, false, 0,
                                        m_delegator.getChannel()));
        }
        else
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                    buildAck(m.getGuarenteedTrackingNum(), errorCode, m_delegator.getChannel()));
        }
    }

    /**
     * if no routing field, send a normal ack.
     * @param backTracking - the guaranteed message tracking number
     * @param m - the guaranteed message, null if independent of message (eg error message)
     * @param redirectClient - != -1 means re-direct client to the input value.
     */
    public final void sendAck(long backTracking, IMgram m, long redirectClient)
    {
        // On a remote broker a null message still gets a queue ack. On any other context it gets a
        // normal ack, and m is not read.
        if (m_delegator.isRemoteBroker() && (m == null || m.getRouting() != null))
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                                 buildQAck(backTracking,
                                                           redirectClient,
                                                     (short) 0, false, 0L, false, 0,
                                                     m_delegator.getChannel()));
        }
        else
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                                 buildAck(backTracking, redirectClient,
                                                    (short) 0, false, 0L, false, 0,
                                                    m_delegator.getChannel()));
        }
    }

    /*
     * Sends a queue ack for interbroker (with hook set) and remote broker contexts, otherwise a normal ack.
     */
    public final void sendQAck(long backTracking, IMgram m)
    {
        if ( (m_delegator.isInterbroker() && InterbrokerHook.isSet() )
            || m_delegator.isRemoteBroker()
            )
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                            buildQAck(backTracking,
                                                -1L, (short) 0, false, 0L,
                                                false, 0, m_delegator.getChannel()));
        }
        else
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                            buildAck(backTracking,
                                                (short) 0, false, 0L,
                                                false, 0, m_delegator.getChannel()));
    }

     public void setGuarAckPendingConfirm(long acktracking, long armv)
    {
    }

    public List getUnconfirmedGuarAcks()
    {
        return new Vector();
    }

    public boolean handleGuarQAckAck(long ackTracking)
    {
        return false;
    }

    public boolean handleGuarAckAck(long ackTracking)
    {
        return false;
    }

    public void guarQAcksDone(List acked)
    {
    }

    public void guarAcksDone(List acked)
    {
    }

    public void notifyRequestsPendingReply(List pending)
    {
    }

    public void rcvdXORequest(long reqId, IMgram mgram)
    {
    }

    public void prepareXOReply(long reqId, IMgram mgram)
    {
    }

    public void sendReply(int reqId, IMgram mgram)
    {
        sendThrough(mgram);
    }

    public boolean handleXOReplyAck(long replyAckTracking)
    {
        return false;
    }

    public List getPendingReplies()
    {
        return new Vector();
    }

    public ICCSizeTracker getCCSizeTracker()
    {
        return m_ccSizeTracker;
    }

    public boolean isXOnce()
    {
        return false;
    }

    /*
     * Marks a recovered group subscription message as pending if it is still pending for the group subscription.
     */
    public boolean setRecoveredGroupDNRPending(IMgram msg)
    {
        synchronized(m_delegator.getSyncObj())
        {
            if (!isConnected())
            {
                return false;
            }
            else
            {
                if (m_outQueue.isGroupSubGuarPending(msg.getGuarenteedTrackingNum()))
                {
                    try
                    {
                        // A disconnected context never marks the message. A message already
                        // pending raises EDuplicateKey, which is ignored, and still counts as
                        // marked.
                        m_outQueue.setGuarMsgPending(msg);
                    }
                    catch (EDuplicateKey edk) {}
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    public IMgram removeQMsgPendingAck(long tracking)
    {
        synchronized(m_delegator.getSyncObj())
        {
            return m_outQueue.removePendingQmsg(tracking);
        }
    }

    public final IMgram removeMsgPendingAck(long tracking)
    {
        IMgram ret = null;
        synchronized(m_delegator.getSyncObj())
        {
            // Regular pending guaranteed messages are checked before those pending from a
            // reconnect. The result is null if neither holds the tracking number.
            ret = m_outQueue.removePendingGuar(tracking);

            if(ret == null)
            {
                ret = m_outQueue.removePendingReconnectGuar(tracking);
            }
        }

        // For a group member the group entry is always removed, even when this context had its own
        // entry, but the context's own message is the one returned. This runs after the
        // delegator's lock is released, so the two are not held together here.
        if(m_delegator.isGroupSubscriptionMember())
        {
            IMgram groupPendingMgram = null;

            groupPendingMgram = m_delegator.getGroupSubscriptionCC().removeMsgPendingAck(tracking);

            if(groupPendingMgram != null && ret == null)
            {
                ret = groupPendingMgram;
            }
        }

        return ret;
    }

    public void inDoubtQMsgAcked(long tracking)
    {
        // This always throws, so in-doubt acks must not be routed here.
        throw new UnsupportedOperationException(this+"inDoubtQMsgAcked(long tracking)");
    }

    public void inDoubtMsgAcked(long tracking)
    {
        throw new UnsupportedOperationException(this+"inDoubtMsgAcked(long tracking)");
    }

    public void allInDoubtMsgsAcked(List leavePendingQ,
                                    List leavePendingGuar,
                                    List leavePendingRsp)
    {
        // Sessions at version 28 or above skip all of the work below, and that includes every
        // context with no connection.
        if (getClientSessionVer() >= 28)
        {
            return;
        }

        synchronized (m_syncObj)
        {
            // With nothing left pending, no mapping is needed. Clear the rebuild flag and wake
            // threads waiting on m_syncObj for it.
            if (leavePendingGuar == null || leavePendingGuar.isEmpty())
            {
                if (m_rebuildSubjectAckMapOnResume)
                {
                    if (DEBUG) debug("No DNR messages so subject ack mappings not being rebuilt for " +
                                        getAppid());
                    m_rebuildSubjectAckMapOnResume = false;
                    m_syncObj.notifyAll();
                }
                return;
            }

            // A sorted set gives fast membership tests per subject tracking number, and last()
            // gives the highest entry for the database lookup. Entries must be Long values,
            // because they are compared with the Long keys built below.
            TreeSet dnrs = new TreeSet();
            dnrs.addAll(leavePendingGuar);
            Iterator msgs = m_outQueue.getPendingReconnectGuars();

            ArrayList setPending = null;

            while(msgs.hasNext())
            {
                IMgram m = (IMgram)msgs.next();
                if(m.hasSubject() && m.getSubject().isMultiSubject())
                {
                    ISubjectFilter sf = m.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
                    Collection undelSubjects = sf.filterTrackingNums(m.getSubject());
                    Iterator sTrks = undelSubjects.iterator();
                    while(sTrks.hasNext())
                    {
                        // subject tracking number = message tracking number + subject offset
                        Long sTrk =
                            new Long(m.getGuarenteedTrackingNum() +
                                     ((Short)sTrks.next()).shortValue());
                        // While rebuilding, every subject tracking number of a pending
                        // multi-subject message is mapped to its message tracking number, whether
                        // or not it is in the list.
                        if (m_rebuildSubjectAckMapOnResume)
                        {
                            if (DEBUG) debug("Adding legacy subject ack mapping for " +
                                                getAppid() + ": " + sTrk + "/" +
                                                m.getGuarenteedTrackingNum());
                            m_legacySubjectTrackingMap.put(sTrk.longValue(),
                                                            new Long(m.getGuarenteedTrackingNum()));
                        }                            
                        // For example, message tracking number 1000 with subject offset 3 gives
                        // 1003. A match is removed from both the set and the subject collection,
                        // so each entry is matched at most once.
                        if (dnrs.remove(sTrk))
                        {
                            // don't want to have to keep checking for the same thing
                            sTrks.remove();
                        }
                    }

                    // Empty means every undelivered subject of this message was in the list, or
                    // the filter returned none to begin with. Either way the message is moved to
                    // the guaranteed pending set.
                    if(undelSubjects.isEmpty())
                    {
                        if (setPending == null)
                        {
                            setPending = new ArrayList();
                        }
                        setPending.add(new Long(m.getGuarenteedTrackingNum()));
                        if (DEBUG) debug("Found MT message that needs removal: " +
                                            getAppid() + ": " + m.getGuarenteedTrackingNum() +
                                            " - " + sf.filterSize());
                    }
                    else if (DEBUG)
                    {
                        debug("Found MT message with undel subjects: " + undelSubjects);
                    }
                }
            } // while there are msgs

            // Moves happen after the loop, so the reconnect queue is not changed while its
            // iterator is open. A tracking number already pending raises EDuplicateKey, which is
            // ignored.
            if (setPending != null)
            {
                Iterator trks = setPending.iterator();
                while (trks.hasNext())
                {
                    try
                    {
                        Long trk = (Long)trks.next();
                        m_outQueue.setGuarMsgPending(m_outQueue.
                                                     removePendingReconnectGuar(trk));
                    }
                    catch(EDuplicateKey edk){}
                }
            }

            if (m_rebuildSubjectAckMapOnResume)
            {
                // Entries not found in the reconnect queue are read from the database up to the
                // highest one. The rebuild flag stays set here, so waiters keep waiting.
                if (!dnrs.isEmpty())
                {
                    if (DEBUG) debug("Retrieving remaining subject ack mappings from DB for " +
                                        getAppid() + ": " + dnrs);
                    Long highestDnr = (Long)dnrs.last();
                    s_reg.getMsgSaver().retrieveSubjectAckMappings(m_delegator, highestDnr);
                }
                else
                {
                    if (DEBUG) debug("All required subject ack mapping dnrs found in PRQ for " +
                                      getAppid());
                    m_rebuildSubjectAckMapOnResume = false;
                    m_syncObj.notifyAll();
                }
            }
        } // sync
    }

    public void expireInDoubt()
    {
    }

    public boolean hasInDoubtState()
    {
        synchronized(m_delegator.getSyncObj())
        {
            return m_outQueue.countPending() > 0;
        }
    }

    public int getPendingQCount()
    {
        return m_outQueue.countQPending();
    }

    public int getPendingGuarCount()
    {
        return m_outQueue.countGuarPending();
    }

    public void setInDoubtTime()
    {
        m_inDoubtTime = System.currentTimeMillis();
    }

    public long getInDoubtTime()
    {
        return m_inDoubtTime;
    }

    public List getPendingRequests()
    {
        return new Vector();
    }

    public void initRestoreFlowControlPublisher(PublishLimiter pubLimiter)
    {
        if(pubLimiter != null)
        {
            synchronized(m_syncObj)
            {
                m_outQueue.initRestoreFlowControlPublisher(pubLimiter);
            }
        }
    }

    public void releaseInitRestoreBlockedPublishers()
    {
        synchronized(m_syncObj)
        {
            m_outQueue.initRestoreReleaseBlockedPublishers();
        }
    }

    private BrokerSubscription m_specialGroupSub = null;

    public BrokerSubscription getSpecialGroupSubscription()
    {
        return m_specialGroupSub;
    }

    /**
     * Checks all subscriptions for a subscription with a group subject (special
     * BrokerSubscription "specialGroupSub")
     */
    public void checkSpecialGroupSubscription()
    {
        // Version 25 or above never gets a special group subscription. This includes a context
        // with no connection, which reports 32.
        if (getClientSessionVer()>=25)
        {
            m_specialGroupSub = null;
            return;
        }

        synchronized (m_subscriptions)
        {
            Enumeration brokerSubs = m_subscriptions.elements();
            BrokerSubscription bs;
            m_specialGroupSub = null;
            int subCount = 0;
            // The field ends non-null only when exactly one non-system subscription exists and its
            // subject has a group. Once a second one is counted, any group subscription found is
            // removed from the group subscriptions and the field is cleared. System subjects are
            // not counted.
            while (brokerSubs.hasMoreElements())
            {
                bs = (BrokerSubscription) brokerSubs.nextElement();
                ISubject bsSubject = bs.getSubject();
                if (!SessionConfig.isSystemSubject(bsSubject))
                {
                    subCount++;
                    if (bsSubject.hasGroup())
                    {
                        m_specialGroupSub = bs;
                    }
                    // more than one subscription while one has a group: remove it from the group
                    if (subCount > 1 && m_specialGroupSub!=null)
                    {
                        if (DEBUG) debug("Found EXTRA BrokerSubscription in pre-5.0 " +
                                        "BaseClientContext -- " +
                                        "removing it from Group");
                        AgentRegistrar.getAgentRegistrar().getGroupSubscriptions().removeSubscription(m_specialGroupSub);
                        m_specialGroupSub = null;
                    }
                }
            }
            if (DEBUG) debug("Setting special Group Subscription for pre-Tahiti clients: " + m_specialGroupSub);
        }
    }

    public void rcvdSingleTargetMsg(IMgram msg)
    {
        // This context type always rejects targeted messages.
        throw new EAssertFailure("ERROR: " + m_delegator.toString() +
                                 " shouldn't receive targeted messages!");
    }

    /**
     * Notifies the save of each message in the list.
     */
    private void notifySave(LinkedList msgList, boolean postponedSave)
    {
        // A null or empty list does nothing. Otherwise each message is notified in list order.
        if (msgList == null || msgList.isEmpty()) return;
        Iterator msgs = msgList.iterator();
        while (msgs.hasNext())
        {
            IMgram m = (IMgram) msgs.next();
            notifySave(m, postponedSave);
        }
    }
}
