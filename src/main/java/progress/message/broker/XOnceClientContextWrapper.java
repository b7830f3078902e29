/*
 * Tracks exactly-once delivery state for one client connection, so that guaranteed messages, their
 * acks and request replies survive a reconnect. A received guaranteed message is recorded under
 * its back tracking; sending its ack allocates a fresh ack tracking that maps back to it; and an
 * ack-ack or a confirm list later removes both entries and logs a done event. Queue messages whose
 * delivery outcome is unknown are collected as in-doubt entries, and then either left pending,
 * re-enqueued, restored or released when doubt is resolved. Every tracking table is guarded by one
 * shared lock object, while outgoing mgrams are sent through the delegator chain.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.ISizedEnumeration;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.util.LongHashTable;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.ReleasedIndoubtQMsgs;

/**
 * Outgoing acks and replies are built here and sent through m_delegator, so the outermost wrapper
 * sees them. Lifecycle calls such as disconnect and doubt resolution are forwarded to m_delegate,
 * before or after this wrapper's own bookkeeping as each method requires.
 */
public class XOnceClientContextWrapper
		extends BaseClientContextWrapper
		implements IXOnceHandle, IWindowAckManager {
	/**
	 * Guards all the tracking tables below. The ack-ack and confirm paths add their log events
	 * only after releasing it.
	 */
	protected Object					m_tableSyncObj = new Object();
/**
 * Entries stay until an ack-ack, a confirm list, an error ack or a disconnect removes them; the
 * tracker may be null for transaction receipts.
 */
protected LongHashTable				m_rcvdGuarQMsgs = new LongHashTable();	// backTracking=>IMsgTracker
protected LongHashTable				m_rcvdGuarMsgs = new LongHashTable();	// backTracking=>IMsgTracker
/**
 * Maps each allocated queue ack tracking to the back tracking it acknowledges, until the matching
 * ack-ack or confirm removes it.
 */
protected HashMap					m_guarQAcksPending = new HashMap();		// ackTrk=>backTrk
/**
 * Same mapping as above for pub/sub and window acks.
 */
protected HashMap					m_guarAcksPending = new HashMap();		// ackTrk=>backTrk
/**
 * Replaced as a whole rather than edited here; readers copy the reference once, and null means no
 * leave-pending list is known.
 */
protected volatile List 			m_guarDNRs = null;						// List<Long>
/**
 * Keeps in-doubt queue messages in insertion order, keyed by tracking; it is swapped for a new
 * list whenever its contents are processed.
 */
protected IndexedList				m_inDoubtQMsgs = new IndexedList();		// Long=>InDoubtQMsgContainer
/**
 * Holds at most one request, because rcvdXORequest clears it before each insert.
 */
protected LongHashTable 			m_rcvdGuarRequests = 
													new LongHashTable();	// Long=>XOnceRequestReplyTracker
/**
 * Request id to the ack tracking stamped on its reply; the inverse of m_guarRepliesPending.
 */
protected LongHashTable				m_unconfirmedGuarReplies = 
													new LongHashTable();	// Long=>ackTracking
protected HashMap					m_guarRepliesPending =
													new HashMap();			// ackTracking=>Long
/**
 * Created lazily by sendWindowAck; the key is the last storage tracking of a window, and the value
 * holds one ack tracking per storage tracking.
 */
private 	LongHashTable			m_txnStorageAcks = null;				// last storage tracking=>ack trackings
protected 	Vector					m_logMsgsExpectedIds = new Vector();
protected 	Vector					m_msgsToReenqueue = new Vector();
	

	public XOnceClientContextWrapper(
										IClientContext delegate, 
										IClientContextWrapper delegator) {
		super(delegate, delegator);
		debugName("XOnceClientContextWrapper for " + delegate);
	}
	
	@Override
	public final IXOnceHandle getXOnceHandle() {
		return this;
	}
	
	@Override
	public IWindowAckManager getWindowAckManager() {
		return this;
	}
	
	@Override
	public String toString() {
		return "XOnceClientContextWrapper for " + m_delegate;
	}

/////////////////////////////////////////////////////////////////////////////
// IXOnceHandle Implementation
/////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean needsGuarAck() {
		return true;
	}
	
	/**
	 * The tracker is looked up later by handleGuarQAckAck or guarQAcksDone using the same back
	 * tracking.
	 */
	@Override
	public void rcvdGuarQMsg(long backTracking, IMsgTracker tracker) {
		synchronized (m_tableSyncObj) {
			m_rcvdGuarQMsgs.put(backTracking, tracker);
		}	//** END synchronized
	}

	@Override
	public void rcvdGuarMsg(long backTracking, IMsgTracker tracker) {
		synchronized (m_tableSyncObj) {
			m_rcvdGuarMsgs.put(backTracking, tracker);
		}	//** END synchronized
	}

	/**
	 * Copies the keys under the lock, so callers such as disconnect can iterate and then re-lock
	 * without holding the table.
	 */
	@Override
	public List getGuarMsgTrkNums() {
		java.util.ArrayList ret = new java.util.ArrayList();
		synchronized (m_tableSyncObj) {
			ISizedEnumeration dnr = m_rcvdGuarMsgs.keyList();
			while (dnr.hasMoreElements()) {
				Long trk = (Long)dnr.nextElement();
				ret.add(trk);
			}
		}	//** END synchronized
		return ret;
	}
	
	@Override
	public List getGuarQMsgTrkNums() {
		java.util.ArrayList ret = new java.util.ArrayList();
		synchronized (m_tableSyncObj) {
			ISizedEnumeration dnr = m_rcvdGuarQMsgs.keyList();
			while (dnr.hasMoreElements()) {
				Long trk = (Long)dnr.nextElement();
				ret.add(trk);
			}
		}	//** END synchronized
		return ret;
	}
	
	/**
	 * Returns the back trackings whose acks still await an ack-ack, in HashMap iteration order
	 * rather than send order.
	 */
	@Override
	public List getUnconfirmedGuarAcks() {
		java.util.Vector uga;
		synchronized (m_tableSyncObj) {
			java.util.Iterator iterator = m_guarAcksPending.values().iterator();
			uga = new java.util.Vector();
			while (iterator.hasNext()) {
				uga.add(iterator.next());
			}
		}	//** END synchronized
		return uga;

	}
	
	@Override
	public List getUnconfirmedGuarQAcks() {
		java.util.Vector uga;
		synchronized (m_tableSyncObj) {
			java.util.Iterator iterator = m_guarQAcksPending.values().iterator();
			uga = new java.util.Vector();
			while (iterator.hasNext()) {
				uga.add(iterator.next());
			}
		}	//** END synchronized
		return uga;
	}

	/**
	 * Only a message that is both guaranteed and JMS persistent gets a pending ack tracking and
	 * the guar flag; a null or other message is acked with tracking 0 and leaves no pending entry.
	 */
	@Override
	public void sendAck(
							long backTracking, 
							IMgram m,
							long redirectClient) {
		long ackTracking = 0;
		boolean guar = false;
		
		if ((m != null) && 
			m.isGuarenteed() &&
			m.isJMSPersistent()) {
			guar = true;
			ackTracking = addGuarUGA(backTracking);
		}
		
		m_delegator.sendThrough(
			MgramFactory.getMgramFactory().buildAck(
				backTracking,
				redirectClient, 
				(short) 0, 
				guar, 
				ackTracking,
				false,
				0,
				m_delegator.getChannel()));
	}

	/**
	 * Drops the received-tracker entry (from the queue or pub/sub table, chosen by queueAck) so no
	 * ack-ack is awaited for it, then forwards the error ack.
	 */
	@Override
	public final void sendErrorAck(
									IMgram m, 
									short errorCode, 
									boolean queueAck) {
		if (m.isGuarenteed()) {
			if (queueAck) {
				synchronized (m_tableSyncObj) {
					m_rcvdGuarQMsgs.remove(m.getGuarenteedTrackingNum());
				}
			} else {
				synchronized (m_tableSyncObj) {
					m_rcvdGuarMsgs.remove(m.getGuarenteedTrackingNum());
				}
			}
		}
		m_delegate.sendErrorAck(m, errorCode, queueAck);
	}

	/**
	 * The null tracker means a later ack-ack or confirm removes the entry without raising a done
	 * event.
	 */
	public void receivedTxnMsg(int tid, long receiptTracking) {
		if (DEBUG) {
			debug("Received txn msg, tid = " + tid + ", receipt tracking: "
				  + receiptTracking);
		}
		// hook into delegation
		rcvdGuarMsg(receiptTracking, null);
	}

	/**
	 * Example: with storageTrackings {11,12,13}, three ack trackings a1..a3 are allocated and 13
	 * maps to [a1,a2,a3], and the window ack carries storage tracking 13 with ack tracking a3, the
	 * last one allocated.
	 */
	public void sendWindowAck(int tid, long receiptTracking, long[] storageTrackings) {
		if (m_txnStorageAcks == null) {
			m_txnStorageAcks = new LongHashTable();
		}
		// With no storage trackings, the receipt is acked with -1 trackings and guar false, so no
		// ack-ack entry is created.
		if (storageTrackings == null || storageTrackings.length == 0) {
			// Ack the receipt but don't track any UGA's for the txn msgs
			m_delegator.sendThrough(
				MgramFactory.getMgramFactory().buildWindowAck(
					receiptTracking, -1L, (short) 0, false, -1L, true, tid, m_delegator.getChannel()));

		} else {
			Long[] ackTrackings = new Long[storageTrackings.length];
			// The last storage tracking is the key that receivedWindowAckAck will be handed back.
			long storageAckTracking = storageTrackings[storageTrackings.length-1];
			// The array is stored before it is filled; the loop sets each slot in place.
			m_txnStorageAcks.put(storageAckTracking, ackTrackings);
			long ackTracking = -1;
			for (int i = 0; i < storageTrackings.length; i++) {
				ackTracking = addGuarUGA(storageTrackings[i]);
				ackTrackings[i] = new Long(ackTracking);				
			}
			m_delegator.sendThrough(
				MgramFactory.getMgramFactory().buildWindowAck(
					receiptTracking, storageAckTracking, (short) 0, true, ackTracking, true, tid, m_delegator.getChannel()));
		}
	}

	/**
	 * Clears the whole window at once: each ack tracking's pending entry and its received message
	 * are removed, and no done event is logged on this path.
	 */
	public void receivedWindowAckAck(int tid, long receiptTracking, long storageTracking) {
		if (DEBUG) {
			debug("Received window ack ack, tid = " + tid + ", receipt tracking: "
				  + receiptTracking + ", storage tracking: " + storageTracking);
		}
		// Clear all the storage ack trackings
		Long[] ackTrackings = (Long[]) m_txnStorageAcks.remove(storageTracking);

		if (ackTrackings != null) {
			synchronized (m_tableSyncObj) {
				for (int i = 0; i < ackTrackings.length; i++) {
					Long backTracking = (Long) m_guarAcksPending.remove(ackTrackings[i]);
					if (backTracking != null) {
						// We may not be tracking this message, in which case the remove is a no-op
						m_rcvdGuarMsgs.remove(backTracking.longValue());
					}
				}
			}	// END synchronized
		}
	}

	/**
	 * The mask keeps the low 48 bits; for example an id of 2^48 + 5 becomes 5.
	 */
	public long addGuarUGA(long backTracking) {
		// allocSeqNo' can return ID's that are BIGGER than what a 6 byte value can hold. Mask that
		// before going into the hashtable
		long ackTracking = s_reg.getLogManager().allocSeqNo() & 0xFFFFFFFFFFFFL;	//** Get new id for unconfirmed ack
		synchronized (m_tableSyncObj) {
			m_guarAcksPending.put(new Long(ackTracking), new Long(backTracking));
		}
		return ackTracking;
	}
	
	/**
	 * Here JMS persistence alone decides the guar flag, unlike sendAck, and the redirect client is
	 * -1.
	 */
	@Override
	public void sendQAck(
						long backTracking,
						IMgram m) {
		long ackTracking = 0;
		boolean guar = false;

		if (m.isJMSPersistent()) {
			guar = true;
			ackTracking = addQueueUGA(backTracking);
		}
		
		m_delegator.sendThrough(
			MgramFactory.getMgramFactory().buildQAck(
				backTracking,
				-1,
				(short) 0, 	//** (no error code) 
				guar, 
				ackTracking,
				false,
				0,
				m_delegator.getChannel()));
	}

	/**
	 * Same allocation and masking as addGuarUGA, but recorded in the queue-ack table.
	 */
	public long addQueueUGA(long backTracking) {
		// allocSeqNo' can return ID's that are BIGGER than what a 6 byte value can hold. Mask that
		// before going into the hashtable
		long ackTracking = s_reg.getLogManager().allocSeqNo() & 0xFFFFFFFFFFFFL;	//** Get id for the guar QAck
		synchronized (m_tableSyncObj) {
			m_guarQAcksPending.put(new Long(ackTracking), new Long(backTracking));
		}
		return ackTracking;
	}
	
	/**
	 * Returns false when the ack tracking is unknown. When the received tracker is missing, the
	 * resulting NullPointerException is logged and no event is raised, but the method still
	 * returns true.
	 */
	@Override
	public boolean handleGuarQAckAck(long ackTracking) {
		boolean needEvent = false;
		long forwardTracking = 0;
		IMsgTracker tracker = null;
		boolean replicateOnly = false;

		synchronized (m_tableSyncObj) {
			Long backTracking = (Long) m_guarQAcksPending.remove(new Long(ackTracking));
			if (backTracking == null) {
				return false;
			}
			
			tracker = (IMsgTracker) m_rcvdGuarQMsgs.remove(backTracking.longValue());
			try {
				needEvent = tracker.guarAckDone();
				forwardTracking = tracker.getTracking();
				replicateOnly = tracker.isReplicateOnly();
			} catch (NullPointerException npe) {
				// The tracker may not be there
				BrokerComponent.getComponentContext().logMessage(npe, 2);
			}
		}	//** END synchronized
		
		// The done event is logged outside the lock, and only when the tracker's guarAckDone
		// returned true.
		if (needEvent) {
			GuarQAckDoneEvt evt = new GuarQAckDoneEvt(forwardTracking);
			evt.setReplicateOnly(replicateOnly);
			s_reg.getLogManager().addEvent(evt, false);
		}
		
		return true;
	}
	
	/**
	 * Mirrors handleGuarQAckAck for pub/sub acks, with an explicit null check on the tracker.
	 */
	@Override
	public boolean handleGuarAckAck(long ackTracking) {
		boolean needEvent = false;
		long forwardTracking = 0;
		IMsgTracker tracker = null;
		boolean replicateOnly = false;

		synchronized (m_tableSyncObj) {
			Long backTracking = (Long) m_guarAcksPending.remove(new Long(ackTracking));
			if (backTracking == null) {
				return false;
			}
			
			tracker = (IMsgTracker) m_rcvdGuarMsgs.remove(backTracking.longValue());
			if (tracker != null) {
				needEvent = tracker.guarAckDone();
				replicateOnly = tracker.isReplicateOnly();
				forwardTracking = tracker.getTracking();
			}
		}	//** END synchronized
		
		if (needEvent) {
			GuarAckDoneEvt evt = new GuarAckDoneEvt(forwardTracking);
			evt.setReplicateOnly(replicateOnly);
			s_reg.getLogManager().addEvent(evt, false);
		}
		
		return true;
	}
	
	/**
	 * The list holds back trackings. Each one removes its tracker and one pending ack whose value
	 * equals it, and a single exchange event is logged even if no tracker matched.
	 */
	@Override
	public void guarQAcksDone(List confirmed) {
		if (confirmed.size() == 0) {
			return;
		}
		GuarQAckXchgEvt queueXchgEvt = new GuarQAckXchgEvt();
		
		synchronized (m_tableSyncObj) {
			for (int i = 0; i < confirmed.size(); i++) {
				Long backTracking = (Long) confirmed.get(i);
				IMsgTracker msgTracker = (IMsgTracker) m_rcvdGuarQMsgs.remove(backTracking.longValue());
				if (msgTracker != null) {
					long fwdTracking = msgTracker.getTracking();
					msgTracker.guarAckDone();
					queueXchgEvt.addTracking(fwdTracking);
				}
				// Removing through values() drops just one mapping whose value equals this back
				// tracking.
				m_guarQAcksPending.values().remove(backTracking);
			}
		}	//** END synchronized
		s_reg.getLogManager().addEvent(queueXchgEvt, false);
	
		if ((debugFlags & 0x40) > 0) {
			debug("Acks confirmed for " + confirmed.size() + " ptp messages");
		}
	}
	
	/**
	 * Confirmed trackings are split by the tracker's replicate-only flag into two exchange events,
	 * and each event is logged only if it received at least one tracking.
	 */
	@Override
	public void guarAcksDone(List confirmed) {
		if (confirmed.size() == 0) {
			return;
		}
		GuarAckXchgEvt pubsubXchgEvt = new GuarAckXchgEvt();
		GuarAckXchgEvt replOnlyPubsubXchgEvt = new GuarAckXchgEvt();
		int count = 0;
		int replOnlyCount = 0;
		
		synchronized (m_tableSyncObj) {
			for (int i = 0; i < confirmed.size(); i++) {
				Long backTracking = (Long) confirmed.get(i);
				IMsgTracker msgTracker = (IMsgTracker) m_rcvdGuarMsgs.remove(backTracking.longValue());
				if (msgTracker != null) {
					long fwdTracking = msgTracker.getTracking();
					msgTracker.guarAckDone();
					if (msgTracker.isReplicateOnly()) {
						replOnlyCount++;
						replOnlyPubsubXchgEvt.addTracking(fwdTracking);
					} else {
						count++;
						pubsubXchgEvt.addTracking(fwdTracking);
					}
				}
				
				m_guarAcksPending.values().remove(confirmed.get(i));
			}	//** END for
		}	//** END synchronized
		if (count > 0) {
			pubsubXchgEvt.setReplicateOnly(false);
			s_reg.getLogManager().addEvent(pubsubXchgEvt, false);
		}
		if (replOnlyCount > 0) {
			replOnlyPubsubXchgEvt.setReplicateOnly(true);
			s_reg.getLogManager().addEvent(replOnlyPubsubXchgEvt, false);
		}
	
		if ((debugFlags & 0x40) > 0) {
			debug("Acks confirmed for " + (count + replOnlyCount) + " pubsub messages");
		}
	}

	/**
	 * Any tracked request missing from the client's pending list counts as dropped. Its reply
	 * mappings are removed and the transaction manager is told, while the lock is still held.
	 */
	@Override
	public void notifyRequestsPendingReply(List pendingInClient) {
		long id = m_delegator.getId();
		synchronized (m_tableSyncObj) {
			// Iterating a clone lets the loop remove entries from the original table.
			Enumeration pending = ((LongHashTable) m_rcvdGuarRequests.clone()).keys();	// clone to avoid concurrent mods
			while (pending.hasMoreElements()) {
				Long requestId = (Long) pending.nextElement();
				if (!pendingInClient.contains(requestId)) {
					// Not pending in the client, therefore dropped
					m_rcvdGuarRequests.remove(requestId.longValue());
					Object replyAckTracking = m_unconfirmedGuarReplies.remove(requestId.longValue());
					if (replyAckTracking != null) {
						m_guarRepliesPending.remove(replyAckTracking);
					}
					// notify txn mgr
					s_reg.getTransactionMgr().processReplyAck(id, requestId);
				}
			}
		}
	}

	/**
	 * Clearing all three tables first keeps at most one outstanding request and discards the reply
	 * state of the previous one.
	 */
	@Override
	public void rcvdXORequest(long reqId, IMgram mgram) {
		XOnceRequestReplyTracker xoTracker = new XOnceRequestReplyTracker(getId(), reqId, mgram);
		synchronized (m_tableSyncObj) {
			// Multiple outstanding requests are not allowed,
			// so we must clear previous entries
			m_rcvdGuarRequests.clear();
			m_unconfirmedGuarReplies.clear();
			m_guarRepliesPending.clear();
		
			m_rcvdGuarRequests.put(reqId, xoTracker);
		}
	}

	/**
	 * Gives the reply a fresh masked ack tracking as its guaranteed tracking and records it in
	 * both directions; an unknown reqId leaves the reply unchanged.
	 */
	@Override
	public void prepareXOReply(long reqId, IMgram m) {
		synchronized (m_tableSyncObj) {
			XOnceRequestReplyTracker xoTracker = (XOnceRequestReplyTracker) m_rcvdGuarRequests.get(reqId);
			if (xoTracker != null) {
				xoTracker.notifyReply(m);

				long ackTracking = s_reg.getLogManager().allocSeqNo() & 0xFFFFFFFFFFFFL;
				m.setGuarenteed(ackTracking);

				Long ackTrackingObj = new Long(ackTracking);
				m_unconfirmedGuarReplies.put(reqId, ackTrackingObj);
				m_guarRepliesPending.put(ackTrackingObj, new Long(reqId));
			}
		}	//** END synchronized
	}

	/**
	 * Widens the int without sign extension, so -1 becomes 4294967295. Preparation goes through
	 * m_delegator so that every wrapper in the chain handles it.
	 */
	@Override
	public void sendReply(int reqId, IMgram m) {
		long lReqId = ((long) reqId);
		lReqId &= 0xFFFFFFFFL;
		m_delegator.prepareXOReply(lReqId, m);
		m_delegator.sendThrough(m);
	}
	
	/**
	 * Returns false for an unknown ack tracking. Otherwise the request is confirmed and forgotten,
	 * and the transaction manager and log are notified outside the lock, even if the tracker was
	 * already gone.
	 */
	@Override
	public boolean handleXOReplyAck(long replyAckTracking) {
		Long replyAckTrackingObject = new Long(replyAckTracking);
		Long reqId = null;
		synchronized (m_tableSyncObj) {
			reqId = (Long) m_guarRepliesPending.remove(replyAckTrackingObject);
			if (reqId == null) {
				return false;
			}
			
			XOnceRequestReplyTracker xoTracker = (XOnceRequestReplyTracker) m_rcvdGuarRequests.get(reqId.longValue());
			if (xoTracker != null) {
				xoTracker.notifyConfirmed();
				m_rcvdGuarRequests.remove(reqId.longValue());
				m_unconfirmedGuarReplies.remove(reqId.longValue());
			}
		}	//** END synchronized
		long id = m_delegator.getId();	
		
		// notify txn mgr
		s_reg.getTransactionMgr().processReplyAck(id, reqId);
		
		ReplyAckEvt evt = new ReplyAckEvt(id, reqId.longValue());
		s_reg.getLogManager().addEvent(evt, false);
		return true;
	}
	
	/**
	 * Snapshot of the tracked request ids, taken under the lock.
	 */
	@Override
	public List getPendingReplies() {
		Vector prep;
		synchronized (m_tableSyncObj) {
			Enumeration keys = m_rcvdGuarRequests.keys();
			prep = new Vector();
			while (keys.hasMoreElements()) {
				prep.add(keys.nextElement());
			}
		}	//** END synchronized
		return prep;
	}

	/**
	 * Resolves doubt after reconnect. In-doubt queue messages listed in leavePendingQ stay in
	 * doubt and the rest are re-enqueued; the guaranteed DNR list is installed and pending state
	 * is set; then the delegate is told and unconfirmed replies are resent.
	 */
	@Override
	public void allInDoubtMsgsAcked(
					List leavePendingQ, 
					List leavePendingGuar, 
					List leavePendingRsp) {
		if (DEBUG) {
			debug("IDR Complete, allInDoubtMsgsAcked() invoked.");
		}
		int reenqueued = 0;
		java.util.Enumeration inDoubtQMsgs = null;
		java.util.ArrayList msgsToReenqueue = new java.util.ArrayList();
			
		// First things first, grab the in-doubt messages
		synchronized (m_tableSyncObj) {
			inDoubtQMsgs = m_inDoubtQMsgs.elements();
			m_inDoubtQMsgs = new IndexedList();
		}
		
		if (DEBUG) {
			debug("processing queue messages, messages shold be left pending are:");
			Iterator iter = leavePendingQ.iterator();
			while (iter.hasNext()) {
				debug("DNR msg " + ((Long)iter.next()).longValue());
			}
		}	//** END if

		// Now to our messages
		ClientContextMgramQueue outqueue = m_delegator.getOutQueue();
		while (inDoubtQMsgs.hasMoreElements()) {
			InDoubtQMsgContainer inDoubtMsg = (InDoubtQMsgContainer) inDoubtQMsgs.nextElement();
			// getTracking returns a Long, so contains matches by equals against the Long entries.
			if (leavePendingQ.contains(inDoubtMsg.getTracking()) ) {
				if (DEBUG) {
					debug("leaving Q msg " + inDoubtMsg.getTracking() + " in doubt.");
				}
				
				// Leave this message in doubt. This is not performed on the
				// m_inDoubtQMsgs which is detached but the original which
				// will keep collecting in doubt messages in the meantime.
				addInDoubtQMsgInternal(inDoubtMsg);
			} else {			
				if (DEBUG) {
					debug("re-enqueueing Q msg " + inDoubtMsg.getTracking());
				}

				// The returned message may be null when it cannot be found anywhere; it is then
				// left out of the reenqueue list.
				IMgram m = inDoubtMsg.getMsg(outqueue);	//** May remove it from the out queue
				if (m != null)
					msgsToReenqueue.add(m);
			}
		}	//** END while

		// Set pending msgs
		GroupSubscriptionClientContext gscc = m_delegator.getGroupSubscriptionCC();
		
		// Under the delegator's lock, the DNR list is stored and handed to the doubt manager. Each
		// listed message is moved from reconnect-pending to guaranteed-pending, or registered as
		// group-subscription pending when it is not found there.
		synchronized (m_delegator.getSyncObj()) {
			m_guarDNRs = leavePendingGuar;
			ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
			dm.setDoubtList(m_guarDNRs);
			Iterator setPending = m_guarDNRs.iterator();
			while (setPending.hasNext()) {
				long tracking = ((Long) setPending.next()).longValue();
				IMgram m = m_delegator.getOutQueue().removePendingReconnectGuar(tracking);
				if (m != null) {
					try { 
						if (DEBUG) {
							debug(" Setting DNR: " + m.getGuarenteedTrackingNum() + " pending, succ=" + m.isSuccessor());
						}
						m_delegator.getOutQueue().setGuarMsgPending(m);
					} catch (EDuplicateKey edk) {
						// Pending was already set.
					}
				} else {
					if (gscc != null) {
						m_delegator.getOutQueue().addGroupSubGuarPending(tracking, gscc);
					}
				}
			}	//** END while
		}	//** END synchronized
		
		if (gscc != null) {
			if (DEBUG) {
				debug("Doubt resolved for group member " + m_delegator.getAppid() + " DNRs: " + m_guarDNRs);
			}
			//** MUST follow setting doubt list.
			gscc.onMemberDoubtResolved(m_delegator, leavePendingGuar);
		}
		
		// Re-enqueue runs only for a non-empty list; if the operation is not supported, the error
		// is logged and the messages are not retried here.
		if (msgsToReenqueue.size() > 0) {
			try {
				s_reg.getQMsgStateMgr().restoreXOnceMsgsToQueues(msgsToReenqueue, true, getReenqueuer());
			} catch (EAsyncOpNotSupported eaons) {
				BrokerComponent.getComponentContext().logMessage(eaons, 2);
			}
		}
		
		m_delegate.allInDoubtMsgsAcked(
			leavePendingQ, 
			leavePendingGuar, 
			leavePendingRsp);
		
		// Resends each reply already prepared for a tracked request, since its confirmation may
		// have been lost; requests without a reply are skipped.
		resendUnconfirmedGuarReplies();
	}

	private void resendUnconfirmedGuarReplies() {
		Enumeration e = m_rcvdGuarRequests.elements();
		while (e.hasMoreElements()) {
			XOnceRequestReplyTracker tracker = (XOnceRequestReplyTracker) e.nextElement();
			IMgram m = tracker.getReply();
			if (m != null) {
				sendThrough(m);
			}
		}
	}

	/**
	 * Always returns a new empty list.
	 */
	@Override
	public List getPendingRequests() {
		return new java.util.ArrayList();
	}

	/**
	 * Unlike allInDoubtMsgsAcked there is no leave-pending filter: every found message is marked
	 * successor and restored, and the restore call is made even for an empty list.
	 */
	public void restoreInDoubtQMsgs() {
		if (DEBUG) {
			debug("restoreInDoubtQMsgs() invoked");
		}
		java.util.Enumeration inDoubtQMsgs = null;
		// First things first, grab the in-doubt messages
		synchronized (m_tableSyncObj) {
			inDoubtQMsgs = m_inDoubtQMsgs.elements();
			m_inDoubtQMsgs = new IndexedList();
		}

		ClientContextMgramQueue outqueue = m_delegator.getOutQueue();
		ArrayList msgsToReenqueue = new ArrayList();	
		while (inDoubtQMsgs.hasMoreElements()) {
			InDoubtQMsgContainer inDoubtQMsg = (InDoubtQMsgContainer) inDoubtQMsgs.nextElement();
			IMgram m = inDoubtQMsg.getMsg(outqueue);
			if (m == null) {
				continue;
			}
			// Every in-doubt message found is restored, marked as a successor (redelivered), with no
			// leave-pending filter.
			m.setSuccessor(true);
			msgsToReenqueue.add(m);
		}
		//** Restore all existing and in doubt messages
		try { 
			s_reg.getQMsgStateMgr().restoreXOnceMsgsToQueues(msgsToReenqueue, true, getReenqueuer());
		} catch (EAsyncOpNotSupported eaons) {
			BrokerComponent.getComponentContext().logMessage(eaons, 2);
		}
	}
	
	/**
	 * Returns null when nothing is in doubt. Messages are processed newest first; those whose
	 * queue still exists go back to pending on the out queue, and the rest are reported as
	 * cancelled ids.
	 */
	public ReleasedIndoubtQMsgs releaseInDoubtQMsgs() {
		if (DEBUG) {
			debug("releaseInDoubtQMsgs() invoked.");
		}
		
		ReleasedIndoubtQMsgs result = new ReleasedIndoubtQMsgs();
		AgentQueueProcessor qproc = s_reg.getQueueProc();
		java.util.Enumeration inDoubtQMsgs = null;
		synchronized (m_tableSyncObj) {
			if (m_inDoubtQMsgs.count() == 0) {
				return null;
			}
			inDoubtQMsgs = m_inDoubtQMsgs.elementsInReverse();
			m_inDoubtQMsgs = new IndexedList();
		}
		
		ClientContextMgramQueue outqueue = m_delegator.getOutQueue();
		java.util.ArrayList leavePendingDNRs = new java.util.ArrayList();
		InDoubtQMsgReenqueueEvt evt = null;
		while (inDoubtQMsgs.hasMoreElements()) {

			InDoubtQMsgContainer inDoubtQMsg = (InDoubtQMsgContainer) inDoubtQMsgs.nextElement();
			IMgram m = inDoubtQMsg.getMsg(outqueue);
			if (m == null) {
				continue;
			}
			if (DEBUG) {
				debug("Releasing in doubt message marked redelivered: tracking=" 
						+ inDoubtQMsg);
			}
			m.setSuccessor(true);
			long tracking = m.getGuarenteedTrackingNum();
			
			// A null agent queue for the message's local queue name is treated as a deleted queue.
			if (qproc.getAgentQueue(
					m.getBrokerHandle().getLocalQueueName()) != null) {
				//** Take out of in doubt (internally) and back put onto
				//** queue.
				outqueue.restoreQMsgToPending(m);
				
				// The event is built only for persistent messages, so it stays null when none was
				// restored; non-persistent replicated ones go to its replicate-only sub-event
				// instead.
				if (m.isJMSPersistent()) {
					if (evt == null) {
						// Lazy init- we don't cretae it unless required
						evt = new InDoubtQMsgReenqueueEvt();
						evt.setReplOnlyEvt(new InDoubtQMsgReenqueueEvt());
						((LogEvent) evt.getReplOnlyEvt()).setReplicateOnly(true);
					}
				
					// Remove receiverID to indicate allow all connections to this agent to receive this message:
					AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
					// A receiver id of 0 lets any connection of this agent receive the message.
					if (tracker != null) {
						tracker.setReceiverId(0L);
					}
					if (m.isNonPersistentReplicated()) { // transient message -- dont gen full log event
						((InDoubtQMsgReenqueueEvt)evt.getReplOnlyEvt()).addTracking(tracking);
					}
					else {
						evt.addTracking(tracking);
					}
				}
			} else {
				//** queue deleted.
				result.addCancelledID(tracking);
			}
		}	//** END while
	
		result.setReenqueueEvt(evt);
		
		return result;
	}
	
	/**
	 * Yields null when the delegator has no connection.
	 */
	private final IReenqueuer getReenqueuer() {
		AgentConnection c = m_delegator.getConnection();
		return c != null ? c.getAgentSender() : null;
	}

	/**
	 * Returns true only if the delegate postpones; for non-group members the cached DNR list is
	 * dropped so it is recalculated.
	 */
	@Override
	public boolean postponeDisconnect() {
		if (m_delegate.postponeDisconnect()) {
			if (!m_delegator.isGroupSubscriptionMember()) {
				//** Make sure leave pending calc is always re-loaded from 
				//** controller and not from this member stored last
				//** result.
				m_guarDNRs = null;
			}
			return true;
		}
		return false;
	}


	/**
	 * Order matters: the delegate disconnects first, then every received tracking is confirmed
	 * through the done methods, and finally the previous DNR list is passed to the group
	 * subscription and cleared.
	 */
	@Override
	public void disconnect(boolean sync) {
		//** Disconnect first to make leave pending properly
		//** calculated.
		m_delegate.disconnect(sync);
		//** Now clear all pending acks
		guarAcksDone(getGuarMsgTrkNums());
		// Each snapshot list is taken and released before its done method locks the tables again.
		guarQAcksDone(getGuarQMsgTrkNums());

		
		//** Notify gsc of disconnect.
		//** Must follow use of m_guarDNRs.
		List oldDnrs = m_guarDNRs;
		m_guarDNRs = null;
		GroupSubscriptionClientContext gscc = m_delegator.getGroupSubscriptionCC();
		if (gscc != null) {
			gscc.onMemberDisconnect(m_delegator, oldDnrs);
		}
	}

/////////////////////////////////////////////////////////////////////////////
// Implementation
/////////////////////////////////////////////////////////////////////////////
	public void addInDoubtQMsg(long tracking) {
		// A tracking-only container; its message is located later by findMsg.
		addInDoubtQMsgInternal(new InDoubtQMsgContainer(tracking));
	}

	public void addInDoubtQMsg(IMgram msg) {
		addInDoubtQMsgInternal(new InDoubtQMsgContainer(msg));
	}

	/**
	 * The message is registered with the queue state manager before the lock, and the list key is
	 * the tracking's long value, the same key removeInDoubtQMsg uses.
	 */
	private final void addInDoubtQMsgInternal(InDoubtQMsgContainer idmc) {
		s_reg.getQMsgStateMgr().addInDoubtMsg(idmc.getTracking());
		synchronized (m_tableSyncObj) {
			m_inDoubtQMsgs.appendNoDup(idmc.getTracking().longValue(), idmc);
		}
	}

	/**
	 * Returns the stored message, or null when the tracking is absent or its container held only a
	 * tracking.
	 */
	public IMgram removeInDoubtQMsg(long tracking) {
		synchronized (m_tableSyncObj) {
			ListNode node = m_inDoubtQMsgs.remove(tracking);
			if (node != null) {
				if (DEBUG) {
					debug("in-doubt q msg " + tracking + " removed");
				}
				return ((InDoubtQMsgContainer) node.obj).m_msg;
			} else {
				if (DEBUG) {
					debug("failed to remove in-doubt q msg " + tracking);
				}
			}
			return null;
		}
	}

	/**
	 * XOnce contexts reject per-message UGA resolution; doubt is settled through
	 * allInDoubtMsgsAcked.
	 */
	@Override
	public void inDoubtQMsgAcked(long tracking) {
		// XOnce clients don't have plain GUA capability
		throw new UnsupportedOperationException("UGA resolution not supported.");
	}

	@Override
	public void inDoubtMsgAcked(long tracking) {
		// XOnce clients don't have plain GUA capability
		throw new UnsupportedOperationException("UGA resolution not supported.");
	}

	@Override
	public boolean isXOnce() {
		return true;
	}

	/**
	 * Reads the volatile field once so a concurrent reset to null cannot slip between the check
	 * and the use; only guaranteed messages can be DNRs.
	 */
	public boolean isDNR(IMgram msg) {
		List refGuarDNRs = m_guarDNRs;
		if (refGuarDNRs != null && msg.isGuarenteed()) {
			return refGuarDNRs.contains(new Long(msg.getGuarenteedTrackingNum()));
		} else {
			return false;
		}
	}

//** Inner Classes
	private class InDoubtQMsgContainer {
		private Long 	m_tracking;
		private IMgram	m_msg;

		public InDoubtQMsgContainer(IMgram msg) {
			m_msg = msg;
			m_tracking = new Long(msg.getGuarenteedTrackingNum());
		}

		public InDoubtQMsgContainer(long tracking) {
			m_tracking = new Long(tracking);
		}

		/**
		 * A message found by findMsg is not stored back, so every call without a message searches
		 * again.
		 */
		public final IMgram getMsg(ClientContextMgramQueue outqueue) {
			if (m_msg == null) {
				return findMsg(outqueue);
			} else {
				return m_msg;
			}
		}

		public final Long getTracking() {
			return m_tracking;
		}

		/**
		 * Searches in order: it first removes from the out queue's pending set under the delegator
		 * lock, then checks the agent queue tracker, then the message saver. A message found
		 * nowhere is logged at level 1 and null is returned.
		 */
		private final IMgram findMsg(ClientContextMgramQueue outqueue) {
			IMgram m = null;
			synchronized (m_delegator.getSyncObj()) {		
				m = outqueue.removePendingQmsg(m_tracking);
				new EAssertFailure(this + " Indoubt message found on pending queue.");
			}
			if (m == null) {
				AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(m_tracking);
				if (tracker != null) {
					m = tracker.getMessage();
				}
			}
			if (m == null) {
				m = s_reg.getQueueMsgSaver().retrieveMgram(m_tracking.longValue());
			}
			
			if (m == null) {
				Throwable t = new EAssertFailure(this 
					+ " In doubt message not found for reenqueuing: "
					+ m_tracking.longValue());
				BrokerComponent.getComponentContext().logMessage(t, 1);				
			}

			return m;
		}
		
		@Override
		public String toString() {
			return "In doubt message trk= " + m_tracking;
		}
	}	//** END InDoubtQMsgContainer
}
