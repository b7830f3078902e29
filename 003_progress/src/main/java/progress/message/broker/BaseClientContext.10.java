package progress.message.broker;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * There exists an IClientContext for every IClientId. Though both may be used
 * simultaneously in most circumstances, there are cases where a ClientContext
 * will continue after it's corresponding connection has closed in order to
 * deliver its messages to a durable subscriber or empty its queue. There is no
 * ConnectionContext until a connection is established.
 * 
 */
public class BaseClientContext extends DebugObject implements IClientContext
{

    IClientContext m_delegator;

    protected static AgentRegistrar s_reg;

    private boolean m_msgsInDb = true;
    private boolean m_restoreNonDurableMsgs = true;
    private boolean m_hasGuarMsgsInDB = true;
    protected int m_msgSavesInProgress;
    protected int m_msgPostponedSavesInProgress;
    protected int m_msgSavesForRemoteBrokerInProgress;
    protected ClientContextMgramQueue m_outQueue;
    protected final Object m_syncObj;

    /**
     * @see progress.message.broker.IClientContext#notifySave(IMgram, boolean).
     */
    public void notifySave(IMgram mgram, boolean postponed)
    {
        // Save counters are kept only on the context that owns the message. A group subscription
        // member never counts a save, and any other context skips a message that belongs to a
        // group subscription. Only the group subscription itself counts such messages.
        IClientContext cc = m_delegator;
        if (cc.isGroupSubscriptionMember()
                || (mgram.getBrokerHandle().getGroupSubscriptionCC() != -1 && !cc
                        .isGroupSubscription()))
            return;

        // This is computed before taking m_syncObj, so the interbroker lookup is not done while
        // holding the lock.
        boolean forRemoteBroker = InterbrokerHook.isSet()
                && InterbrokerHook.isNeighbor(mgram.getBrokerHandle()
                        .getSenderID());

        synchronized (this.m_syncObj)
        {
            ++m_msgSavesInProgress;
            if (DEBUG)
                debug(this + ": Setting msgsInDb = true");
            m_msgsInDb = true;

            // Only JMS topic contexts record that non-durable messages need restoring, and only
            // they record when a saved message is guaranteed.
            if (m_isJMSTopic || m_isJMSTopicCC)
            {
                m_restoreNonDurableMsgs = true;
                if (mgram.isGuarenteed())
                    m_hasGuarMsgsInDB = true;
            }

            if (postponed)
                ++m_msgPostponedSavesInProgress;

            // Saves for a neighbour broker are counted only when this context is durable.
            if (forRemoteBroker && cc.isDurable())
                ++m_msgSavesForRemoteBrokerInProgress;
        }
    }

    /**
     * This holds -1 until setLastConnectedTime is called.
     */
    private long m_lastConnectedTime = -1;

    // IClientContext
    public long getLastConnectedTime()
    {
        return m_lastConnectedTime;
    }

    // IClientContext
    public void setLastConnectedTime(long connectionTime)
    {
        m_lastConnectedTime = connectionTime;
    }

    // IClientContext
    public IProxyHandle getProxyHandle()
    {
        return null;
    }

    // IClientContext
    public IProxyingHandle getProxyingHandle()
    {
        return null;
    }

    /**
     * -1 means no ack mode has been set. setDoubtList treats it like modes 3 and 0 and keeps the
     * earlier in-doubt list.
     */
    private volatile short m_ackMode = -1;

    // IClientContext
    public short getAckMode()
    {
        return m_ackMode;
    }

    // IClientContext
    public void setAckMode(short ackMode)
    {
        short orig = m_ackMode;
        m_ackMode = ackMode;
        // Batch flags are marked dirty and group dup-OKs are reset only for durable contexts, and
        // only when the mode actually changes.
        if (m_delegator.isDurable() && (orig != m_ackMode))
        {
            s_reg.m_regSub.batchFlagsDirty();
            // clear the group dup OKs
            BrokerSubscription sub = m_delegator.getDurableBrokerSubscription();
            if (sub != null && sub.isGroupMember())
            {
                GroupSubscription groupSub = s_reg.getGroupSubscriptions().getGroup(sub.getSubject());
                if (groupSub != null)
                    groupSub.resetDupsOK();
            }
        }
    }

    // IClientContext
    public IXOnceHandle getXOnceHandle()
    {
        return null;
    }

    // IClientContext
    public IWindowAckManager getWindowAckManager()
    {
        return null;
    }

    /**
     * Returns the ICCGuarDoubtManager interface reference.
     */
    public ICCGuarDoubtManager getGuarDoubtManager()
    {
        return m_guarDoubtManager;
    }

    /**
     * @see progress.message.broker.IClientContext#msgDeleteDone(long).
     */
    public void msgDeleteDone(long trackingNumber)
    {
        m_guarDoubtManager.msgDeleteDone(trackingNumber);
    }

    public void addLBSWrapperInfo(long trackingNum, FastVector groupMemberIds)
    {
        // This base context keeps no LBS wrapper info. A call is only logged, with a new exception
        // so that the caller's stack appears.
        Config.logMessage(new IllegalStateException(), 1);
    }

    /**
     * This does nothing, since the base context never stores wrapper info.
     */
    public void removeLBSWrapperInfo(long trackingNum) { }

    /**
     * This class provides the ICCGuarDoubtManager interface implementation.
     */
    private class GuarDoubtManager implements ICCGuarDoubtManager
    {
        // the in-doubt conversations.
        private final LongHashTable m_inDoubtList = new LongHashTable();
        // the broker restarted conversations
        private final LongHashTable m_restoredFromDb = new LongHashTable();
        
        // the list of acked messages since last redelivery
        private final LongHashTable m_subjectAcks = new LongHashTable();
        
        // Two ways to handle ACKS to be used by redelivery code:
        // 1. between rdlv windows: cannot delete msgs until ACK comes back
        // 2. during redelivery: try to redeliver dgram queue, see if msg
        //                       is on the ACK list if not, save msg but do
        //                       not queue it to destination. (this also makes
        //                       sure we don't have multiple URL fetches)
        // for 2 an ACK may come between acked and snapshot (2a). For 1, if
        // acked is inside window then it is in snapshot (1a).
        // can an acked msg be inside the next resnd window (1b) ? No,
        // since an ACK node is removed only after full "ack-cycle": ack, fetch,
        // queue, send, ack. So if ack is present then it was cleared by
        // subsequent cycle so snapshot was taken after it so it cannot be in
        // the next window.
        // It does not matter if ACK is inside the snapshot (1a or 2a) -- in
        // case 1 we'll catch it in next window, in case 2 we won't queue it.
        // rdlv code must catch dgram for ACK'ed msgs and remove them without
        // saving.

        // tracking number of messages acknowledged - for use in redelivery
        private final LongHashTable m_ackedTrackingNums = new LongHashTable();
        // duplicate list used for group-sub redelivery only !
        private LongHashTable m_ackedTrackingNumsSnapshot;

        // need to track the indoubt txn'ed group messages
        private final LongHashTable m_groupIndoubtTrackingNums = new LongHashTable();
        private final LongHashTable m_groupDeletedTrackingNums = new LongHashTable();

        // FOR GROUP MEMBERS ONLY: during recovering, the subset of this group's
        // indoubt guaranteed messages that where found in a disconnected
        // member's outq.
        private LongHashTable m_recoverdGroupMemberDNRs;

        public synchronized boolean isMessageInDoubt(long trackingNum)
        {
            // a message pending on a group subscription is answered by that subscription's context
            GroupSubscriptionClientContext groupcc = null;
            // When a group subscription holds the message as pending, its answer is returned and
            // the local lists are not consulted. Calls like this one take that context's manager
            // lock while this one is held.
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null)
                return groupcc.getGuarDoubtManager().isMessageInDoubt(trackingNum);

            if (m_recoverdGroupMemberDNRs != null)
            {
                if (m_recoverdGroupMemberDNRs.containsKey(trackingNum))
                    return true;
            }
            return m_inDoubtList.containsKey(trackingNum);
        }

        public synchronized void setMessageInDoubt(long trackingNum)
        {
            // a message pending on a group subscription is tracked by that subscription's context
            GroupSubscriptionClientContext groupcc = null;
            // The message is recorded only on the group subscription's manager, not here. In
            // contrast, removeMessageInDoubt clears both.
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null)
            {
                groupcc.getGuarDoubtManager().setMessageInDoubt(trackingNum);
                return;
            }

            m_inDoubtList.put(trackingNum, s_dummyObj);
        }

        public synchronized void removeMessageInDoubt(long trackingNum)
        {
            // Its possible to get a message deletion that had been put out previously
            // because the ack mode changed etc.
            GroupSubscriptionClientContext groupcc = null;
            // There is no return after forwarding, so the local in-doubt, restored and
            // recovered-DNR entries are cleared as well.
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null)
                groupcc.getGuarDoubtManager().removeMessageInDoubt(trackingNum);

            m_inDoubtList.remove(trackingNum);
            m_restoredFromDb.remove(trackingNum);

            if (m_recoverdGroupMemberDNRs != null)
                m_recoverdGroupMemberDNRs.remove(trackingNum);
        }

        public synchronized void removeRestoredFromDb(long trackingNum)
        {
            GroupSubscriptionClientContext groupcc = null;
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null) 
                groupcc.getGuarDoubtManager().removeRestoredFromDb(trackingNum);

            m_restoredFromDb.remove(trackingNum);
        }

        /**
         * Removes all the previously collected doubts on previous reconnect.
         */
        public synchronized void clearDoubtList()
        {
            m_inDoubtList.clear();
        }

        /**
         * Sets the guaranteed msg ids that are in doubt.
         * @param inDoubtMsgIds List of Long. The list is not stored internally.
         */
        public synchronized void setDoubtList(List inDoubtMsgIds)
        {
            // the earlier in-doubt list is kept only for ack modes 3 and 0, or when the ack mode is not set
            if (m_ackMode != 3 && m_ackMode != 0 && m_ackMode != -1)
            {
                // remove any restored-from-db nodes whose message was in this inDoubtList
                Enumeration enu = m_inDoubtList.keyList();
                // This must run before clearDoubtList(), because the keys to drop from
                // m_restoredFromDb are read from m_inDoubtList.
                while (enu.hasMoreElements())
                {
                    long k = ((Long) enu.nextElement()).longValue();
                    m_restoredFromDb.remove(k);                    
                }
                clearDoubtList();
            }

            Iterator i;
            for (i = inDoubtMsgIds.iterator();i.hasNext();)
                m_inDoubtList.put(((Long) i.next()).longValue(), s_dummyObj);

            if (DEBUG1 && inDoubtMsgIds.size() != 0)
                debug("ICCGuarDoubtManager.setDoubtList; added inDoubtIds; size=: " + inDoubtMsgIds.size());
        }

        /**
         *@param tracking the tracking number of the message that has been acknowledged.
         */
        public synchronized void msgAcknowledged(long tracking, boolean trackDbDeletion)
        {
            // also acknowledge in the group subscription context holding the message as pending
            GroupSubscriptionClientContext groupcc = null;
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(tracking))!= null) 
                groupcc.getGuarDoubtManager().msgAcknowledged(tracking, trackDbDeletion);
            msgAcknowledgedInternal(new Long(tracking), trackDbDeletion, false,(short) -1);
        }

        /**
         * Notifies client that a subject has been acked.
         */
        public synchronized void msgSubjectAcked(long trackingNum, short subjectTracking)
        {
            // its needed for message-delete in this CC.
            GroupSubscriptionClientContext groupcc = null;
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null) 
                groupcc.getGuarDoubtManager().msgSubjectAcked(trackingNum, subjectTracking);
            msgAcknowledgedInternal(new Long(trackingNum), false, true, subjectTracking);
        }

        /**
         *@param tracking the tracking number of the message that has been acknowledged.
         */
        private final synchronized void msgAcknowledgedInternal(
            Long tracking,
            boolean trackDbDeletion,
            boolean subjectAck,
            short subjectTracking)
        {
            // A subject ack only appends the subject tracking number, duplicates included. The
            // message itself stays in doubt and restored until a full ack arrives.
            if (subjectAck)
            {
                ArrayList ackedSubs = (ArrayList) m_subjectAcks.get(tracking.longValue());
                if (ackedSubs == null)
                {
                    ackedSubs = new ArrayList();
                    m_subjectAcks.put(tracking.longValue(), ackedSubs);
                }
                ackedSubs.add(new Short(subjectTracking));
            }
            else
            {

                // clear the PGM just in case the client did not callback
                m_delegator.getGuarDoubtManager().removePendingGroupTxnMessage(tracking);

                // save off the deleted message tracking numbers
                if (m_delegator.isGroupSubscription() && m_delegator.checkRestoringState() && !m_delegator.isMsgRestoreCancelled())
                    m_groupDeletedTrackingNums.put(tracking.longValue(), s_dummyObj);

                // Remove the group sub message from the guaranteed group sub pending set based on the dnr num.
                m_delegator.getOutQueue().removeGroupSubGuarPending(tracking.longValue());

                // optimization to avoid removals if we aren't tracking subject acks
                if (m_subjectAcks.size() > 0)
                    m_subjectAcks.remove(tracking.longValue()); 

                m_inDoubtList.remove(tracking.longValue());

                // also remove from restore list
                m_restoredFromDb.remove(tracking.longValue());

                // An entry added here stays until msgDeleteDone removes it for the same tracking
                // number.
                if (trackDbDeletion)
                {
                    m_ackedTrackingNums.put(tracking, s_dummyObj);
                }
            }
        }

        /**
         * Was msg acked since snapshot was taken ? It may have been deleted
         * from dgram q but not yet saved as long as msg is in drain queue.
         * @param trackingNum Tracking number of the msg
         * @return boolean indicating this msg was acked
         */
        public synchronized boolean wasMessageAcknowledged(long trackingNum)
        {
            boolean ret=false;

            // check the group subscription context holding the message as pending
            GroupSubscriptionClientContext groupcc = null;
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null) 
            {
                ret = groupcc.getGuarDoubtManager().wasMessageAcknowledged(trackingNum);
            }

            // A group subscription ORs the snapshot, the live list and the deleted list together.
            // Any other context consults the snapshot alone while one exists, and the live list
            // only when there is none. The result is also ORed with any group subscription
            // context's answer.
            if (m_delegator.isGroupSubscription())            
            {
                // its a group subscription
                if (m_ackedTrackingNumsSnapshot != null)
                    ret |= m_ackedTrackingNumsSnapshot.containsKey(trackingNum);
                // check live list also, may have been deleted if no resend
                ret |= m_ackedTrackingNums.containsKey(trackingNum);                               
                ret |= m_groupDeletedTrackingNums.containsKey(trackingNum);
            }
            else
            {
                // the snapshot, when taken, replaces the live list
                if (m_ackedTrackingNumsSnapshot != null)
                    ret |= m_ackedTrackingNumsSnapshot.containsKey(trackingNum);
                else
                    ret |= m_ackedTrackingNums.containsKey(trackingNum);                
            }
            return ret;
        }

        public synchronized void filterAckedSubjectTrackings(IMgram m)
        {
            Collection c = (Collection) m_subjectAcks.get(m.getGuarenteedTrackingNum());
            // The filter is looked up even when no subject acks were recorded. In that case
            // nothing is removed.
            ISubjectFilter sf = m.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
            if (c != null)
                for (Iterator i = c.iterator(); i.hasNext();)
                    sf.removeTrackingNum(m.getSubject(), ((Short) i.next()).shortValue());
        }

        /**
        * take a snapshot of the acked lists.
        */
        public synchronized void takeAcknowledgeSnapshot()
        {            
            // everything in existing ackhold becomes the snapshot
            m_ackedTrackingNumsSnapshot = ((LongHashTable)m_ackedTrackingNums.clone());
        }
        
        /*
         *  clear the snapshot of the acked lists.
         */
        public synchronized void clearAcknowledgeSnapshot()
        {
            m_ackedTrackingNumsSnapshot = null;
        }

        /**
         * Called when a message, known to be acked, has been
         * really deleted from the database. 
         * @param trackingNum Tracking number of the guaranteed message
         */
        public synchronized void msgDeleteDone(long trackingNum)
        {
            GroupSubscriptionClientContext groupcc = null;
            if ((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum)) != null)
                groupcc.getGuarDoubtManager().msgDeleteDone(trackingNum);

            // While restoring, deleted tracking numbers are kept for later undo. They are cleared
            // once restoring has finished and the offloaded queue is empty.
            if (m_delegator.isGroupSubscription() && m_ackedTrackingNums.containsKey(trackingNum))
            {
                // save off the deleted message tracking numbers for undo's
                if (m_delegator.checkRestoringState())
                    m_groupDeletedTrackingNums.put(trackingNum, s_dummyObj);
                else if (!m_delegator.getRestoringOffloaded()              // not in the middle of restoring
                            && m_outQueue.getOffloadedPubSubQueue().isEmpty())  // nothing left to restore
                    m_groupDeletedTrackingNums.clear();
            }

            m_ackedTrackingNums.remove(trackingNum);
            
            if (m_subjectAcks.size() > 0)
                m_subjectAcks.remove(trackingNum);
        }

        /**
         * This function returns a successor message. Given an original image,
         * the successor flag will be set opposite of how it came, if the
         * tracking number matches one that this broker decided to recover or
         * the message is in doubt.
         * @param m
         * @return a successor cloned message or the original message
         */
        public synchronized IMgram makeSuccessorClone(IMgram m)
        {
            boolean changeSuccessor = false;

            // Non-guaranteed messages and messages of type 27 are returned unchanged.
            if (!m.isGuarenteed() || m.getType() == 27)
                return m;

            if (!m.isSuccessor()) // produced by the producer, check if in the list of indoubt from the reconnect
            {
                // A message sent as an original whose tracking number is in doubt after reconnect
                // is turned into a successor.
                if (isMessageInDoubt(m.getGuarenteedTrackingNum()))
                {
                    if (DEBUG1)
                        debug(this + ": Setting successor for in doubt msg: " + m.getGuarenteedTrackingNum());
                    changeSuccessor = true;
                }
            }
            else if (m.isSuccessor() && m.getBrokerHandle().isFromDB()) // messages coming from client as successor - restored by this broker previously?
            {
                // check the messages read from DB at start-up, and if the seq# of the successor message is around then those were produced from
                // the producer in the current connection and if not in doubt then set successor false. If any others are leftbehind, then
                // send them with a successor flag equal to false.
                long msgSeqNo = m.getBrokerHandle().getSequenceNumber(); 
                // A successor at or below the highest sequence number used at startup was restored
                // at startup. One above it was produced on the current connection. For example,
                // with a startup maximum of 1000, sequence 1001 is cleared unless in doubt, and
                // sequence 990 is flipped only if it is on the restored-from-DB list.
                long maxStartUpSeqNo = s_reg.getBrokerDatabase().getStartupMaxSeqNoUsed();

                if (msgSeqNo > maxStartUpSeqNo)
                {
                    if (!isMessageInDoubt(m.getGuarenteedTrackingNum()))
                    {
                        if (DEBUG1)
                            debug(this + ": UnSetting successor for not-in-doubt msg: " + m.getGuarenteedTrackingNum());
                        changeSuccessor = true;
                    }
                }
                else
                {
                    // these messages were restored at start-up; flip the flag if on the
                    // restore from DB list   
                    if (m_restoredFromDb.containsKey(m.getGuarenteedTrackingNum()))
                        changeSuccessor = true;
                }
            }

            if (changeSuccessor)
            {
                if (DEBUG)
                    debug(this + ": Clearing successor for msg not in doubt: " + m.getGuarenteedTrackingNum());
                // Only a message that did not come from the database is cloned before its flag
                // changes, so other holders of that image keep the old flag. A message read from
                // the database is changed in place. If cloning throws, a warning is logged and the
                // original message is changed instead.
                if (!m.getBrokerHandle().isFromDB())
                {
                    if (DEBUG)
                        debug(this + ": Making succsessor clone: " + m.getGuarenteedTrackingNum());

                    try
                    {
                        m = (IMgram) m.protectedClone();
                    }
                    catch (CloneNotSupportedException cnse)
                    {
                        SessionConfig.logMessage(cnse, SessionConfig.getLevelWarning());
                    }
                }

                // This resets JUST THAT BROKERS SUCCESSOR FLAG
                m.setSuccessor(!m.isSuccessor());

                // Any messages with signatures in the header are now
                // invalid, since flipping the successor bit changed the header.

                if (m.isSecure())
                {
                    try
                    {
                        // Only a header MAC made with the message key is recomputed after the
                        // flip. A security failure here becomes an EAssertFailure.
                        if (SecurityLogic.isMKeyMacHeader(m.getSecurity()))
                        {
                            m.getBrokerHandle().macHeaderWithMessageKey(m_mp);
                        }
                    }
                    catch (ESecurityGeneralException ex)
                    {
                        throw new EAssertFailure("Caught ESecurityGeneralException while remac'ing the header");
                    }
                }

            } // changeSuccessor

            return m;
        }

        /**
         * This method is called by the redelivery code when the restored msg
         * we saved and read back and then queued is "acknowledge" which means
         * its ready to be deleted from the DB.
         * @param tracking indicates the message which was restored from the DB
         */
        public synchronized void addRestoredFromDb(long tracking)
        {
            // group member feature, the outq length is modified under sync on GSCC
            // and eligibility check is for GSCC, so put it where it belongs
            GroupSubscriptionClientContext groupcc = null;
            // A tracking number goes either to the group subscription's manager or to the local
            // list, never to both.
            if ((groupcc = getOutQueue().getGroupSubGuarPendingCC(tracking)) != null)
                groupcc.getGuarDoubtManager().addRestoredFromDb(tracking);
            else
                m_restoredFromDb.put(tracking, s_dummyObj);
        }

        /**
         * This methods is called when it determines that all inflight messages
         * needing redelivery or having been broker-restart redelivered have
         * been redelivered and acknowledged. This list allows the broker to
         * update the redelivery count in the DB only after it receives an ack
         * of one of these messages. At that point the broker updates the
         * database. The message must be written before the ack is received.
         */
        public synchronized void syncRedeliveries()
        {
            // The loop walks a clone, so removing entries during it does not disturb the
            // enumeration. Each entry is updated with an increased redelivery count and then
            // dropped, so updated ends equal to strtSize.
            Enumeration updateTrkNums = ((LongHashTable) m_restoredFromDb.clone()).keyList();
            int strtSize = m_restoredFromDb.size();
            int updated = 0;
            long tracking;

            while (updateTrkNums.hasMoreElements())
            {
                tracking = ((Long) updateTrkNums.nextElement()).longValue();
                updated++;

                /**
                 * The true in this case indicates we want to increase the
                 * redeliveryCount
                 */
                s_reg.getMsgSaver().updateMsg(m_delegator.getId(), tracking, tracking, null, true);
                m_restoredFromDb.remove(tracking);
            }
            if (DEBUG1 && strtSize > 0)
            {
                debug(
                    "ICCGuarDoubtManager.syncRedeliveries "
                        + " strtsize= "
                        + strtSize
                        + " updatedRedeliv="
                        + updated
                        + " remaining= "
                        + m_restoredFromDb.size()
                        + " inDoubtSize= "
                        + m_inDoubtList.size()
                        + " "
                        + m_delegator);
            }
        }

        /**
         * This method returns the number of messages currently being reowned
         * @return number readRestored from DB
         */
        public int getRestoredFromDbCount()
        {
            // This is not synchronized, so the size may be read while another thread is changing
            // the table.
            return m_restoredFromDb.size();
        }

        public synchronized LongHashTable clearPendingGroupTxnMessages()
        {
            // Non-members get null rather than an empty table. Members get a copy, and the live
            // set is emptied.
            if (!m_delegator.isGroupSubscriptionMember())
                return null;
            
            LongHashTable keys = (LongHashTable) m_groupIndoubtTrackingNums.clone();
            m_groupIndoubtTrackingNums.clear();
            return keys;
        }

        public synchronized void addPendingGroupTxnMessage(long tracking)
        {
            // only needed for members of group sub
            if (m_delegator.isGroupSubscriptionMember())
                m_groupIndoubtTrackingNums.put(tracking, s_dummyObj);
        }

        public synchronized boolean isPendingGroupTxnMessage(long tracking)
        {
            return m_groupIndoubtTrackingNums.containsKey(tracking);
        }
        
        public synchronized void removePendingGroupTxnMessage(long tracking)
        {
            if (m_delegator.isGroupSubscriptionMember())
                m_groupIndoubtTrackingNums.remove(tracking);
        }
        
        public synchronized void addRecoveredGroupMemberDNRs(IClientContext member, List dnrs)
        {
            // The table is created lazily and maps each tracking number to the member it was found
            // in. A repeated id keeps the last member given.
            if (m_recoverdGroupMemberDNRs == null)
                m_recoverdGroupMemberDNRs = new LongHashTable();

            Iterator i;
            for (i = dnrs.iterator();i.hasNext();)
                m_recoverdGroupMemberDNRs.put(((Long) i.next()).longValue(), member);
            
        }

        public synchronized void clearRecoveredGroupMemberDNRs(List dnrs)
        {
            if (m_recoverdGroupMemberDNRs == null)
                return;

            Iterator i;
            for (i = dnrs.iterator();i.hasNext();)
                m_recoverdGroupMemberDNRs.remove(((Long) i.next()).longValue());
            
            // The table is dropped when empty, so isMessageInDoubt skips it through its null
            // check.
            if (m_recoverdGroupMemberDNRs.isEmpty())
                m_recoverdGroupMemberDNRs = null;
        }
        
        
        public synchronized IClientContext getRecoveredGroupMemberDNR(long tracking)
        {
            if (m_recoverdGroupMemberDNRs == null)
                return null;
            
            return (IClientContext) m_recoverdGroupMemberDNRs.get(tracking);
        }

    }

    private final GuarDoubtManager m_guarDoubtManager = new GuarDoubtManager();

    /**
     * Sends a flow-to-disk state change notification when the offloading state changes.
     */
    public void checkFTDNotifyEventRequired(boolean started)
    {
        synchronized (m_ftdNotificationSyncObj)
        {
            if (Config.FLOW_TO_DISK_NOTIFY)
            {
                // A notification is sent only when the state changes. Repeated calls with the same
                // state do nothing. The flag is set before sending, and it is left unchanged when
                // FLOW_TO_DISK_NOTIFY is off.
                if (m_sentOffloadingStartedEvent && !started)
                {
                    IClientContext cc = m_delegator;
                    m_sentOffloadingStartedEvent = false;
                    OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(cc, false);
                }
                else if (!m_sentOffloadingStartedEvent && started)
                {
                    IClientContext cc = m_delegator;
                    m_sentOffloadingStartedEvent = true;
                    OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(cc, true);
                }
            }
        }
    }

    /**
     * This class is just used while group-sub CC is reowning messages in event-queues to avoid callback to j_m_d etc for partial lists during merge
     * */
    final class MergeScratchPad
    {
        int m_nextMsgGuarState; // reuse for Drain after merge !
        int m_nextMsgNonStop;
        HashSet m_subjectFilter;
        
        // since it will be reused we need to reuse the old label for balancing the counters also
        Label m_deliveryLabel;
    }
    
    /**
     * This is a shared placeholder value. In the set-like tables only the presence of a key
     * matters.
     */
    private static Object s_dummyObj = new Object();
    /**
     * This is an instance field that starts false, so the DEBUG1 traces appear only if it is set.
     */
    private boolean DEBUG1 = false;
    boolean m_isJMSTopicCC = false;
    boolean m_isJMSTopic = false;
    
    private IMessageProtection m_mp;
    
    // whether this cc has pushed the "flow control started" event     
    private boolean        m_sentOffloadingStartedEvent = false;  
    /**
     * This guards m_sentOffloadingStartedEvent, so a start and a stop cannot both decide to send.
     */
    private Object         m_ftdNotificationSyncObj = new Object();
    
    private void saveMgramList(LinkedList msgList, boolean markExisting, boolean checkApiDoubt, boolean isJTAMgram)
    {
        // A null list is ignored. Messages are saved in list order.
        if (msgList != null)
        {
            // messages are already sorted in the list.

            for (Iterator i = msgList.iterator(); i.hasNext();)
            {
                IMgram m = (IMgram) i.next();

                boolean wasApiMarkedInDoubt = false; // do we set restart-indoubt flag ?

                if (checkApiDoubt)
                {
                    wasApiMarkedInDoubt = m_guarDoubtManager.isMessageInDoubt(m.getGuarenteedTrackingNum());
                }

                // A message is marked as existing when it is a successor, when markExisting is
                // set, or when it is in doubt. In-doubt status is checked only when checkApiDoubt
                // is set.
                saveMgram(
                    m,
                    (m.isSuccessor() || markExisting || wasApiMarkedInDoubt),
                    wasApiMarkedInDoubt,
                    isJTAMgram);
            }

        }
    }    
    
}
