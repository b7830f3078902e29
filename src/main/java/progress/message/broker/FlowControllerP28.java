/*
 * Tracks, for one client connection, which destinations that client has been told to stop sending
 * to, and runs the block and resume exchange with it. When a message cannot be taken, nack or
 * block records a BlockedKey (PTP routing plus subject) in the blocked set and in the
 * registered-keys map. It then sends a flow-control mgram to the client and registers this object
 * with the FlowControlManager as a listener on the local destination. A later onQueueResume from
 * the manager stores the resume and messages the client, and the client's resume reply removes the
 * key again. Shared tables are guarded by the instance lock, but most manager calls and client
 * sends happen outside it.
 */
package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISubject;

public class FlowControllerP28 extends DebugObject
    implements FlowControlListener, IFlowController
{

    /**
     * Keeps the client context and the manager for the life of the controller; cc must be
     * non-null, and the four tables start empty.
     */
    public FlowControllerP28(FlowControlManager flowmgr,
                             IClientContext cc)
    {
	super(DebugState.GLOBAL_DEBUG_ON ?
	      ("FlowController (" + cc.getId() + ")") : null);
        if(cc == null) {
            throw new EAssertFailure("Parameter is null: ClientContext cc");
        }
        m_cc = cc;
        m_registeredKeys = new HashMap();
        m_blockedList = new HashSet();
        m_flowManager = flowmgr;
        m_resumedList = new HashMap();
	if (DEBUG) {
	    debug("Constructed");
	}
    }

    /**
     * Copies and clears the registered and resumed maps under the lock, then calls the manager
     * outside it so manager calls never run while this lock is held. A second call returns at once
     * because m_disconnected is already set.
     */
    public void disconnect()
    {
	if (DEBUG) {
	    debug("Disconnecting");
	}
        Map htBlocked = null;
	Map htResumed = null;
        synchronized(this) {
            if(m_disconnected) {
                return;
            }
            htBlocked = (Map)m_registeredKeys.clone();
	    htResumed = (Map)m_resumedList.clone();
            m_disconnected = true;
            m_registeredKeys.clear();
	    m_resumedList.clear();
        }
        // Each registered key is unregistered from the manager under the same local destination it
        // was stored with.
        Iterator iter = htBlocked.keySet().iterator();
        while(iter.hasNext()) {
            BlockedKey key = (BlockedKey)iter.next();
            String localDest = (String)htBlocked.get(key);
            m_flowManager.removeFlowControlListener(this, localDest, key);
	    if (DEBUG) {
		debug("Unregistered listener for " + key);
	    }
        }
	// Resumes begun by onQueueResume and not yet consumed by checkGlobalBlocked are reported to
	// the manager as cancelled, with the size the manager gave.
	iter = htResumed.keySet().iterator();
	while(iter.hasNext())
	{
	    BlockedKey key = (BlockedKey)iter.next();
	    ResumedDestination resumedDest = 
		(ResumedDestination)htResumed.get(key);
	    m_flowManager.queueResumeCancelled(resumedDest.m_localDest,
					       resumedDest.m_size);
	    if (DEBUG) {
		debug("QueueResumeCancelled for size " + resumedDest.m_size +
		      " dest= " + key + " localDest = " +
		      resumedDest.m_localDest);
	    }
	}
    }

    /**
     * A message without a set subject is never treated as blocked. Types other than pub/sub, PTP
     * or the one extra type number accepted here raise an assertion.
     */
    public synchronized boolean isDestinationLocalBlocked(IMgram m) {
        if(!m.isPubSub() && !m.isPTP() &&
           m.getType() != 11) {
            throw new EAssertFailure("Mgram type not NORMAL or " +
				     "QUEUE_NORMAL or QUEUE_ACKFORWARD_TYPE");
        }
        ISubject subject = m.getSubject();
        if(subject == null || !subject.isSubjectSet()) {
            return false;
        }

        return isDestinationLocalBlocked(m, subject);
    }

    /**
     * A multi-subject message counts as blocked if any one of its subjects is blocked, e.g.
     * subjects A and B with only B blocked gives true. The empty-set check skips key building in
     * the common case.
     */
    private final boolean isDestinationLocalBlocked(IMgram m, ISubject subject)
    {
        if(m_blockedList.isEmpty()) {
            return false;
        }

        if(subject.isMultiSubject()) {
            for(Iterator i=subject.getMultiSubjects(); i.hasNext();) {
                if(isDestinationLocalBlocked(m, (ISubject)i.next())) {
                    return true;
                }
            }
            return false;
        } else {
            BlockedKey key = new BlockedKey(m, subject);
	    if (DEBUG) {
		debug("Checking blocked list for " + 
		      m.getGuarenteedTrackingNum() + ", dest = " + key);
	    }
            if(m_blockedList.contains(key)) {
		if (DEBUG) {
		    debug("Destination is blocked locally: " + key);
		}
                return true;
            } else {
		if (DEBUG) {
		    debug("Destination not blocked locally: " + key);
		}
                return false;
            }
        }
    }

    /**
     * The handle in the reply rebuilds the key; the same mgram is given a new subtype and
     * forwarded to the client before the key leaves the blocked and registered tables.
     */
    public synchronized void onResumeReply(IMgram m)
        throws EMgramFormatError
    {
	IPTPFlowControlHandle handle = m.getPTPFlowControlHandle();
	BlockedKey key = new BlockedKey(handle);
	if (DEBUG) {
	    debug("Received Resume Reply: " + key);
	}
	handle.setSubType((byte) 4);
	m_cc.sendThrough(m);
	if (DEBUG) {
	    debug("Sent Resume Complete: " + key);
	}
	removeBlockedKey(key);
	if (DEBUG) {
	    debug("Removed from blocked list: " + key);
	}
    }

    /**
     * A multi-subject key is held in m_blockedList as one entry per subject (see
     * generateBlockedKey) but in m_registeredKeys as a single key. So each per-subject copy is
     * removed from the set, while the whole key is removed from the map.
     */
    private final void 
	removeBlockedKey(BlockedKey key)
    {
	if (key.m_subject.isMultiSubject()) {
	    Iterator i = key.m_subject.getMultiSubjects();
	    while (i.hasNext()) {
		ISubject s = (ISubject) i.next();
		BlockedKey subKey = new BlockedKey(key);
		subKey.m_subject = s;

		m_blockedList.remove(subKey);
	    }
	}
	else
	    m_blockedList.remove(key);
	m_registeredKeys.remove(key);
    }

    /**
     * Called by the manager; returns true only if this controller is connected and still has the
     * key registered. The local destination and size are stored so that checkGlobalBlocked can
     * consume the resume or disconnect can cancel it. A flow-control mgram then goes to the
     * client, and group restore threads are woken when the client belongs to a group subscription.
     */
    public synchronized boolean onQueueResume(Object destKey,
					      String localDestination,
					      int size)
    {
        BlockedKey key = (BlockedKey)destKey;
	if (DEBUG) {
	    debug("Resuming delivery on: " + key);
	}
        // A resume for a key that is not registered is ignored
        boolean result = false;
        if(!m_disconnected &&
	   m_registeredKeys.get(key) != null)
        {
	    if (DEBUG) {
		debug("Sent Resume Begin for " + key + " to " + m_cc);
	    }
	    m_resumedList.put(key, new ResumedDestination(localDestination,
							  size));
            IMgram mg = MgramFactory.getMgramFactory()
		.buildPTPFlowControlMgram(m_cc.getChannel(),
					  key.m_routing,
					  key.m_subject,
					  key.m_isPubSub,
					  (byte) 2);
            m_cc.sendThrough(mg);
            result = true;
	    if (m_cc.isGroupSubscriptionMember())
	      m_cc.getGroupSubscriptionCC().notifyGroupRestoreThreads();
        } else {
	    if (DEBUG) {
		debug("WARNING: Not locally blocked, resume ignored: " + key);
	    }
	}

	
        return result;
    }

    /**
     * Uses the message's enqueued size and no blocked routes.
     */
    public void nack(IMgram m, IAgentQueue target)
    {
        nack(m, m.getEnqueuedSize(), target, null);
    }

    /**
     * A discardable message never blocks its destination. When connected, one that is guaranteed,
     * routed and not a GSA publication is acked instead; nothing is registered. Otherwise the
     * block mgram is sent before the nack, and the manager listener is added last.
     */
    public void nack(IMgram m,
                     int size,
                     IAgentQueue target,
                     String[] blockedRoutes)
    {
        String localDest = target.getQueueAddress();
        if(m.isDiscardable()) {
	    // Discardable messages are acknowledged instead of nacked
	    if (!m_disconnected && 
		m.isGuarenteed() && 
		m.getRouting() != null &&
		!m.getRoutingHandle().isGSAPublication())
	    {
		m_cc.sendThrough(MgramFactory.getMgramFactory().buildAck(
		    m.getGuarenteedTrackingNum(),
		    (short) 0,
		    m_cc.getChannel()));
		if (DEBUG) {
		    debug("Sent ACK for discardable message, tracking " +
			  m.getGuarenteedTrackingNum());
		}
	    }
	    return;
        }
	if (DEBUG) {
            BlockedKey key = new BlockedKey(m);
	    debug("Nack: TK = " + m.getGuarenteedTrackingNum() + 
		  ", key = " + key + ", local = " + localDest);
	}

	BlockedKey key = null;
        synchronized(this) {
            if(m_disconnected) {
                return;
            }
            // generateBlockedKey returns null when every subject was already blocked, so a
            // destination gets one block mgram and one listener until it is resumed; only the nack
            // is sent then.
            key = generateBlockedKey(m, localDest);
        }
        if(key != null) {
	    sendBlock(key);
        }

        sendNack(m);

        if(key != null) {
	    m_flowManager.addFlowControlListener(this, 
						 localDest, 
						 key, 
						 size,
						 blockedRoutes);
	    if (DEBUG) {
		debug("Added listener for " + size + " on " + 
		      localDest + ", dest = " + key);
	    }
        }
    }

    /**
     * Uses the message's enqueued size and no blocked routes.
     */
    public void block(IMgram m, IAgentQueue target)
    {
        block(m, m.getEnqueuedSize(), target, null);
    }

    /**
     * Same flow as nack but sends no nack, and discardable messages are ignored outright.
     */
    public void block(IMgram m,
                      int size,
                      IAgentQueue target,
                      String[] blockedRoutes)
    {
        if(m.isDiscardable()){
	    return;
	}
	boolean register = false;
	String localDest = target.getQueueAddress();
	if (DEBUG) {
            BlockedKey key = new BlockedKey(m);
	    debug("TxnBlock: TK = " + m.getGuarenteedTrackingNum() + 
		  ", destination = " + key + ", local = " + 
		  localDest);
	}

	BlockedKey key = null;
        synchronized(this) {
            if(m_disconnected) {
                return;
            }
            key = generateBlockedKey(m, localDest);
        }
        if(key != null) {
            // Send the BLOCK now rather than waiting for the queue to block
	    sendBlock(key);

            // register no more than the queue's maximum size in bytes
            long targSz = target.getMaxQueueSizeInBytes();
            // The registered size is capped at the target queue's byte limit; e.g. a 5 MB message
            // to a queue limited to 1 MB registers 1 MB.
            long regSz = Math.min(targSz, size);
            int registerSize = (int) regSz;

            m_flowManager.addFlowControlListener(this,
                                                 localDest,
                                                 key,
                                                 registerSize,
                                                 blockedRoutes);
	    if (DEBUG) {
		debug("Added listener for " + size + " on " + 
		      localDest + ", key = " + key);
	    }
        }
    }

    /**
     * Returns true when the message may pass. If a pending resume exists for its key, the first
     * such message passes and removes the entry; later ones depend on the manager's global-block
     * state for the local destination.
     */
    public boolean checkGlobalBlocked(String localDestination, IMgram m)
    {
        synchronized(this) {
	    if(!m_resumedList.isEmpty()) {
		BlockedKey key = new BlockedKey(m);
		if(m_resumedList.get(key) != null) {
		    m_resumedList.remove(key);
		    return true;
		}
	    }
	}
        return !m_flowManager.isDestinationGloballyBlocked(localDestination);
    }

    /**
     * Callers hold the lock. For a multi-subject message it works on a protected clone, adding
     * each subject to m_blockedList and dropping from the clone those already present. The key
     * then covers only the newly blocked subjects; e.g. A, B, C with B already blocked gives a key
     * for A and C. With one new subject it is A alone, and with none it is null. A non-null key is
     * stored in m_registeredKeys with the local destination.
     */
    private final BlockedKey generateBlockedKey(IMgram m, String localDest)
    {
        BlockedKey key = null;
        if(m.getSubject().isMultiSubject()) {
            ISubject copy = m.getSubject().protectedClone();
            for(Iterator i=copy.getMultiSubjects(); i.hasNext();) {
                BlockedKey subKey = new BlockedKey(m, (ISubject)i.next());
                if(!m_blockedList.add(subKey)) {
                    i.remove();
                }
            }
            // A single remaining subject is used on its own
            if(copy.getMultiSubjectCount() == 1) {
            	// The loop runs once and leaves copy as the single remaining subject.
            	for (Iterator ii=copy.getMultiSubjects(); ii.hasNext(); ) {
            		copy = (ISubject)ii.next();
            	}
            } else if (copy.getMultiSubjectCount() == 0)
            {
                copy = null;  // all subjects were already blocked
            }

            if(copy != null) {
                key = new BlockedKey(m, copy);
            }
        } else {
            key = new BlockedKey(m);
            if(m_blockedList.add(key)) {
		if (DEBUG) {
		    debug("Added to local list: " + key);
		}
            } else {
		if (DEBUG) {
		    debug("Already on local list: " + key);
		}
                key = null;
            }
	}
	if(key != null) {
            m_registeredKeys.put(key, localDest);
        }
	return key;
    }
    /**
     * Builds a PTP flow-control mgram from the key's routing, subject and pub/sub flag and sends
     * it straight to the client.
     */
    private void sendBlock(BlockedKey key) {
    	
        if (DEBUG) {
	    debug("Sending BLOCK on " + key.m_subject.getSubjectString() +
                  " to " + m_cc);
	}

        IMgram mg = MgramFactory.getMgramFactory().
	    buildPTPFlowControlMgram(m_cc.getChannel(),
				     key.m_routing,
				     key.m_subject,
				     key.m_isPubSub,
				     (byte) 1);
        m_cc.sendThrough(mg);
    }
    /**
     * Sends nothing after disconnect or for non-guaranteed messages.
     */
    void sendNack(IMgram m) {
        if(m_disconnected) {
            return;
        }
        // Only guaranteed messages are nacked
        if(m.isGuarenteed()) {
            if(!m.isPTP() && !m.isPubSub() &&
               m.getType() != 11) {
                throw new EAssertFailure("Only QUEUE_NORMAL or " +
					 "QUEUE_ACKFORWARD_TYPE or " +
					 "NORMAL_TYPE may be nacked");
            }
            m_cc.sendThrough(MgramFactory.getMgramFactory().buildNack(
		m.getGuarenteedTrackingNum(),
		m_cc.getChannel()));
	    if (DEBUG) {
		debug("Sent NACK for " + m.getGuarenteedTrackingNum());
	    }
        }
    }

    public boolean isConnected() {
        return !m_disconnected;
    }

    /**
     * Returns the blocked destinations as a comma-separated string,
     * or null if disconnected or nothing is blocked.
     */
    public String getBlockedDestinationsAsString()
    {
        HashMap registeredKeysCopy = null;
        synchronized(this) {
            if(m_disconnected) {
                return null;
            }
            if(m_registeredKeys.size() == 0) {
                return null;
            }
            // Copies the map under the lock so the string is built without holding it.
            registeredKeysCopy = (HashMap)m_registeredKeys.clone();
        }
        StringBuffer resultBuffer = new StringBuffer();
        boolean first = true;
        Iterator iter = registeredKeysCopy.entrySet().iterator();
        while(iter.hasNext()) {
	    Map.Entry entry = (Map.Entry)iter.next();
	    String mgramDest = ((BlockedKey)entry.getKey()).toString();
            String localDest = (String)entry.getValue();
            if(first) {
                first = false;
            } else {
                resultBuffer.append(", ");
            }
            resultBuffer.append(mgramDest);
            // The local destination is added in parentheses only when it differs from the key's
            // text, e.g. "r::q (localq)".
            if(!localDest.equals(mgramDest)) {
                resultBuffer.append(" (").append(localDest).append(")");
            }
        }
        return resultBuffer.toString();
    }

    /**
     *  Adds the blocked destinations, in short form, to the given list.
     *
     * @param al An ArrayList of blocked destinations.
     */
    public void addBlockingDestinations(ArrayList al)
    {
	synchronized(this) {
	    if(m_registeredKeys.size() == 0) {
                return;
            }

	    Iterator iter = m_registeredKeys.entrySet().iterator();
	    while(iter.hasNext()) {
		Map.Entry entry = (Map.Entry)iter.next();
		String mgramDest = ((BlockedKey)entry.getKey()).toShortString();
		String localDest = (String)entry.getValue();
		String destString = null;

		if(!localDest.equals(mgramDest)) {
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
        return "FlowCntrl(" + m_cc.getId() + ")";
    }

    /**
     * Holds the local destination and size from onQueueResume, which disconnect needs to cancel
     * the resume with the manager.
     */
    private static class ResumedDestination
    {
	ResumedDestination(String localDest, int size)
	{
	    m_localDest = localDest;
	    m_size = size;
	}
	public String toString()
	{
	    return "(" + m_localDest + "," + m_size + ")";
	}
	private String m_localDest = null;
	private int    m_size      = 0;
    };

    /**
     * Equality and hash use routing and subject only; m_isPubSub is left out. Routing stays null
     * for pub/sub messages, so pub/sub keys match on subject alone.
     */
    private final class BlockedKey
    {
        private String              m_routing  = null;
        private ISubject            m_subject  = null;
	private boolean             m_isPubSub = true;

	/**
	 * The copy shares the subject reference; removeBlockedKey then replaces it with a single
	 * subject.
	 */
	public BlockedKey(BlockedKey key)
	{
	    m_isPubSub = key.m_isPubSub;
	    m_routing = key.m_routing;
	    m_subject = key.m_subject;
	}
        public BlockedKey(IMgram m)
        {
            if(!m.isPubSub()) {
                m_routing = m.getRouting();
		m_isPubSub = false;
	    }
            m_subject = m.getSubject();
        }
        public BlockedKey(IMgram m, ISubject subject)
        {
            if(!m.isPubSub()) {
                m_routing = m.getRouting();
		m_isPubSub = false;
	    }
            m_subject = subject;
        }
        public BlockedKey(IPTPFlowControlHandle handle)
        {
            if(!handle.isPubSub()) {
		m_routing = handle.getRouting();
		m_isPubSub = false;
	    }
            m_subject = handle.getFlowSubject();
        }
        public final int hashCode()
        {
            int hash = m_routing != null ? m_routing.hashCode() : 0;
            hash += m_subject.hashCode();
            return hash;
        }

        public final boolean equals(Object o)
        {
            if(o instanceof BlockedKey) {
                return equals((BlockedKey)o);
            }
            return false;
        }
        public boolean equals(BlockedKey d)
        {
            // A reference check first covers both routings being null; otherwise a null routing on
            // either side makes the keys unequal.
            if(d.m_routing != m_routing) {
                if(m_routing == null) {
                    return false;
                }
                if(m_routing.equals(d.m_routing) == false) {
                    return false;
                }
            }
            if(!d.m_subject.equals(m_subject)) {
                return false;
            }
            return true;
        }
        public String toString() {
            String ret = (m_routing != null ? m_routing + "::" : "");
            ret += m_subject.getSubjectString();
            return ret;
        }
        public String toShortString() {
            StringBuilder sb = new StringBuilder();
            if (m_routing != null) {
                sb.append(m_routing).append("::");
            } else {
                sb.append("");
            }
            m_subject.appendSubjectString(sb, 10);
            return sb.toString();
        }
    }
    private IClientContext                m_cc               = null;
    /**
     * Maps each key this controller has blocked and registered with the manager to its local
     * destination name.
     */
    private HashMap                       m_registeredKeys   = null;
    /**
     * Every blocked single-subject key; multi-subject keys are split into one entry per subject.
     */
    private HashSet                       m_blockedList      = null;
    /**
     * Maps a key to its ResumedDestination from onQueueResume until a message passes
     * checkGlobalBlocked or the controller disconnects.
     */
    private HashMap                       m_resumedList      = null;
    private FlowControlManager            m_flowManager      = null;
    /**
     * Set once by disconnect and never cleared.
     */
    private boolean                       m_disconnected     = false;
}
