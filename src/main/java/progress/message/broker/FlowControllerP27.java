package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;

/**
 * The controller of a connection to a queue manager agent.  It is called by the
 * controlee to decide whether a new command should be sent to the broker.
 */
public class FlowControllerP27 extends DebugObject implements FlowControlListener, IFlowController {
    /**
     * The client context must be passed in.  This is so the controller can send
     * messages through it to the broker.
     */
    public FlowControllerP27(FlowControlManager flowmgr, IClientContext cc) {
        super(DebugState.GLOBAL_DEBUG_ON ? ("FlowController (" + cc.getId() + ")") : null);
        // The client context is required because every command goes out through it.
        if (cc == null) {
            throw new EAssertFailure("Parameter is null: ClientContext cc");
        }
        m_cc = cc;
        m_blockedList = new Hashtable<String, String>();
        m_flowManager = flowmgr;
        m_resumedList = new Hashtable<String, ResumedDestination>();
        if (DEBUG) debug("Constructed");
    }

    /**
     * When a client connection disconnects, undo all blocking commands.
     */
    public void disconnect() {
        if (DEBUG) debug("Disconnecting");
        Hashtable<String, String> htBlocked = null;
        Hashtable<String, ResumedDestination> htResumed = null;
        // The snapshot and clearing happen under this lock, and the manager is called outside it.
        // A second call returns at once.
        synchronized (this) {
            if (m_disconnected) {
                return;
            }
            htBlocked = (Hashtable) m_blockedList.clone();
            htResumed = (Hashtable) m_resumedList.clone();
            m_disconnected = true;
            m_blockedList.clear();
            m_resumedList.clear();
        }
        Enumeration<String> keys = htBlocked.keys();
        while (keys.hasMoreElements()) {
            String destination = keys.nextElement();
            String localDest = htBlocked.get(destination);
            // The key registered with the manager is the message destination. The table value is
            // the local destination it was registered under.
            m_flowManager.removeFlowControlListener(
                this, localDest, destination);
            if (DEBUG) debug("Unregistered listener for " + destination);
        }
        keys = htResumed.keys();
        while (keys.hasMoreElements()) {
            String destination = keys.nextElement();
            ResumedDestination resumedDest =
                htResumed.get(destination);
            // Resumes that were sent but not yet consumed hand their size back, so other blocked
            // clients can be resumed.
            m_flowManager.queueResumeCancelled(
                resumedDest.m_localDest, resumedDest.m_size);
            if (DEBUG) debug("QueueResumeCancelled for size " + resumedDest.m_size + " dest= " + destination + " localDest = " +
                resumedDest.m_localDest);
        }
    }

    /**
     * This locally checks to see if the Mgram's destination is blocked.
     */
    public synchronized boolean isDestinationLocalBlocked(IMgram m) {
        // Only pub/sub, PTP or type 11 messages may be checked. Any other type, or a null address,
        // fails the assertion.
        if (!m.isPubSub() && !m.isPTP() && m.getType() != 11) 
            throw new EAssertFailure("Mgram type not NORMAL or QUEUE_NORMAL or QUEUE_ACKFORWARD_TYPE");

        String dest = getFullAddress(m);
        if (dest == null) {
            throw new EAssertFailure("NORMAL or QUEUE_NORMAL or QUEUE_ACKFORWARD_TYPE with null subject");
        }

        if (DEBUG) debug("Checking blocked list for " + m.getGuarenteedTrackingNum() + ", dest = " + dest);

        if (m_blockedList.get(dest) == null) {
            if (DEBUG) debug("Destination not blocked locally: " + dest);
            return false;
        }
        if (DEBUG) debug("Destination blocked locally: " + dest);
        return true;
    }

    /**
     * When a client cannot handle a resume request, it sends a resume-reply
     * command to the broker.  This method handles this condition.
     */
    public synchronized void onResumeReply(IMgram m) throws EMgramFormatError {
        String destination = m.getQueueFlowControlHandle().getFlowDestination();

        if (DEBUG) debug("Received Resume Reply: " + destination);

        // send the complete to reply id == resume-complete
        m.setRequestReplySend();
        // The reply is forwarded as a request-reply send. The destination then leaves the local
        // blocked list, so a later nack blocks it anew.
        m_cc.sendThrough(m);

        if (DEBUG) debug("Sent Resume Complete: " + destination);
        m_blockedList.remove(destination);
        if (DEBUG) debug("Removed from blocked list: " + destination);
    }

    /**
     * When a destination becomes un-blocked, the remover is told about it.
     * When that happens this method is called.
     */
    public synchronized boolean onQueueResume(
        Object destKey,
        String localDestination,
        int size) {
        String destination = (String) destKey;
        if (DEBUG) debug("Resuming delivery on: " + destination);
        boolean result = false;
        // Resumes for a disconnected controller, or for a destination no longer blocked here, are
        // refused. The manager drops the waiting entry either way.
        if ((m_disconnected == false)
            && (m_blockedList.get(destination) != null)) {
            if (DEBUG) debug("Sent Resume Begin for " + destination + " to " + m_cc);
            try {
                // This is recorded before sending so that checkGlobalBlocked can consume it.
                // disconnect hands it back if it is still unused.
                m_resumedList.put(destination, new ResumedDestination(localDestination, size));

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                // writeUTF prefixes a two-byte length, so "Q1" becomes 4 bytes.
                out.writeUTF(destination);
                out.flush();
                byte[] dest = baos.toByteArray();

                IMgram mg = MgramFactory.getMgramFactory().buildResumeMgram(m_cc.getChannel(), dest, dest.length, false);
                m_cc.sendThrough(mg);
                result = true;

                //
                // For LGS, notify the CC that a resume has been sent to the peer QM in order to
                // activate the thread that restores the queue/topic subs.
                //
                if (m_cc.isGroupSubscriptionMember()) {
                    m_cc.getGroupSubscriptionCC().notifyGroupRestoreThreads();
                }
            }
            catch (IOException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
        else if (DEBUG) {
            debug("WARNING: Not locally blocked, resume ignored: " + destination);
        }
        return result;
    }

    /**
     * Use the Mgram enqueued size, it hides any queue compression ratios when
     * checking for size of resume boundaries and also is sending the smallest
     * package of all the entire package. We are about to be resumed for that
     * enqueued size, why not tell the autility to expect that much... in the
     * reg-resume case.
     */
    public void nack(IMgram m, IAgentQueue target) {
        nack(m, m.getEnqueuedSize(), target, null);
    }

     /**
     * Use the Mgram enqueued size, it hides any queue compression ratios when
     * checking for size of resume boundaries and also is sending the smallest
     * package of all the entire package. We are about to be resumed for that
     * enqueued size, why not tell the utility to expect that much... in the
     * reg-resume case. If an Mgram has the ResumeType set for GSAPublication
     * then we do nothing.
     */
    public void nack(IMgram m, int size, IAgentQueue target,
        String[] blockedRoutes) {
        boolean register = false;
        String localDest = target.getQueueAddress();
        String mgramDest = null;

        // Discardable messages never block the destination. A guaranteed, routed one that is not a
        // GSA publication is acknowledged instead of nacked.
        if (m.isDiscardable()) {
            if (!m_disconnected &&
                m.isGuarenteed() &&
                m.getRouting() != null &&
                !m.getRoutingHandle().isGSAPublication()) {
                m_cc.sendThrough(MgramFactory.getMgramFactory().buildAck(
                    m.getGuarenteedTrackingNum(),
                    (short) 0,
                    m_cc.getChannel()));
                if (DEBUG) {
                    debug("Sent ACK for discardable message, tracking "
                        + m.getGuarenteedTrackingNum());
                }
            }
            return;
        }

        // Get the full address so that we can test it against the
        // blocked list.
        mgramDest = getFullAddress(m);

        if (DEBUG) {
            debug("Nack: TK = " + m.getGuarenteedTrackingNum() +
                ", destination = " + mgramDest + ", local = " + localDest);
        }
        /*
         * The mutex we try and keep is the fact that we don't want the RESUME
         * to RACE the NC and we don't want a TXN between resume and the NC.
         */
        synchronized (this) {
            // After disconnect nothing is sent or registered.
            if (m_disconnected) {
                return;
            }

            boolean sendBlock = false;
            // Only the first message for a destination sends BLOCK and registers. Later ones are
            // only nacked, so the size registered is the first message's.
            if (m_blockedList.get(mgramDest) == null) {
                m_blockedList.put(mgramDest, localDest);
                if (DEBUG) {
                    debug("Added to local list: " + mgramDest);
                }
                sendBlock = true;
                register = true;
            } else {
                if (DEBUG) {
                    debug("Already on local list: " + mgramDest);
                }
            }
            if (sendBlock) {
                // BLOCK precedes the NACK, and both run under this lock. onQueueResume is
                // synchronized on this object, so a resume cannot fall between them.
                sendBlock(mgramDest);
            }
            sendNack(m);
        }

        // Registration runs after this lock is released. The manager calls onQueueResume, which
        // needs this lock, while holding its list lock, so the two locks are never taken in the
        // opposite order.
        if (register) {
            m_flowManager.addFlowControlListener(
                this,
                localDest,
                mgramDest,
                size,
                blockedRoutes);
            if (DEBUG) {
                debug(
                    "Added listener for "
                        + size
                        + " on "
                        + localDest
                        + ", dest = "
                        + mgramDest);
            }
        }
    }

    /**
     * Blocks the destination without nacking the Mgram.
     */
    public void block(IMgram m, IAgentQueue target) {
        block(m, m.getEnqueuedSize(), target, null);
    }

    /**
     * Blocks the destination without nacking the Mgram. The size registered
     * with the flow control manager is capped at the target's maximum queue
     * size.
     */
    public void block(
        IMgram m,
        int size,
        IAgentQueue target,
        String[] blockedRoutes) {
        boolean register = false;
        String localDest = target.getQueueAddress();
        String mgramDest = null;

        // Discardable messages are neither blocked nor acknowledged here.
        if (m.isDiscardable()) {
            return;
        }

        // Get the full address so that we can test it against the
        // blocked list.
        mgramDest = getFullAddress(m);

        if (DEBUG) {
            debug("TxnBlock: TK = " + m.getGuarenteedTrackingNum() +
                ", destination = " + mgramDest + ", local = " + localDest);
        }
        /*
         * The mutex we try and keep is the fact that we don't want the RESUME
         * to RACE the NC and we don't want a TXN between resume and the NC.
         */
        synchronized (this) {
            if (m_disconnected) {
                return;
            }

            boolean sendBlock = false;
            if (m_blockedList.get(mgramDest) == null) {
                m_blockedList.put(mgramDest, localDest);
                if (DEBUG) {
                    debug("Added to local list: " + mgramDest);
                }
                sendBlock = true;
                register = true;
            } else {
                if (DEBUG) {
                    debug("Already on local list: " + mgramDest);
                }
            }
            if (sendBlock) {
                sendBlock(mgramDest);
            }
        }

        if (register) {
            // Example: a size of 5000 on a queue with a 4096-byte maximum registers 4096. The int
            // cast cannot overflow because the result is never larger than size.
            long targSz = target.getMaxQueueSizeInBytes();
            long regSz = Math.min(targSz, size);
            int registerSize;
            registerSize = (int) regSz;
            m_flowManager.addFlowControlListener(
                this,
                localDest,
                mgramDest,
                registerSize,
                blockedRoutes);
            if (DEBUG) {
                debug(
                    "Added listener for "
                        + size
                        + " on "
                        + localDest
                        + ", dest = "
                        + mgramDest);
            }
        }
    }

    /**
     * Returns true if the Mgram's destination was just resumed for this
     * client (consuming that resume) or if no clients are blocked on the
     * local destination.
     */
    public boolean checkGlobalBlocked(String localDestination, IMgram m) {
        // A pending resume is consumed by the first message that checks it. That message passes
        // even if other clients still wait.
        synchronized (this) {
            String realDestination = getFullAddress(m);
            if (m_resumedList.get(realDestination) != null) {
                m_resumedList.remove(realDestination);
                return true;
            }
        }
        // Without a resume, the message passes only when no client waits on the local destination.
        // This check runs outside this lock.
        return m_flowManager.isDestinationGloballyBlocked(localDestination) ? false : true;
    }

    /**
     * Send a BLOCK command.
     */
    private void sendBlock(String destination) {
        if (DEBUG) {
            debug("Sending BLOCK on " + destination + " to " + m_cc);
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeUTF(destination);
            out.flush();
            byte[] dest = baos.toByteArray();
            IMgram mg = MgramFactory.getMgramFactory().buildBlockMgram(m_cc.getChannel(), dest, dest.length, false);
            m_cc.sendThrough(mg);
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }

    /**
     * Send a NACK command.
     */
    void sendNack(IMgram m) {
        // Callers in this class invoke this under this lock. Non-guaranteed messages get no NACK.
        if (m_disconnected) {
            return;
        }
        if (m.isGuarenteed()) {
            if (!m.isPTP() && !m.isPubSub() &&
                m.getType() != 11) {
                throw new EAssertFailure("Only "
                    + "QUEUE_NORMAL or QUEUE_ACKFORWARD_TYPE or "
                    + "NORMAL_TYPE may be nacked");
            }
            m_cc.sendThrough(MgramFactory.getMgramFactory().buildNack(m.getGuarenteedTrackingNum(), m_cc.getChannel()));
            if (DEBUG) {
                debug("Sent NACK for " + m.getGuarenteedTrackingNum());
            }
        }
    }

    /**
     * Get the full address of the Mgram: node::subject for routed
     * point-to-point messages, otherwise just the subject.
     */
    private final String getFullAddress(IMgram m) {
        // Example: routing "N1" and subject "Q" give "N1::Q", while a pub/sub message with the
        // same routing gives "Q".
        String node = m.getRoutingHandle().getRouting();
        String subject = m.getSubject().getSubjectString();
        /*
         * Topics and unrouted messages are addressed by subject alone.
         */
        if (node == null || m.isPubSub()) {
            return subject;
        }
        return node + "::" + subject;
    }

    /**
     * Check if this this controller is still connected.
     */
    public boolean isConnected() {
        return m_disconnected ? false : true;
    }

    //
    // Data members...
    //

    /**
     * The client (controlee).
     */
    private IClientContext m_cc = null;

    /**
     * A table of destinations for which a resume was sent to the client. The
     * entry contains the local destination and the size that was resumed.
     */
    private Hashtable<String, ResumedDestination> m_resumedList = null;

    /**
     * A table of destinations that have been reported blocked to the client 
     * connection. This is used to know whether we need to send the block
     * notification for each (n)ack as well as need to control the resumption
     * of the message stream.
     */
    private Hashtable<String, String> m_blockedList = null;

    /**
     * The flow control manager that is used to control the blocking nature of
     * this resumette.
     */
    private FlowControlManager m_flowManager = null;

    /**
     * Indication of whether this object has been disconnected or not.
     */
    private boolean m_disconnected = false;
    
    //
    // Get a string of blocked destinations.
    //
    public String getBlockedDestinationsAsString() {
        Hashtable<String, String> blockedListCopy = null;
        
        // Returns null when disconnected or when nothing is blocked.
        synchronized (this) {
            if (m_disconnected) {
                return null;
            }
            if (m_blockedList.size() == 0) {
                return null;
            }
            // Formatting uses a copy, so this lock is not held while building the string. Example
            // output: "T, N1::Q (L)".
            blockedListCopy = (Hashtable) m_blockedList.clone();
        }
        
        StringBuffer resultBuffer = new StringBuffer();
        boolean first = true;
        Iterator<Map.Entry<String, String>> iter = blockedListCopy.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String mgramDest = entry.getKey();
            String localDest = entry.getValue();
            if (first) {
                first = false;
            } else {
                resultBuffer.append(", ");
            }
            resultBuffer.append(mgramDest);
            if (!localDest.equals(mgramDest)) {
                resultBuffer.append(" ("  + localDest + ")");
            }
        }
        return resultBuffer.toString();
    }
    
    public void addBlockingDestinations(ArrayList al) {
        synchronized (this) {
            // After disconnect the list is cleared, so nothing is added.
            if (m_blockedList.size() == 0) {
                return;
            }
            
            for(Iterator iter = m_blockedList.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                String mgramDest = (String) entry.getKey();
                String localDest = (String) entry.getValue();
                String destString = null;

                // Like the string form, an entry shows its local destination in parentheses only
                // when the two differ.
                if (!localDest.equals(mgramDest)) {                    
                    StringBuilder sb = new StringBuilder(mgramDest);
                    sb.append(" (").append(localDest).append(")");
                    destString = sb.toString();                   
                } else {
                    destString = mgramDest;
                }
                    
                al.add(destString);
            }
        }
    }

    public String toString() {
        return "FlowCntrl("+m_cc.getId()+")";
    }

    /**
     * What was handed to the client by one resume, so the size can be returned through
     * queueResumeCancelled.
     */
    private static class ResumedDestination {
        ResumedDestination(String localDest, int size) {
            m_localDest = localDest;
            m_size = size;
        }

        public String toString() {
            return "("+m_localDest+","+m_size+")";
        }

        private String m_localDest = null;
        private int m_size = 0;
    }
}
