/*
 * Runs a single background thread that applies pub/sub database work in batched transactions.
 * Producer threads call the synchronized entry points (save, deleteMsg, updateMsg, durable, trim
 * and replication requests), which append MsgSaverOp objects to m_todolist and wake the thread.
 * threadMain takes the whole list through getTodolist and runs every op in one transaction through
 * doTodoList and doTodo. On a replicated broker it sends replicateable ops, and a commit marker,
 * to the standby. After the commit it calls postProcess on each op outside the lock. A
 * QueueLimiter makes save producers block while queued memory is high, and any transaction failure
 * sets m_shutdown so later requests throw.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import progress.message.broker.durable.DurableRemoveOp;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.IDurableOperation;
import progress.message.broker.stats.LMaxStatsObj;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.db.EDatabaseException;
import progress.message.ft.DurableMsgDynSyncer;
import progress.message.ft.DurableSyncReplicationMgr;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.IFTEventProcessor;
import progress.message.ft.MsgSaveEvt;
import progress.message.ft.ReplicationManager;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.FastVector;
import progress.message.zclient.QueueLimiter;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Every queue field below is guarded by this object's monitor. The saver thread swaps the queue
 * out under the monitor but runs doit and postProcess without holding it, so producers can keep
 * queuing while a batch is written.
 */
public class MsgSaver extends DebugThread {

	/**
	 * Used both to open, commit and release the pub/sub transaction and as the target of each op's
	 * doit.
	 */
	private BrokerDatabase m_db;
	/**
	 * Starts null and is filled, together with m_durSyncReplMgr, by initReplication the first time
	 * replication is used.
	 */
	private ReplicationManager m_replMgr;
	private DurableSyncReplicationMgr m_durSyncReplMgr;

	private StatsManager m_statsMgr;

	/**
	 * Producers append here; getTodolist swaps it with m_prevTodolist, so the saver works on one
	 * list while producers fill the other and no list is allocated per batch.
	 */
	private FastVector m_todolist;
	/**
	 * Incremented only for offloaded saves, so the first id handed out is 1; the id keys
	 * m_idsToSaveOpsQueued.
	 */
	private long m_msgSaverOpNum = 0L; // the ids of the MsgSaveOps queued.
	/**
	 * Holds offloaded save ops from enqueue until getTodolist moves them to
	 * m_idsToSaveOpsInProgress; the in-progress table is cleared at the start of the next
	 * getTodolist, so an id can be looked up until the batch holding it has been post-processed.
	 */
	private LongHashTable m_idsToSaveOpsQueued; // all MsgSaveOps queued. <id,
												// MsgSaveOp>
	private LongHashTable m_idsToSaveOpsInProgress; // all MsgSaveOps in progress. <id,
													// MsgSaveOp>
	private FastVector m_prevTodolist;

	/**
	 * Capacity is half of Config.PS_DB_QUEUE_SIZE (>>> 1), for example 8000000 gives 4000000; its
	 * size is reset to zero whenever getTodolist takes the queue.
	 */
	private QueueLimiter m_limiter;
	/**
	 * Set only after a failed transaction, under the monitor with notifyAll; every entry point
	 * that checks it then throws, and threads blocked in waitForQueueSpace or flush wake up to see
	 * it.
	 */
	private volatile boolean m_shutdown = false;
	/**
	 * Counts ops queued through the limited save paths; it is reset with the limiter and only read
	 * by the queue-size statistic.
	 */
	private int m_queueSize;

	// Statistics declarations
	private LTotStatsObj numQueueWaits1;
	private LTotStatsObj dbOperations1;
	private LMaxStatsObj maxCommitSize1;
	private LTotStatsObj numCommits1;
	private LTotStatsObj totTxMSecs1;
	private LTotStatsObj bdbWaitTimeMSecs;

	/**
	 * These four counters are bumped by the ops' doit on the saver thread and are printed and
	 * zeroed every 100 transactions when DEBUG1 is set.
	 */
	private int numSaves;
	private int numDeletes;
	private int numUpdates;
	private int numDurable;

	/**
	 * Estimated bytes for queued work: saves add saveOpDbSpace, each queued delete subtracts 87,
	 * so the value can go below zero; getTodolist moves it into m_dbSpaceInProgress and getDbSpace
	 * adds the two.
	 */
	private long m_dbSpaceQueued = 0L;
	private long m_dbSpaceInProgress = 0L;

	private boolean debugStatsEnabled = false;
	private boolean DEBUG1 = (debugFlags & 0x40) > 0;

	private static final int UNDELMSGS_DBSIZE = 100;

	/**
	 * flush sets this to 2, each queue swap in getTodolist lowers it by one, and an idle saver
	 * thread finding an empty queue sets it to 0; flush returns when it reaches 0.
	 */
	private int m_flushState;

	/**
	 * Estimates database space as 87 bytes per recipient, plus 124 and the tracked size when the
	 * message is not yet marked for saving. Example: 3 recipients and tracked size 1000 give 261 +
	 * 124 + 1000 = 1385; if the message was already marked, only 261.
	 */
	private int saveOpDbSpace(IMgram msg, int numRecipients) {
		int undelMsgsSize = numRecipients * 87;
		if (msg.getBrokerHandle().isDBSaveRequested()) {
			return undelMsgsSize;
		} else {
			return 124
					+ msg.getBrokerHandle().getTrackedSize() + undelMsgsSize;
		}
	}

	/**
	 * Pulls the database and stats manager from the registrar and builds both double-buffered
	 * lists and id tables; statistics are only registered when debug flag bit 0x02 is set and the
	 * matching stats level is enabled.
	 */
	MsgSaver(AgentRegistrar reg) {
		super("MsgSaver");
		m_db = reg.getBrokerDatabase();
		m_statsMgr = reg.getStatsManager();
		m_todolist = new FastVector();
		m_prevTodolist = new FastVector();
		m_idsToSaveOpsQueued = new LongHashTable();
		m_idsToSaveOpsInProgress = new LongHashTable();
		// The limiter counts the memory of queued save ops; see waitForQueueSpace for how
		// producers block on it.
		m_limiter = new QueueLimiter(Config.PS_DB_QUEUE_SIZE >>> 1);
		if (DEBUG1) {
			debug("Config.PS_DB_QUEUE_SIZE= " + Config.PS_DB_QUEUE_SIZE);
		}

		// The stats objects below stay null when this is false, so every use of them in the class
		// is guarded by debugStatsEnabled.
		debugStatsEnabled = ((debugFlags & 0x02) > 0)
				&& StatsMetrics.areStatsEnabled(3);
		if (debugStatsEnabled) {
			numQueueWaits1 = new LTotStatsObj(3,
					"MsgSaver numQueueWaits", 1);
			m_statsMgr.registerStat(numQueueWaits1);

			dbOperations1 = new LTotStatsObj(3,
					"MsgSaver dbOperations", 1);
			dbOperations1.outputStatistic("MsgSaver avgDbOps", 6);
			m_statsMgr.registerStat(dbOperations1);

			maxCommitSize1 = new LMaxStatsObj(3,
					"MsgSaver maxCommitSize", 4);
			m_statsMgr.registerStat(maxCommitSize1);

			numCommits1 = new LTotStatsObj(3,
					"MsgSaver numCommits", 1);
			m_statsMgr.registerStat(numCommits1);

			totTxMSecs1 = new LTotStatsObj(3,
					"MsgSaver thread Utilization", 8);
			m_statsMgr.registerStat(totTxMSecs1);

			bdbWaitTimeMSecs = new LTotStatsObj(3,
					"MsgSaver bdbWaitTimeMSec", 1);
			m_statsMgr.registerStat(bdbWaitTimeMSecs);
		}

		// Register queue size stats if enabled.
		if (((debugFlags & 0x02) > 0)
				&& StatsMetrics.areStatsEnabled(1)) {
			// Bytes Stats
			m_statsMgr.registerStat(new LValueStatsObj(1,
					"MsgSaver QSize (Bytes)", 2) {
				// Samples the limiter's current byte count each time the statistic is read, rather
				// than tracking it on every add.
				@Override
				public synchronized long getCurrentValue() {
					update(m_limiter.m_size);
					return super.getCurrentValue();
				}
			});
			// Number of msgs in queue stats
			m_statsMgr.registerStat(new LValueStatsObj(1,
					"MsgSaver QSize (numOperations)", 2) {
				@Override
				public synchronized long getCurrentValue() {
					update(m_queueSize);
					return super.getCurrentValue();
				}
			});
		}

	}

	/**
	 * Queues a save of one message for one recipient. A group-subscription member is first
	 * replaced by its group context. The message memory is charged to the limiter, and the
	 * producer blocks for room unless postpone hands the op to the postponed saver instead. The
	 * charge is not made on the postponed path, but the db-space estimate is.
	 */
	synchronized void save(IMgram msg, IClientContext to,
			boolean jms_redelivery, boolean inDoubt, boolean postpone)
			throws RuntimeException {

		// Throws unless the message is guaranteed, with the single exception of a non-atomic type
		// 27 batch; an atomic batch must be guaranteed too.
		if (!msg.isGuarenteed()
				&& (msg.getType() != 27 || msg.getBatchHandle()
						.isAtomic())) {
			throw new EAssertFailure("Attempted to save unguaranteed message",
					null);
		}

		// The member's header is cleared and the group context is told of the save before the op
		// is built, so the op and its later msgSaveDone target the group, not the member.
		if (to.isGroupSubscriptionMember()) {
			msg.getBrokerHandle().clearMsgHeader(to.getId());
			to = to.getGroupSubscriptionCC();
			to.notifySave(msg, postpone);
		}

		m_dbSpaceQueued += saveOpDbSpace(msg, 1);

		int size = 0;
		// The first save request for a message charges its full memoryLength and marks it; any
		// later request for the same message charges a fixed 100 bytes.
		if (msg.getBrokerHandle().isDBSaveRequested()) {
			size = 100;
		} else {
			size = msg.memoryLength();
			msg.getBrokerHandle().setDBSaveRequested(true);
		}

		MsgSaveOp op = new MsgSaveOp(msg, to, jms_redelivery, inDoubt, size,
				postpone);

		// waitForQueueSpace calls wait, which releases the monitor so the saver thread can take
		// the queue; m_shutdown must be rechecked afterwards because a failed transaction may have
		// happened meanwhile.
		if (!postpone) {
			waitForQueueSpace(size);

			if (m_shutdown) {
				throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
			}

			m_todolist.addElement(op);
			m_limiter.add(size);
			m_queueSize++;
			notifyAll();

		} else {
			// handed over to the postponed saver
			AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver()
					.performPostponedOperation(op);
		}

	}

	/**
	 * Queues an already-built op, charging size to the limiter; it may block for room and throws
	 * if the saver has shut down.
	 */
	public synchronized void enqueue(MsgSaverOp op, int size) {
		waitForQueueSpace(size);

		if (!m_shutdown) {
			m_todolist.addElement(op);
			m_limiter.add(size);
			m_queueSize++;
			notifyAll();
		} else {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}
	}

	/**
	 * Each message not flagged as loaded from the database goes through the single-message save,
	 * so each one may block on the limiter separately.
	 */
	synchronized void save(IndexedList msgs, IClientContext to,
			boolean jms_redelivery, boolean inDoubt, boolean postPone)
			throws RuntimeException {
		// messages already coming from the db are not saved again
		Enumeration elements = msgs.elements();
		while (elements.hasMoreElements()) {
			IMgram m = (IMgram) elements.nextElement();
			if (!m.getBrokerHandle().isFromDB()) {
				save(m, to, jms_redelivery, inDoubt, postPone);
			}
		}
	}

	/**
	 * Queues one save of a message for many recipients and returns the offloaded-op id. When
	 * offloaded is false the counter is not advanced, and the value returned is whatever it
	 * currently holds. Publisher blocking on database space runs after the monitor is released, so
	 * it happens without holding the MsgSaver lock.
	 */
	long save(IMgram msg, PublishLimiter pubLimiter, FastVector to,
			FastVector proxying, LongHashTable lbsProxyRecips,
			AgentGuarMsgTracker track, boolean jms_redelivery, boolean inDoubt,
			boolean offloaded, boolean nonGuarOk) throws RuntimeException {
		FastVector toClone;
		long localMsgSaverOpNum;

		synchronized (this) {
			// For offloaded saves the op gets a clone of the vector taken after group replacement,
			// so recipients later removed by cancelSaveForRecipient do not change the caller's
			// vector.
			toClone = to;

			// Rewrites group members in the caller's vector in place before the db-space estimate,
			// so the estimate uses the final recipient count.
			replaceCCIdsWithGroupCCIds(to, msg, false);

			// Offloaded saves and callers passing nonGuarOk skip the guaranteed check that the
			// other paths enforce.
			if (!offloaded && !nonGuarOk && !msg.isGuarenteed()
					&& (msg.getType() != 27
					|| msg.getBatchHandle().isAtomic())) {
				throw new EAssertFailure(
						"Attempted to save unguaranteed message", null);
			}

			// the message (or every sub message of a batch) needs a db tracking number
			if (!isDbTrackingSet(msg)) {
				String err = "Attempted to save a message w/o the db tracking number";
				EAssertFailure t = new EAssertFailure(err);
				BrokerComponent.getComponentContext().logMessage(
						MgramTrace.diagnosticString(err, null, msg), t,
						2);
				throw t;
			}

			int dbSpace = saveOpDbSpace(msg, to.m_count);
			int size = 0;
			// a message already requested for saving only counts a fixed size
			if (msg.getBrokerHandle().isDBSaveRequested()) {
				size = 100;
			} else {
				size = msg.memoryLength();
				if (!offloaded) { // if offloaded path, flag existing user msg ref needed in down stream processor, don't mark it in-use 
					msg.getBrokerHandle().setDBSaveRequested(true);
				}
			}

			// Blocks while holding the monitor; the wait inside releases it, so queued ops can be
			// drained while this producer waits.
			waitForQueueSpace(size);

			if (m_shutdown) {
				throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
			}

			// Cloned only now, after the wait, so the copy reflects the vector at the moment the
			// op is queued.
			if (offloaded) {
				toClone = (FastVector) to.clone();
			}

			MsgSaveOp op = new MsgSaveOp(msg, toClone, proxying,
					lbsProxyRecips, track, jms_redelivery, inDoubt, size);

			// Only offloaded ops are entered in the id table, which makes them findable by
			// retrieveMessageForRecipient until processed.
			if (offloaded) {
				m_msgSaverOpNum++;
				m_idsToSaveOpsQueued.put(m_msgSaverOpNum, op);
			}
			// Read inside the lock so the value returned matches this op even if another offloaded
			// save runs right after.
			localMsgSaverOpNum = m_msgSaverOpNum;

			m_todolist.addElement(op);
			m_limiter.add(size);
			m_queueSize++;
			m_dbSpaceQueued += dbSpace;

			notifyAll();
		}

		// A null publisher limiter skips any database-space blocking for this publish.
		if (pubLimiter != null) {
			m_db.blockPublisherOnDbSpace(to, pubLimiter);
		}

		return localMsgSaverOpNum;
	}

	/**
	 * Queues a lookup without charging the limiter; the mappings are read in the saver transaction
	 * and handed to the client in post-processing.
	 */
	synchronized void retrieveSubjectAckMappings(IClientContext cc, long highestIndoubt) {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}
		m_todolist.addElement(new RetrieveSubjectAckTrackingsOp(cc,
				highestIndoubt));
		notifyAll();
	}

	/**
	 * Lets a recipient take back its share of an offloaded save by id. The in-progress table is
	 * searched first, then the queued one; null means neither holds the id any more. If this
	 * removes the recipient and the op is still queued with no recipients left, the op is dropped
	 * and its limiter charge returned. If the saver already took the op, a protected clone flagged
	 * as loaded from the database is returned instead.
	 */
	IMgram retrieveMessageForRecipient(long msgSaverOpIndx,
			IClientContext recipient) {
		MsgSaveOp saveOp = null;
		IMgram message = null;
		boolean foundInQueued = false; // save op located in queued or in
										// progress list of save ops
		boolean recipientCanceledNow = false;
		boolean saveOpCanceledBefore = false;
		boolean saveOpCanceledNow = false;

		// Both id tables and the limiter are only touched under the MsgSaver monitor; the op's own
		// lock, nested inside, orders the cancel against markProcessedBySaver on the saver thread.
		synchronized (this) {
			// The in-progress table holds ops of the batch the saver thread currently owns;
			// cancelling there fails once markProcessedBySaver has run for that op.
			saveOp = (MsgSaveOp) m_idsToSaveOpsInProgress.get(msgSaverOpIndx);
			if (saveOp == null) {
				foundInQueued = true;
				saveOp = (MsgSaveOp) m_idsToSaveOpsQueued.get(msgSaverOpIndx);
			}

			// not found, must be already has been saved at broker
			if (saveOp == null) {
				return null;
			}
			// m_canceled is read and changed only under the op's lock, matching
			// markProcessedBySaver, so an op is either skipped by the saver or kept for every
			// remaining recipient.
			synchronized (saveOp) {
				// cancel the save Op as requested by the recipient
				if (!saveOp.m_canceled) {
					recipientCanceledNow = saveOp
							.cancelSaveForRecipient(recipient);
					if (saveOp.m_canceled) {
						saveOpCanceledNow = true;
					}
				} else {
					saveOpCanceledBefore = true;
				}

				message = saveOp.m_msg;
			}

			// A canceled recipient is no longer in the op, so postProcess will not notify it; the
			// msgSaveDone call after the lock makes up for that.
			if (recipientCanceledNow) {

				// An in-progress op is left in its list and skipped by doTodo; only a queued op
				// needs its limiter charge returned, because getTodolist already reset the limiter
				// for in-progress ones.
				if (foundInQueued && saveOpCanceledNow) {
					m_idsToSaveOpsQueued.remove(msgSaverOpIndx);
					// notice: MsgSaverOp.postProcess() will be never
					// called for saveOp
					// so, readjust the msg saver queue size
					m_limiter.add(-saveOp.m_size);
					saveOp.m_msg = null; // helps GC
					notifyAll();
				}

			} else if (!saveOpCanceledBefore) {
				// returned message should not be modified: return clone
				if (message != null) {
					// If cloning is not supported the original message is returned unchanged,
					// still flagged as below.
					try {

						message = (IMgram) message.protectedClone();
					} catch (CloneNotSupportedException ex) {
					}
					if (message.getType() != 27) {
						message.getBrokerHandle().setFromDB(true);
					} else {
						message.getBrokerHandle().setFromDB(true);
						Iterator iter = message.getBatchHandle()
								.getBatchIterator();
						while (iter.hasNext()) {
							IMgram subMgram = (IMgram) iter.next();
							subMgram.getBrokerHandle().setFromDB(true);
						}
					}
				}
			}
		} // exit synchronized(this)

		// Notification for recipients outside of a synch blk
		// to avoid deadlock

		if (recipientCanceledNow && message != null) {
			// The original message object is passed, not the clone, along with the op's postponed
			// flag.
			recipient.msgSaveDone(message, saveOp.m_postponed);
		}
		return message;
	}

	public void deleteMsg(IClientContext cc, long tracking, int size,
			boolean notify, boolean syncPersist) throws RuntimeException {
		deleteMsg(cc, tracking, size, notify, syncPersist, false, (short) -1);
	}

	/**
	 * Queues one delete of a tracked message for a client, resolving a group member to its group.
	 * It does not wait on the limiter and lowers the db-space estimate by 87, the same
	 * per-recipient amount saveOpDbSpace adds.
	 */
	public synchronized void deleteMsg(IClientContext cc, long tracking,
			int size, boolean notify, boolean syncPersist, boolean subjectAck,
			short subjectTracking) throws RuntimeException {

		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		IClientContext target = cc;

		if (cc.isGroupSubscriptionMember()) {
			target = cc.getGroupSubscriptionCC();
		}

		// With syncPersist the delete is registered with the delete manager before it is queued;
		// MsgDeleteOp.doPostProcessing removes the entry once the transaction has committed.
		if (syncPersist) {
			AgentRegistrar
					.getAgentRegistrar()
					.getDeleteMsgManager()
					.addPubSubDelete(tracking, target.getId(), subjectAck,
							subjectTracking);
		}

		m_todolist.addElement(new MsgDeleteOp(target, tracking, size, notify,
				syncPersist, subjectAck, subjectTracking));
		m_dbSpaceQueued -= 87L;
		notifyAll();
	}

	/**
	 * Deletes a message for one client; a type 27 batch becomes one delete per sub message, each
	 * keyed by that sub message's own tracking number.
	 */
	public synchronized void deleteMsg(IClientContext cc, IMgram msg,
			boolean notify, boolean syncPersist) throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}
		IClientContext target = cc;

		if (cc.isGroupSubscriptionMember()) {
			target = cc.getGroupSubscriptionCC();
		}

		// a batch is deleted sub message by sub message
		if (msg.getType() != 27) {
			// The single-message path re-enters the monitor through the tracking-number overload,
			// which repeats the shutdown check.
			deleteMsg(target, msg.getGuarenteedTrackingNum(), msg
					.getBrokerHandle().getTrackedSize(), notify, syncPersist);
		} else {
			IMgram subMgram = null;
			Iterator it = msg.getBatchHandle().getBatchIterator();
			while (it.hasNext()) {
				subMgram = (IMgram) it.next();
				long tracking = subMgram.getGuarenteedTrackingNum();

				if (syncPersist) {
					AgentRegistrar
							.getAgentRegistrar()
							.getDeleteMsgManager()
							.addPubSubDelete(tracking, target.getId(), false,
									(short) -1);
				}
				// only the last sub message notifies
				m_todolist.addElement(new MsgDeleteOp(target, tracking, 
						subMgram.getBrokerHandle().getTrackedSize(),
								notify && !it.hasNext(), syncPersist, false,
								(short) -1));
				m_dbSpaceQueued -= 87L;
			}
			notifyAll();
		}

	}

	/**
	 * Not synchronized, so the MsgSaver monitor is not held while the postponed saver is flushed.
	 * An unregistered client id skips the flush and still queues the delete.
	 */
	public void deleteMsgFlushPostponedSaves(long clientId, long tracking,
			int size, boolean syncPersist) throws RuntimeException,
			InterruptedException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		IClientContext cc = null;
		try {
			cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
		} catch (EClientNotRegistered ex) {
			// expected exception. Don't print stack.
		}

		// The flush runs only when the client reports postponed saves pending, so the delete is
		// queued after them.
		if (cc != null && cc.getPostponedMessageSaves() > 0) {
			AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().flush();
		}

		deleteMsg(clientId, tracking, size, syncPersist);
	}

	public void deleteMsg(long clientId, long tracking, int size,
			boolean syncPersist) throws RuntimeException {
		deleteMsg(clientId, tracking, size, syncPersist, false, (short) -1);
	}

	/**
	 * Builds the op from a client id; MsgDeleteOp looks up the client itself, resolves group
	 * members, and never notifies the doubt manager on this path.
	 */
	public synchronized void deleteMsg(long clientId, long tracking, int size,
			boolean syncPersist, boolean subjectAck, short subjectTracking)
			throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		if (syncPersist) {
			AgentRegistrar
					.getAgentRegistrar()
					.getDeleteMsgManager()
					.addPubSubDelete(tracking, clientId, subjectAck,
							subjectTracking);
		}

		m_todolist.addElement(new MsgDeleteOp(clientId, tracking, size,
				syncPersist, subjectAck, subjectTracking));
		m_dbSpaceQueued -= 87L;
		notifyAll();
	}

	/**
	 * The delete-all op goes to the postponed saver with batch size Config.RESTORE_MSGS_COUNT;
	 * each batch queues the next from its post-processing, as traced in MsgDeleteAllOp.
	 */
	public synchronized void deleteAllMsgs(long id, long maxMessageId,
			boolean persistent, boolean replicateOnly) {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		AgentRegistrar
				.getAgentRegistrar()
				.getPostponedMsgSaver()
				.performPostponedOperation(
						new MsgDeleteAllOp(id, maxMessageId, persistent,
								replicateOnly, Config.RESTORE_MSGS_COUNT));
	}

	/**
	 * Starts a trim chain with a zero running total and the configured batch size; see
	 * TrimMessagesOp for how the batches continue.
	 */
	public synchronized void trimMessages(DurableTrimOp op, long maxMessageId) {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}
		AgentRegistrar
				.getAgentRegistrar()
				.getPostponedMsgSaver()
				.performPostponedOperation(
						new TrimMessagesOp(op, maxMessageId, 0,
								Config.RESTORE_MSGS_COUNT));
	}

	/**
	 * Queues a redelivery update; the listener, if any, is called from post-processing with the
	 * given id after the commit.
	 */
	public synchronized void updateMsg(long cid, long tracking, long id,
			IDBUpdRedelivListener listener, boolean successor)
			throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		m_todolist.addElement(new MsgUpdRedelivOp(cid, tracking, id, listener,
				successor));
		notifyAll();
	}

	/**
	 * A durable op that reports isReplicateable must also implement IReplicateableSaverOp, or the
	 * cast throws ClassCastException; only that wrapper form can be sent to the standby.
	 */
	public synchronized void performDurableOperation(IDurableOperation op)
			throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}
		if (op.isReplicateable()) {
			performReplicateableDurableOperation((IReplicateableSaverOp) op);
		} else {
			m_todolist.addElement(new MsgDurableOperationOp(op));
		}
		notifyAll();
	}

	private synchronized void performReplicateableDurableOperation(
			IReplicateableSaverOp op) throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}
		m_todolist.addElement(new MsgDurableOperationOp(op));
		notifyAll();
	}

	public synchronized void replicateUndelMsgs(long minTrackingNumber,
			long maxTrackingNumber, BrokerJob job) throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		m_todolist.addElement(new ReplicateUndelMsgsOp(minTrackingNumber,
				maxTrackingNumber, job));
		notifyAll();
	}

	public synchronized void replicateMsgs(List msgIdList, boolean lastChunk)
			throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		m_todolist.addElement((new ReplicateMsgsOp(msgIdList, lastChunk)));
		notifyAll();
	}

	public synchronized void saveUndelMsgs(List msgs, long replyTracking)
			throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		m_todolist.addElement(new SaveUndelMsgsOp(msgs, replyTracking));
		notifyAll();
	}

	/**
	 * Blocks until the limiter has room for size before queuing the replicated messages.
	 */
	public synchronized void saveReplicatedMsgs(List msgs, int size)
			throws RuntimeException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}
		waitForQueueSpace(size);

		m_todolist.addElement(new SaveReplicatedMsgsOp(msgs));

		notifyAll();
	}

	/**
	 * Used by the postponed saver to hand ops over. It waits for room for the op's memsize and
	 * runs preProcess; nothing is queued when getOperation returns null.
	 */
	public synchronized void performPostponedOperation(IPostponedOperation op)
			throws InterruptedException {
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}

		waitForQueueSpace(op.memsize());
		op.preProcess();

		if (op.getOperation() != null) {
			m_todolist.addElement(op.getOperation());
		}
		notifyAll();
	}

	// waits until the queued operations have been processed
	public synchronized void flush() throws InterruptedException,
			RuntimeException {
		// Setting 2 rather than 1 covers a batch already being written: that batch's next
		// getTodolist swap only lowers it to 1, so flush returns only after the ops queued before
		// this call have been processed.
		m_flushState = 2;
		notifyAll();
		while (((m_flushState > 0) && !m_shutdown)) {
			wait();
		}
		if (m_shutdown) {
			throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
		}
	}

	/**
	 * Blocks the saver thread until work exists, a flush is pending or the broker is exiting, then
	 * swaps the queue out. It may return an empty list when the broker is exiting, which
	 * threadMain checks before use.
	 */
	private synchronized FastVector getTodolist() throws InterruptedException {
		FastVector ret;
		// Clearing here drops the ids of the batch just post-processed, so
		// retrieveMessageForRecipient returns null for them from now on.
		m_idsToSaveOpsInProgress.clear();
		// An idle saver seeing a pending flush sets m_flushState to 0 and wakes the flusher,
		// because an empty queue means there is nothing left to wait for.
		while (m_todolist.m_count == 0 && !Broker.exiting) {
			if (m_flushState > 0) {
				m_flushState = 0;
				notifyAll();
			}
			do {
				wait();
			} while (m_todolist.m_count == 0 && m_flushState == 0
					&& !Broker.exiting);
		}

		// The swapped-in list was emptied by threadMain after its last batch, so producers start
		// on an empty list.
		ret = m_todolist;
		m_todolist = m_prevTodolist;
		m_prevTodolist = ret;

		LongHashTable temp = m_idsToSaveOpsInProgress;
		m_idsToSaveOpsInProgress = m_idsToSaveOpsQueued;
		m_idsToSaveOpsQueued = temp;

		m_dbSpaceInProgress = m_dbSpaceQueued;
		m_dbSpaceQueued = 0L;

		// The whole queued charge leaves with the taken list, so producers blocked on the limiter
		// can proceed right away.
		m_limiter.reset();
		m_queueSize = 0;

		if (m_flushState > 0) {
			m_flushState--;
		}
		// Wakes producers waiting for queue room and any flush waiting for the state to reach 0.
		notifyAll();
		return ret;
	}

	synchronized void resetDbSpace() {
		m_dbSpaceInProgress = 0L;
	}

	// in bytes
	synchronized long getDbSpace() {
		// Sums both parts, so it includes the estimate of the batch being written until
		// resetDbSpace clears the in-progress part.
		return m_dbSpaceQueued + m_dbSpaceInProgress;
	}

	/**
	 * Must be called holding the monitor, as wait requires. It returns once the limiter has room
	 * or m_shutdown is set. On interrupt it restores the flag and returns at once, so the caller
	 * goes on to its shutdown check.
	 */
	private void waitForQueueSpace(int size) {
		try {
			while (!m_limiter.hasRoom(size) && !m_shutdown) {
				if (debugStatsEnabled) {
					numQueueWaits1.add(1);
				}
				wait();
			}
		} catch (InterruptedException e) {
			// Re-asserting the interrupt lets code further up the producer's stack still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Rewrites the vector in place, clearing each member's message header and notifying its group
	 * of the save; a member whose group context is null is left as it is.
	 */
	private void replaceCCIdsWithGroupCCIds(FastVector to, IMgram msg,
			boolean postpone) {
		for (int i = 0; i < to.m_count; i++) {
			IClientContext cc = (IClientContext) to.m_data[i];
			if (cc.isGroupSubscriptionMember()) {
				GroupSubscriptionClientContext groupcc = cc
						.getGroupSubscriptionCC();
				// The postpone argument is passed on to notifySave.
				if (groupcc != null) {
					msg.getBrokerHandle().clearMsgHeader(cc.getId());
					groupcc.notifySave(msg, postpone);
					to.m_data[i] = groupcc;
				}
			}
		}
	}

	/**
	 * Saver thread loop: take the queue, write it in one transaction, gather statistics, then
	 * post-process each op. It returns when the broker is exiting or a failed transaction set
	 * m_shutdown; in the second case the ops of that batch are never post-processed.
	 */
	public void threadMain() throws InterruptedException {
		try {
			if (DEBUG1) {
				debug("starting");
			}

			BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();
			int numTx = 0;
			while (!Broker.exiting) {
				// Blocks in getTodolist until there is work, a flush, or the broker is exiting.
				FastVector todolist = getTodolist();
				if (Broker.exiting) {
					return;
				}

				if (DEBUG) {
					debug("beginning message saves/deletes");
				}
				long start = System.currentTimeMillis();
				long waitTime = 0L;
				// The active state is read once per batch, so the whole batch either sends a
				// standby commit or does not.
				boolean isActive = bsm.isActive();
				doTodoList(todolist, isActive);
				numTx++;
				// Returning here stops the thread; producers see m_shutdown and throw from then
				// on.
				if (m_shutdown) {
					return;
				}

				if (debugStatsEnabled) {
					long currentTime = System.currentTimeMillis();
					waitTime = currentTime - start;
				}

				long now = System.currentTimeMillis();

				// Gather the statistics.
				if (debugStatsEnabled) {
					bdbWaitTimeMSecs.add((waitTime));
					totTxMSecs1.add(now - start);
					dbOperations1.add(todolist.m_count);
					maxCommitSize1.update(todolist.m_count);
					numCommits1.add(1);
					maxCommitSize1.update(0);
				}

				if (DEBUG) {
					debug("message saves/deletes committed");
				}

				if (DEBUG1 && numTx % 100 == 0) {
					debug("txCount= 100 numSaves= " + numSaves
							+ " numDeletes= " + numDeletes + " numUpdates= "
							+ numUpdates + " numDurable= " + numDurable);
					numSaves = 0;
					numDeletes = 0;
					numUpdates = 0;
					numDurable = 0;
					numTx = 0;
				}

				// Post-processing runs after the commit and outside the monitor, so callbacks such
				// as msgSaveDone only see committed data and may queue new work without
				// deadlocking.
				for (int i = 0; i < todolist.m_count; i++) {
					((MsgSaverOp) todolist.m_data[i]).postProcess();
					todolist.m_data[i] = null;
				}
				// Nulling the slots and resetting the count leaves this list empty for when
				// getTodolist swaps it back in as the producer list.
				todolist.m_count = 0;
				if (DEBUG) {
					debug("post_processing done");
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during broker exit ends the thread quietly; any other interrupt is
			// rethrown.
			if (!Broker.exiting) {
				throw e;
			}
		} finally {
			if (DEBUG) {
				debug("Thread Exiting; Broker.exiting= " + Broker.exiting);
			}
		}
	}

	// replicates the commit point to the standby
	private void commitStandby() throws InterruptedException {

		// Sent synchronously with the database's current max added message id; the standby applies
		// it through MsgCommitOp.doit.
		initReplication();

		m_replMgr.replicateSaverOp(
				new MsgCommitOp(m_db.getMaxAddedMessageId()), true);
	}

	/**
	 * Brackets one batch in a pub/sub transaction: begin, run each op, send the standby commit
	 * when replicated and active, then commit. A cancelled operation or an IOException rolls back
	 * and shuts the saver down, and an IOException also aborts the broker unless it is exiting.
	 * The finally block releases the transaction only if begin succeeded.
	 */
	private void doTodoList(FastVector todolist, boolean isActive)
			throws InterruptedException {
		boolean needRelease = false;
		try {
			// needRelease is set only after begin succeeds, so a failed begin neither rolls back
			// nor releases in the IOException path.
			m_db.beginPubSubDBTran();
			needRelease = true;

			doTodo(todolist); // includes replication.

			if (Config.REPLICATED && isActive) {
				// send one commit to replicate this tx
				commitStandby();
			}

			// Committed after the standby commit was sent, so the standby receives the commit
			// marker before the local commit completes.
			m_db.commitPubSubTran(true);

		} catch (EOperationCancelled e) {
			if (Broker.exiting) {
				Thread.currentThread().interrupt();
			}
			// A rollback failure is logged unless the broker is exiting, and the saver still shuts
			// down.
			try {
				m_db.rollbackPubSubTran();
			} catch (EDatabaseException de) {
				if (DEBUG) {
					debug("A database exception occurred during roll back.");
				}
				if (!Broker.exiting) {
					BrokerComponent.getComponentContext().logMessage(de,
							2);
				}
			}
			// Set under the monitor with notifyAll so blocked producers and flush callers wake and
			// throw instead of waiting forever.
			synchronized (this) {
				m_shutdown = true;
				notifyAll();
			}
		} catch (IOException e) {
			if (Broker.exiting) {
				Thread.currentThread().interrupt();
			}
			// IOException can come from beginPubSubDBTran itself, in which case there is no
			// transaction to roll back.
			if (needRelease) {
				try {
					m_db.rollbackPubSubTran();
				} catch (EDatabaseException de) {
					if (DEBUG) {
						debug("A database exception occurred during roll back.");
					}
					if (!Broker.exiting) {
						BrokerComponent
								.getComponentContext()
								.logMessage(de, 2);
					}
				}
			}
			synchronized (this) {
				m_shutdown = true;
				notifyAll();
			}
			// The broker is aborted only when it is not already exiting; an EBrokerAborted thrown
			// by that abort is swallowed.
			if (!Broker.exiting) {
				try {
					BrokerComponent
							.getBrokerComponent()
							.abort(prAccessor.getString("ERROR_SAVE_DELETE"), e, 1);
				} catch (EBrokerAborted eba) {
					// ignore
				}
			}
		} finally {
			// Release runs on every exit path, including runtime exceptions such as the rethrown
			// NullPointerException from doTodo.
			if (needRelease) {
				m_db.releasePubSubDBTran();
			}
		}

	}

	/**
	 * Runs each op of the batch in order inside the open transaction. Canceled ops are skipped. On
	 * a replicated broker, replicateable ops are sent to the standby either before or after doit,
	 * as replicatePostDoit says, unless okToReplicate is false or the durable sync manager
	 * suppresses their message id.
	 */
	private void doTodo(FastVector todolist) throws IOException {
		for (int i = 0; i < todolist.m_count; i++) {
			MsgSaverOp op = (MsgSaverOp) todolist.m_data[i];

			// For MsgSaveOp this also marks the op as taken, so a later cancelSaveForRecipient
			// returns false for it.
			boolean opCanceled = !op.markProcessedBySaver();

			if (opCanceled) {
				continue;
			}

			// replicate before doit unless the op asks for after
			if (Config.REPLICATED) {
				// Called per op because the managers are fetched lazily; after the first call it
				// does nothing.
				initReplication();

				if (op.isReplicateable() && !op.replicatePostDoit()
						&& m_replMgr.okToReplicate())
				{
					if (!m_durSyncReplMgr.suppressSynchronization(op
							.getMessageId())) {
						m_replMgr.replicateSaverOp((IReplicateableSaverOp) op);
					} else {
						if (DEBUG) {
							debug("Suppressing: " + op);
						}
					}
				}
			}

			try {
				// Any exception other than NullPointerException propagates directly to doTodoList;
				// a NullPointerException is first logged with the op's class name and then
				// rethrown.
				op.doit(m_db);
			} catch (NullPointerException ex) {
				BrokerComponent.getComponentContext().logMessage(
						"NullPointerException in MsgSaver; op= "
								+ op.getClass().getName(),
						1);
				throw ex;
			}
			// Ops returning true from replicatePostDoit are sent only after their doit succeeded
			// in this transaction.
			if (Config.REPLICATED) {
				initReplication();

				if (op.isReplicateable() && op.replicatePostDoit()
						&& m_replMgr.okToReplicate())
				{
					if (!m_durSyncReplMgr.suppressSynchronization(op
							.getMessageId())) {
						m_replMgr.replicateSaverOp((IReplicateableSaverOp) op);
					} else {
						if (DEBUG) {
							debug("Suppressing: " + op);
						}
					}
				}
			}

			if (CALLBACK) {
				callback("MsgSaver operation performed", 1, op);
			}
		}
	}

	/**
	 * Both managers are fetched together, keyed on m_replMgr being null, so m_durSyncReplMgr is
	 * set whenever m_replMgr is.
	 */
	private void initReplication() {
		if (m_replMgr == null) {
			m_replMgr = AgentRegistrar.getAgentRegistrar()
					.getReplicationManager();
			m_durSyncReplMgr = AgentRegistrar.getAgentRegistrar()
					.getDurableSyncReplicationMgr();
		}

	}

	/**
	 * Wakes every thread waiting on the monitor so the saver and producers re-check
	 * Broker.exiting.
	 */
	public synchronized void exiting() {
		notifyAll();
	}

	// overriden from parent, and redundant here
	@Override
	protected void callback(String text, int method, Object params) {
		super.callback(text, method, params);
	}

	/**
	 * Returns the proxying clients registered for this proxy in the message's proxy table, or null
	 * when there are none or the proxy has no proxy handle. Each proxying client is told of the
	 * save. When in doubt, each client marks the message in doubt, and the proxy stores the set
	 * for the message's tracking number, or for each sub message's tracking number of a type 27
	 * batch.
	 */
	public static FastVector handleProxySaves(IMgram msg,
			IClientContext proxy, boolean inDoubt, boolean postponedSaver) {
		FastVector proxyingRecips = null;
		// The table lookup is keyed by the proxy's client id.
		if (msg.getBrokerHandle().getProxyRecipsTable() != null
				&& proxy.getProxyHandle() != null
				&& msg.getBrokerHandle().getProxyRecipsTable()
						.containsKey(proxy.getId())) {
			proxyingRecips = (FastVector) msg.getBrokerHandle()
					.getProxyRecipsTable().get(proxy.getId());

			// notify proxies of message save
			for (int i = 0; i < proxyingRecips.m_count; i++) {
				IClientContext proxying = (IClientContext) proxyingRecips.m_data[i];
				proxying.notifySave(msg, postponedSaver);

				if (inDoubt) {
					proxying.getProxyingHandle().notifyProxyInDoubt(proxy);

					proxying.getGuarDoubtManager().setMessageInDoubt(
							msg.getGuarenteedTrackingNum());
				}
			}
			// save the set of proxying clients in the proxy so
			// that dups can be prevented if the proxy chain
			// breaks
			if (inDoubt) {
				if (msg.getType() != 27) {
					proxy.getProxyHandle().setProxyRecips(
							msg.getGuarenteedTrackingNum(), proxyingRecips);
				} else {
					Iterator iter = msg.getBatchHandle().getBatchIterator();
					while (iter.hasNext()) {
						IMgram subMgram = (IMgram) iter.next();
						proxy.getProxyHandle().setProxyRecips(
								subMgram.getGuarenteedTrackingNum(),
								proxyingRecips);
					}
				}
			}
		}
		return proxyingRecips;
	}

	// rebuilds a replicated saver operation from its stream form
	public MsgSaverOp buildMsgSaverOp(byte type, InputStream is)
			throws IOException, EMgramFormatError {
		// Each case matches the getType value of the class it creates.
		IReplicateableSaverOp result = null;

		// Types 3, 4, 5, 6, 7, 8 and 13 are rebuilt; any other type byte yields null without
		// reading the stream.
		switch (type) {
		case 3:
			result = new MsgSaveOp();
			break;
		case 4:
			result = new MsgDeleteAllOp();
			break;
		case 5:
			result = new MsgDeleteOp();
			break;
		case 6:
			result = new MsgUpdRedelivOp();
			break;
		case 7:
			result = new MsgCommitOp();
			break;
		case 8:
			result = new MsgDurableOperationOp();
			break;
		case 13:
			result = new TrimMessagesOp();
			break;
		}
		// The stream is read only for a known type, leaving it at the op's first byte otherwise.
		if (result != null) {
			result.readFromStream(is);
		}
		return (MsgSaverOp) result;
	}

	/**
	 * Shared defaults for saver ops. postProcess requires setPostProcessor to have been called;
	 * the argument constructors of the subclasses below pass themselves, while the no-argument
	 * constructors used when rebuilding from a stream do not.
	 */
	abstract class AbstractMsgSaverOp implements MsgSaverOp {

		/**
		 * Set to the op itself by the argument constructors of the subclasses below.
		 */
		private ISaverPostProcessor m_postProcessor = null;

		public void setPostProcessor(ISaverPostProcessor pp) {
			m_postProcessor = pp;
		}

		/**
		 * threadMain calls this once per op after the transaction commits.
		 */
		public void postProcess() throws InterruptedException {
			m_postProcessor.doPostProcessing();
		}

		// default events
		public boolean hasFTMetaState() {
			return false;
		}

		public long getMessageId() {
			return -1;
		}

		/**
		 * Defaults to the message id; MsgDurableOperationOp.getMessageId reads this from its
		 * wrapped op.
		 */
		public long getTracking() {
			return getMessageId();
		}

		public void updateFTMetaState(IFTEventProcessor ft)
				throws InterruptedException {
		}

		public boolean replicatePostDoit() {
			return false;
		}

		/**
		 * Only MsgSaveOp overrides this; the default never skips an op.
		 */
		public boolean markProcessedBySaver() {
			return true;
		}
	}

	// replicates the highest added message id
	class MsgCommitOp extends AbstractMsgSaverOp implements MsgSaverOp,
			IReplicateableSaverOp {

		/**
		 * Written and read as a version byte plus this long, 9 bytes, matching length.
		 */
		private long m_messageId;

		MsgCommitOp() {
		}

		MsgCommitOp(long messageId) {
			m_messageId = messageId;
		}

		public void doit(BrokerDatabase db) throws EDatabaseException,
				EOperationCancelled {
			// Uses the outer m_db rather than the db argument; on the standby this records the
			// active broker's max added message id.
			m_db.updateMaxAddedMessageId(m_messageId);
		}

		public void doPostProcessing() throws InterruptedException {
		}

		@Override
		public String toString() {
			return "committing MsgSaver transaction";
		}

		public boolean isReplicateable() {
			return true;
		}

		public byte getType() {
			return 7;
		}

		/**
		 * Stream layout: version 0, then the message id.
		 */
		public void writeToStream(OutputStream os) throws IOException {
			StreamUtil.writeByte(/* version */(byte) 0, os);
			StreamUtil.writeLong(m_messageId, os);
		}

		public void readFromStream(InputStream is) throws IOException {
			StreamUtil.readByte(is); // version
			m_messageId = StreamUtil.readLong(is);
		}

		public int memsize() {
			return 0;
		}

		public int length() {
			return 1 + 8;
		}

	}

	/**
	 * Estimated once for the class and reported by every MsgUpdRedelivOp's memsize.
	 */
	private static int s_updateRedelivMemSize = MemoryUtil
			.estimateBaseSize(MsgUpdRedelivOp.class);

	/**
	 * Updates the redelivery state of one tracked message for one client, then calls the listener
	 * after the commit.
	 */
	class MsgUpdRedelivOp extends AbstractMsgSaverOp implements MsgSaverOp,
			IReplicateableSaverOp, ISaverPostProcessor {
		private long m_clientId;
		private long m_tracking;
		private long m_id;
		private IDBUpdRedelivListener m_listener;
		private boolean m_successor;

		MsgUpdRedelivOp() {
		}

		MsgUpdRedelivOp(long clientId, long tracking, long id,
				IDBUpdRedelivListener listener, boolean successor) {

			m_clientId = clientId;
			// An unregistered client keeps the id passed in; the lookup exception is expected.
			try {
				IClientContext cc = AgentRegistrar.getAgentRegistrar()
						.getClient(clientId);
				if (cc.isGroupSubscriptionMember()) {
					m_clientId = cc.getId();
				}
			} catch (EClientNotRegistered ex) {
				// expected exception. Don't print stack.
			}

			m_tracking = tracking;
			m_id = id;
			m_listener = listener;
			m_successor = successor;
			setPostProcessor(this);
		}

		public void doit(BrokerDatabase db) throws EDatabaseException {
			if (DEBUG) {
				debug("updating msg " + m_tracking + " for client "
						+ m_clientId);
			}
			if (CALLBACK) {
				Object[] params = { this, new Boolean(m_successor) };
				callback("Saver Opdate Op", 6, params);
			}

			// The successor flag is passed to the database update unchanged.
			db.doUpdateRedelivery(m_tracking, m_clientId, m_successor);
			numUpdates++;
		}

		/**
		 * A null listener means nobody waits for the result.
		 */
		public void doPostProcessing() throws InterruptedException {

			if (m_listener != null) {
				m_listener.updRedelivDone(m_id);
			}

		}

		@Override
		public String toString() {
			return "update msg " + m_tracking + " for client " + m_clientId;
		}

		public boolean isReplicateable() {
			return true;
		}

		public byte getType() {
			return 6;
		}

		/**
		 * Layout: version 0, tracking, client id, successor flag, 18 bytes; the listener and id
		 * are not written, so a rebuilt op has no listener.
		 */
		public void writeToStream(OutputStream os) throws IOException {
			StreamUtil.writeByte(/* version */(byte) 0, os);
			StreamUtil.writeLong(m_tracking, os);
			StreamUtil.writeLong(m_clientId, os);
			StreamUtil.writeBoolean(m_successor, os);
		}

		public void readFromStream(InputStream is) throws IOException {
			StreamUtil.readByte(is); // version
			m_tracking = StreamUtil.readLong(is);
			m_clientId = StreamUtil.readLong(is);
			m_successor = StreamUtil.readBoolean(is);
		}

		public int memsize() {
			return s_updateRedelivMemSize;
		}

		public int length() {
			return 1 + 8 + 8 + 1;
		}

		@Override
		public long getMessageId() {
			return m_tracking;
		}

	}

	// wraps a durable operation, replicateable when it is a saver op itself
	class MsgDurableOperationOp extends AbstractMsgSaverOp implements
			MsgSaverOp, ISaverPostProcessor, IReplicateableSaverOp {

		/**
		 * Always set by the argument constructors; on a rebuilt op it is set by readFromStream.
		 */
		private IDurableOperation m_durableOp;
	
		/**
		 * Null when the wrapped durable op is not replicateable; isReplicateable, length, memsize
		 * and stream writing all depend on it.
		 */
		private IReplicateableSaverOp m_replSaverOp;

		MsgDurableOperationOp(IDurableOperation op) {
			m_durableOp = op;
			setPostProcessor(this);
		}

		/**
		 * The same object is kept under both views: as IDurableOperation for doit and
		 * post-processing, and as IReplicateableSaverOp for replication.
		 */
		MsgDurableOperationOp(IReplicateableSaverOp op) {
			m_durableOp = (IDurableOperation) op;
			m_replSaverOp = op;
			setPostProcessor(this);
		}

		MsgDurableOperationOp() {
		}

		public void doit(BrokerDatabase db) throws IOException {
			if (CALLBACK) {
				callback("Doing durable operation", 7, this);
			}

			m_durableOp.doit(db);
			numDurable++;
		}

		public void doPostProcessing() throws InterruptedException {
			m_durableOp.postProcess();
		}

		public boolean isReplicateable() {
			return m_replSaverOp != null;
		}

		@Override
		public boolean replicatePostDoit() {
			if (isReplicateable()) {
				return m_replSaverOp.replicatePostDoit();
			} else {
				return false;
			}
		}

		public byte getType() {
			return 8;
		}

		public int length() {
			if (m_replSaverOp != null) {
				return m_replSaverOp.length();
			} else {
				return 0;
			}
		}

		public int memsize() {
			if (m_replSaverOp != null) {
				return m_replSaverOp.memsize();
			} else {
				return 0;
			}
		}

		/**
		 * Writes the wrapped op's own type byte before its body so readFromStream can pick the
		 * class; nothing is written for a non-replicateable wrapper.
		 */
		public void writeToStream(OutputStream os) throws IOException {
			if (m_replSaverOp != null) {
				StreamUtil.writeByte(m_replSaverOp.getType(), os);
				m_replSaverOp.writeToStream(os);
			}
		}

		public void readFromStream(InputStream is) throws IOException,
				EMgramFormatError {
			// The only nested type accepted is 10, which builds a DurableRemoveOp; any other byte
			// throws EAssertFailure.
			byte type = StreamUtil.readByte(is);
			if (type == 10) {
				m_replSaverOp = new DurableRemoveOp();
				m_durableOp = (IDurableOperation) m_replSaverOp;
				m_replSaverOp.readFromStream(is);
			} else {
				throw new EAssertFailure("Unknown DurableOperation type: "
						+ type);
			}
		}

		@Override
		public long getMessageId() {
			if (m_replSaverOp != null) {
				// Uses the wrapped op's getTracking, which defaults to its message id.
				return m_replSaverOp.getTracking();
			} else {
				return -1;
			}
		}

	}

	// deletes the messages of a client in batches
	public class MsgDeleteAllOp extends AbstractMsgSaverOp implements MsgSaverOp,
			IPostponedOperation, IReplicateableSaverOp, ISaverPostProcessor {

		/**
		 * The id of the client, resolved to the member's own id when it is a group-subscription
		 * member.
		 */
		private long m_clientId;
		private long m_maxMessageId;
		private boolean m_postProcessed = false;
		private boolean m_persistent = false;
		private boolean m_replicateOnly = false;
		/**
		 * Rows to delete per transaction; 0 marks the final op of the chain, whose post-processing
		 * ends the subscription deletion.
		 */
		private int m_batchSize;
		private int m_deleted;

		MsgDeleteAllOp() {
		}

		MsgDeleteAllOp(long id, long maxMessageId, boolean persistent,
				boolean replicateOnly, int batchSize) {
			m_clientId = id;
			try {
				IClientContext cc = AgentRegistrar.getAgentRegistrar()
						.getClient(m_clientId);
				if (cc.isGroupSubscriptionMember()) {
					m_clientId = cc.getId();
				}
			} catch (EClientNotRegistered ex) {
				// expected exception. Don't print stack.
			}
			m_maxMessageId = maxMessageId;
			m_persistent = persistent;
			m_replicateOnly = replicateOnly;
			m_batchSize = batchSize;

			setPostProcessor(this);
		}

		public void doit(BrokerDatabase db) throws EDatabaseException,
				EOperationCancelled {

			if (CALLBACK) {
				callback("Deleting all msgs", 8, this);
			}

			if (DEBUG) {
				debug("deleting all msgs for client " + m_clientId
						+ " MaxMessageId: " + m_maxMessageId);
			}

			// The count returned decides in post-processing whether another batch is queued.
			m_deleted = db.delMsgs(m_clientId, m_maxMessageId, m_batchSize);
			numDeletes += m_deleted;

		}

		public void preProcess() {
		}

		/**
		 * Continues a batched delete: a full batch queues another op of the same size, a short one
		 * queues a final op with batch size 0. Example with batch 1000 and 2500 rows: 1000, 1000,
		 * 500, then a 0-size op. With exactly 2000 rows a third op deletes 0, which is short, so
		 * the 0-size op follows.
		 */
		public void doPostProcessing() throws InterruptedException {
			m_postProcessed = true;

			DeleteSubscriptionManager dsm = AgentRegistrar.getAgentRegistrar()
					.getDeleteSubscriptionManager();

			// Only a persistent chain calls endDeleteSubscription; a non-persistent 0-size op ends
			// the chain without it.
			if (m_batchSize == 0) {
				if (m_persistent) {
					// replicate term only for persistent
					dsm.endDeleteSubscription(m_clientId, m_maxMessageId,
							m_replicateOnly);
				}
			} else {
				// Number of rows to delete and loop again

				if (m_deleted == m_batchSize) {
					// a full batch was deleted, there may be more
					MsgDeleteAllOp op = new MsgDeleteAllOp(m_clientId,
							m_maxMessageId, m_persistent, m_replicateOnly,
							m_batchSize);
					// Each follow-up op goes through the postponed saver and so into a later
					// transaction, never the current one.
					AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver()
							.performPostponedOperation(op);
				} else {
					// since deleted < batch size deletion complete
					MsgDeleteAllOp op = new MsgDeleteAllOp(m_clientId,
							m_maxMessageId, m_persistent, m_replicateOnly, 0); // 0
																				// causes
																				// a
																				// call
																				// to
																				// endDeleteSubscription
					AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver()
							.performPostponedOperation(op);
				}
			}
		}

		public long getId() {
			return -1L;
		}

		public MsgSaverOp getOperation() {
			return this;
		}

		public boolean isPostProcessed() {
			return m_postProcessed;
		}

		public int memsize() {
			// Nothing in mem, all on disk
			return 0;
		}

		/**
		 * Only persistent deletions go to the standby; readFromStream does not read m_persistent,
		 * so a rebuilt op keeps false.
		 */
		public boolean isReplicateable() {
			return m_persistent;
		}

		public byte getType() {
			return 4;
		}

		/**
		 * Layout: version 0, client id, max message id, batch size, 21 bytes; m_persistent and
		 * m_replicateOnly are not written.
		 */
		public void writeToStream(OutputStream os) throws IOException {
			StreamUtil.writeByte(/* version */(byte) 0, os);

			StreamUtil.writeLong(m_clientId, os);
			StreamUtil.writeLong(m_maxMessageId, os);
			StreamUtil.writeInt(m_batchSize, os);

		}

		/**
		 * Reads the same 21 bytes in the order written.
		 */
		public void readFromStream(InputStream is) throws IOException {
			StreamUtil.readByte(is); // version

			m_clientId = StreamUtil.readLong(is);
			m_maxMessageId = StreamUtil.readLong(is);
			m_batchSize = StreamUtil.readInt(is);

		}

		public int length() {
			return 1 + 8 + 8 + 4; // batchsize int
		}

		public boolean hasFTMetaState() {
			return false;
		}

		public void updateFTMetaState(IFTEventProcessor ft) {
		}

		@Override
		public String toString() {

			return "MsgDeleteAllOp for client " + m_clientId;
		}

		public long getMaxMessageId() {
			return m_maxMessageId;
		}

		public long getClientId() {
			return m_clientId;
		}

		public boolean getReplicateOnly() {
			return m_replicateOnly;
		}
	}

	// Trim the messages of a durable up to a given message id, in batches
	class TrimMessagesOp extends AbstractMsgSaverOp implements MsgSaverOp,
			IPostponedOperation, IReplicateableSaverOp, ISaverPostProcessor {

		/**
		 * Resolved to the member's own id for group-subscription members; doit looks the client up
		 * again by this id if it was missing at construction.
		 */
		private long m_clientId;
		private long m_maxMessageId;
		private boolean m_postProcessed = false;
		private boolean m_persistent = true;
		private boolean m_replicateOnly = false;
		private int m_batchSize = Config.RESTORE_MSGS_COUNT;
		private int m_deleted;
		/**
		 * Running total across the chain: each follow-up op is built with the previous total, so
		 * the last op holds the sum of all batches.
		 */
		private int m_totalDeleted = 0;
		private DurableCCTracker m_tracker = null;
		private IClientContext m_cc = null;
		private long m_trimtime;
		/**
		 * The trim request that started the chain; it receives the final delete count. It is not
		 * serialized, so a rebuilt op has none.
		 */
		private DurableTrimOp m_op;

		TrimMessagesOp() {
		}

		/**
		 * An unregistered client leaves m_cc and m_tracker null; doit then retries the lookup and
		 * quietly does nothing if the client or its tracker is still missing.
		 */
		TrimMessagesOp(DurableTrimOp op, long maxMessageId, int previousCount,
				int batchSize) {
			m_op = op;
			m_clientId = m_op.getClientID();

			try {
				// throws EClientNotRegistered
				m_cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
				if (m_cc.isGroupSubscriptionMember()) {
					m_clientId = m_cc.getId();
				}
				m_tracker = m_cc.getDurableCCTracker();
			} catch (EClientNotRegistered ex) {
				// expected exception. Don't print stack.
			}

			m_maxMessageId = maxMessageId;
			m_batchSize = batchSize;
			m_trimtime = m_op.getTrimTimestamp();
			m_totalDeleted = previousCount;
			setPostProcessor(this);
		}

		public void doit(BrokerDatabase db) throws EDatabaseException,
				EOperationCancelled {

			if (CALLBACK) {
				callback("Trimming Messages from Durable ", 12, this);
			}

			// Returning without trimming leaves m_deleted at 0, so post-processing treats the
			// batch as short and queues the final op.
			if (m_cc == null || m_tracker == null) {

				// it's gone - return
				try {
					// throws EClientNotRegistered
					m_cc = AgentRegistrar.getAgentRegistrar().getClient(
							m_clientId);
					m_tracker = m_cc.getDurableCCTracker();
					if (m_tracker == null) {
						return;
					}
				} catch (EClientNotRegistered ex) {
					return;
				}
			}

			if (DEBUG) {
				debug("Trimming msgs for client " + m_clientId
						+ " up to MaxMessageId: " + m_maxMessageId);
			}

			// The trim result carries both the row count and the byte size; the count is narrowed
			// to int for the chain bookkeeping.
			BrokerDatabase.SavedMsgStats stats = db.trimMessages(m_clientId,
					m_maxMessageId, m_batchSize);
			m_deleted = (int) stats.count;
			m_totalDeleted += m_deleted;
			if (DEBUG) {
				debug("batchsize = " + m_batchSize + " this delete = "
						+ m_deleted + " total deleted " + m_totalDeleted);
			}

			// Any exception from the tracker is swallowed so a tracker failure cannot roll back
			// the trim.
			try {
				m_tracker.messagesDeleted((int) stats.count, (int) stats.size);
			} catch (Exception ex) {
			}
		}

		public void preProcess() {
		}

		public void doPostProcessing() throws InterruptedException {
			m_postProcessed = true;

			DeleteSubscriptionManager dsm = AgentRegistrar.getAgentRegistrar()
					.getDeleteSubscriptionManager();

			// The 0-size op ends the subscription deletion, since m_persistent starts true, and
			// then reports the accumulated total. Example with batch 500 and 1200 rows: totals
			// 500, 1000, 1200, then a 0-size op carrying 1200 plus whatever its own doit removed.
			if (m_batchSize == 0) {
				if (m_persistent) {
					// replicate term only for persistent
					dsm.endDeleteSubscription(m_clientId, m_maxMessageId,
							m_replicateOnly);
				}
				// report the number of trimmed messages
				m_op.sendDBMsgDeleteNotification(m_totalDeleted);
			} else {

				// Number of rows to delete and loop again

				if (m_deleted == m_batchSize) {
					// a full batch was deleted, loop again
					TrimMessagesOp op = new TrimMessagesOp(m_op, m_maxMessageId,
							m_totalDeleted, m_batchSize);
					// Each follow-up op is built with the running total and queued through the
					// postponed saver.
					AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver()
							.performPostponedOperation(op);
				} else {
					// since deleted < batch size deletion complete
					TrimMessagesOp op = new TrimMessagesOp(m_op, m_maxMessageId,
							m_totalDeleted, 0); // 0 causes a call to
												// endDeleteSubscription
					AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver()
							.performPostponedOperation(op);
				}
			}
		}

		public long getId() {
			return -1L;
		}

		public MsgSaverOp getOperation() {
			return this;
		}

		public boolean isPostProcessed() {
			return m_postProcessed;
		}

		public int memsize() {
			// Nothing in mem, all on disk
			return 0;
		}

		public boolean isReplicateable() {
			return true;
		}

		public byte getType() {
			return 13;
		}

		/**
		 * Layout: version 0, client id, max id, trim time, batch size, persistent and
		 * replicate-only flags, 31 bytes, matching length.
		 */
		public void writeToStream(OutputStream os) throws IOException {
			StreamUtil.writeByte(/* version */(byte) 0, os);

			StreamUtil.writeLong(m_clientId, os);
			StreamUtil.writeLong(m_maxMessageId, os);
			StreamUtil.writeLong(m_trimtime, os);
			StreamUtil.writeInt(m_batchSize, os);
			StreamUtil.writeBoolean(m_persistent, os);
			StreamUtil.writeBoolean(m_replicateOnly, os);
		}

		public void readFromStream(InputStream is) throws IOException {
			StreamUtil.readByte(is); // version

			m_clientId = StreamUtil.readLong(is);
			m_maxMessageId = StreamUtil.readLong(is);
			m_trimtime = StreamUtil.readLong(is);
			m_batchSize = StreamUtil.readInt(is);
			m_persistent = StreamUtil.readBoolean(is);
			m_replicateOnly = StreamUtil.readBoolean(is);
		}

		public int length() {
			return 1 + 8 + 8 + 8 + 4 + 1 + 1;
		}

		public boolean hasFTMetaState() {
			return false;
		}

		public void updateFTMetaState(IFTEventProcessor ft) {
		}

		@Override
		public String toString() {

			return "TrimMessagesOp for client " + m_clientId + " maxMessageId = " + m_maxMessageId + " trimtime = "
					+ m_trimtime;
		}
	}

	/**
	 * Saves one message, or each sub message of a type 27 batch, for one or many recipients. After
	 * the commit, post-processing notifies recipients, proxying clients and guaranteed-message
	 * trackers. Live ops hold client contexts. Ops rebuilt from a replication stream hold client
	 * ids and subject filters instead. The two synchronized flags let a recipient cancel the save
	 * until the saver thread takes it.
	 */
	final class MsgSaveOp extends AbstractMsgSaverOp implements MsgSaverOp,
			IPostponedOperation, IReplicateableSaverOp, ISaverPostProcessor {
		/**
		 * Written first by writeToStream; readers parse the per-client subject id section only
		 * when the version is at least 1.
		 */
		private byte m_VERSION = 1;

		/**
		 * Set to null by retrieveMessageForRecipient when a queued op is dropped after full
		 * cancellation.
		 */
		private IMgram m_msg;
		private IClientContext m_recipient;
		private FastVector m_recipients;
		private FastVector m_proxyingRecips;
		private LongHashTable m_lbsProxyRecips;
		private AgentGuarMsgTracker m_tracker;

		private boolean m_jmsredelivery;
		private boolean m_inDoubt;
		private int m_size;
		private boolean m_isPostProcessed;
		private boolean m_postponed;
		/**
		 * Filled only during doit of a non-atomic batch, one tracker per sub message that has one;
		 * when set, post-processing uses it instead of m_tracker.
		 */
		private FastVector m_trackers = null;
		// set once the saver thread took the operation; guarded by this
		private boolean m_processedBySaver = false;

		// set once every recipient canceled the save; guarded by this
		private boolean m_canceled = false;

		// filled when read from a replication stream
		private BrokerDatabase.UndelClientInfo[] m_replicatedRecipients;
		/**
		 * Filled only by readFromStream; the doit branches for replicated ops use these when
		 * neither live recipient field is set.
		 */
		private BrokerDatabase.UndelClientInfo[] m_replicatedProxyingRecipients;
		private Long m_replicatedRecipient;
		private boolean m_fromRemoteBroker;

		/**
		 * Serialized length cached by length(); -1 means not yet computed.
		 */
		private int m_length = -1;

		private long m_tracking = -1;

		MsgSaveOp() {
		}

		/**
		 * Multi-recipient form. The message is stored unwrapped, and the tracking number comes
		 * from the database tracking if set, else stays -1. Interbroker recipients with an entry
		 * in lbsProxyRecips get that entry's target groups recorded for each tracking number.
		 */
		MsgSaveOp(IMgram msg, FastVector to, FastVector proxying,
				LongHashTable lbsProxyRecips, AgentGuarMsgTracker tracker,
				boolean jms_redelivery, boolean inDoubt, int size) {
			m_msg = removeLBSWrapper(msg);
			m_recipients = to;
			m_proxyingRecips = proxying;
			m_lbsProxyRecips = lbsProxyRecips;
			// The tracking is read from the message as passed, before any unwrapping.
			if (msg.getBrokerHandle().isDbTrackingSet()) {
				m_tracking = msg.getBrokerHandle().getDbTracking();
			}
			m_tracker = tracker;
			m_jmsredelivery = jms_redelivery;
			m_inDoubt = inDoubt;
			m_size = size;
			m_postponed = false;

			// The table maps interbroker recipient ids to the target groups to record for this
			// message.
			if (m_lbsProxyRecips != null) {
				for (int i = 0; i < m_recipients.m_count; i++) {
					IClientContext recip = (IClientContext) m_recipients.m_data[i];
					if (recip.isInterbroker() && m_lbsProxyRecips != null) {
						LBSTrackingInfo info = (LBSTrackingInfo) m_lbsProxyRecips
								.get(recip.getId());
						if (info != null) {
							updateRecipWithLBSTrackingInfo(recip, m_msg, info);
						}
					}
				}
			}

			setPostProcessor(this);

			if (CALLBACK) {
				callback("MsgSaver", 0, new Object[] { null, msg });
			}
		}

		/**
		 * Single-recipient form. The tracking number is the guaranteed tracking number. The
		 * tracker is looked up but may stay null. A wrapped message is unwrapped here, and proxy
		 * saves are handled unless the wrapper skips the lookup.
		 */
		MsgSaveOp(IMgram msg, IClientContext to, boolean jms_redelivery,
				boolean inDoubt, int size, boolean postponed) {
			m_msg = msg;

			m_jmsredelivery = jms_redelivery;
			m_inDoubt = inDoubt;
			m_size = size;

			m_recipient = to;

			m_postponed = postponed;

			// Read from the message as passed, before any unwrapping below.
			m_tracking = msg.getGuarenteedTrackingNum();

			// A missing tracker is allowed; post-processing skips tracker updates when m_tracker
			// is null.
			try {
				m_tracker = AgentGuarMsgTracker.getTracker(m_tracking);
			} catch (ETrackingNumNotFound e) {
			}

			// unwrap load balanced messages
			boolean lbsWithOutLookup = false;
			// Operation type 14 marks a wrapper whose proxy handling is skipped; types 13 and 14
			// are both unwrapped, and any other operation type leaves the message as it is.
			if (GroupSubscriptions.isLBSWrappedMessage(msg)) {

				boolean lbsWrapped = false;
				if (msg.getOperationHandle().getOperationType() == 14) {
					lbsWithOutLookup = true;
					lbsWrapped = true;
				} else if (msg.getOperationHandle().getOperationType() == 13) {
					lbsWrapped = true;
				}

				if (lbsWrapped) {

					// The routing info is read from the message while it is still wrapped, so this
					// must come before removeLBSWrapper.
					if (to.isInterbroker()) {
						m_lbsProxyRecips = new LongHashTable(1);
						m_lbsProxyRecips.put(to.getId(),
								LBSTrackingInfo.unmarshalLBTargetWrapper(m_msg));
					}

					m_msg = removeLBSWrapper(m_msg);
				}
			}

			// Proxy saves use the unwrapped message and the recipient as the proxy.
			if (!lbsWithOutLookup) {
				m_proxyingRecips = MsgSaver.handleProxySaves(m_msg, m_recipient,
						inDoubt, postponed);
			}

			// Only an interbroker recipient with an entry gets the target groups recorded.
			if (m_recipient.isInterbroker() && m_lbsProxyRecips != null) {
				LBSTrackingInfo info = (LBSTrackingInfo) m_lbsProxyRecips
						.get(m_recipient.getId());
				if (info != null) {
					updateRecipWithLBSTrackingInfo(m_recipient, m_msg, info);
				}
			}

			setPostProcessor(this);

			if (CALLBACK) {
				BaseConnection conn = m_recipient.getConnection();
				callback("MsgSaver", 0, new Object[] { conn, msg });
			}

		}

		// returns true if the recipient is (or already was) canceled
		boolean cancelSaveForRecipient(IClientContext canceledRecipient) {

			// Returns true only when this call removed the recipient or the op was already
			// canceled; false when the saver has taken the op or the recipient is not part of it.
			boolean msgSaveCanceled = false;
			boolean recipientCanceled = false;

			synchronized (this) {
				// lock against the modifications of m_processedBySaver
				// and m_canceled

				if (m_processedBySaver) {
					return false;
				}

				// If already canceled - return true
				if (m_canceled) {
					return true;
				}

				// Recipients are matched by identity (==), and only the first match is removed;
				// removing the last one cancels the whole op.
				if (m_recipients != null) {
					for (int i = 0; i < m_recipients.m_count; i++) {
						IClientContext recip = (IClientContext) m_recipients.m_data[i];

						if (recip == canceledRecipient) {
							recipientCanceled = true;
							m_recipients.removeElementAt(i);
							break;
						}
					}
					// When all recepients are removed - we set m_recipients =
					// null and cancel the save
					if (m_recipients.m_count == 0) {
						msgSaveCanceled = true;
						m_recipients = null;
					}
				} else if (m_recipient != null) {
					// For a single-recipient op the one matching recipient cancels the whole save.
					if (canceledRecipient == m_recipient) {
						recipientCanceled = true;
						msgSaveCanceled = true;
						m_recipient = null;
					}
				}
				if (msgSaveCanceled) {
					m_canceled = true;
				}

				return recipientCanceled;
			}
		}

		// returns false if the operation was canceled, otherwise marks it
		// as taken by the saver
		public boolean markProcessedBySaver() {
			synchronized (this) {
				if (m_canceled) {
					return false;
				}
				m_processedBySaver = true;
				return true;
			}
		}

		/**
		 * Picks the recipients in priority order: live list, live single recipient, replicated
		 * list, then replicated single id. The last branch needs m_replicatedRecipient to be set.
		 * Sub messages of a batch are saved one by one with the batch's subject filters, and each
		 * counts as one save.
		 */
		public void doit(BrokerDatabase db) throws IOException {
			if (DEBUG) {
				debug("saving message " + m_tracking);
			}
			if (CALLBACK) {
				Object[] arguments = new Object[2];
				arguments[0] = this;
				arguments[1] = m_msg;
				callback("MsgSaver", 4, arguments);
			}

			// Non-batch messages are saved once and counted once.
			if (m_msg.getType() != 27) {
				if (m_recipients != null) {
					db.saveMsg(m_recipients, m_proxyingRecips, m_msg,
							m_jmsredelivery, isReplicateable(),
							m_msg.getBrokerHandle().getSubjectFilters());
				} else if (m_recipient != null) {
					db.saveMsg(m_recipient.getId(), m_proxyingRecips, m_msg,
							m_jmsredelivery, isReplicateable(),
							m_msg.getBrokerHandle().getSubjectFilters());
				} else if (m_replicatedRecipients != null) {
					db.saveMsg(m_replicatedRecipients,
							m_replicatedProxyingRecipients, m_msg,
							m_jmsredelivery, m_fromRemoteBroker,
							isReplicateable(), m_msg.getBrokerHandle()
									.getSubjectFilters());
				} else {
					db.saveMsg(m_replicatedRecipient.longValue(),
							m_replicatedProxyingRecipients, m_msg,
							m_jmsredelivery, m_fromRemoteBroker,
							isReplicateable(), m_msg.getBrokerHandle()
									.getSubjectFilters());
				}
				numSaves++;
			} else { // batch msg
				Iterator it = m_msg.getBatchHandle().getBatchIterator();
				boolean isAtomic = m_msg.getBatchHandle().isAtomic();
				IMgram subMgram = null;
				// Only non-atomic batches collect per-sub-message trackers; an atomic batch keeps
				// using m_tracker.
				if (!isAtomic) { // for a non-atomic batch
					m_trackers = new FastVector();
					if (DEBUG && m_tracker != null) {
						debug("tracker exists for a non-atomic batch mgram itself, batch mgram = "
								+ m_msg);
					}
				}

				while (it.hasNext()) {
					// save all the submessage for the recipient
					subMgram = (IMgram) it.next();
					if (!isAtomic) { // for a non-atomic batch
						AgentGuarMsgTracker tracker = null;
						try {
							tracker = AgentGuarMsgTracker
									.getTracker(subMgram
											.getGuarenteedTrackingNum());
						} catch (ETrackingNumNotFound e) {
							if (DEBUG) {
								debug("tracker does not exist for the sub mgram of a non-atomic batch, sub mgram = "
										+ subMgram);
							}
						}
						if (tracker != null) {
							m_trackers.addElement(tracker);
						}
					}

					// Same recipient selection as the single-message branch, applied to each sub
					// message.
					if (m_recipients != null) {
						db.saveMsg(m_recipients, m_proxyingRecips, subMgram,
								m_jmsredelivery, isReplicateable(), m_msg
										.getBrokerHandle().getSubjectFilters());
					} else if (m_recipient != null) {
						db.saveMsg(m_recipient.getId(), m_proxyingRecips,
								subMgram, m_jmsredelivery, isReplicateable(),
								m_msg.getBrokerHandle().getSubjectFilters());
					} else if (m_replicatedRecipients != null) {
						db.saveMsg(m_replicatedRecipients,
								m_replicatedProxyingRecipients, subMgram,
								m_jmsredelivery, m_fromRemoteBroker,
								isReplicateable(), m_msg.getBrokerHandle()
										.getSubjectFilters());
					} else {
						db.saveMsg(m_replicatedRecipient.longValue(),
								m_replicatedProxyingRecipients, subMgram,
								m_jmsredelivery, m_fromRemoteBroker,
								isReplicateable(), m_msg.getBrokerHandle()
										.getSubjectFilters());
					}

					numSaves++;
				}
			}
		}

		public void preProcess() {
		}

		/**
		 * Runs after the commit. For a single recipient it notifies proxying clients, updates
		 * trackers and notifies the recipient. For a recipient list it notifies each recipient and
		 * its proxying clients from the message's proxy table, then updates trackers. A rebuilt op
		 * has neither live field set, so it does nothing here.
		 */
		public void doPostProcessing() throws InterruptedException {
			m_isPostProcessed = true;

			// Proxying clients are notified before the recipient, and each client's message header
			// is cleared right after its notification.
			if (m_recipient != null) {
				if (m_proxyingRecips != null) {
					for (int i = 0; i < m_proxyingRecips.m_count; i++) {
						IClientContext cc = (IClientContext) m_proxyingRecips.m_data[i];
						// For proxying recipients - the recepient call back
						// call directly
						cc.msgSaveDone(m_msg, m_postponed);
						m_msg.getBrokerHandle().clearMsgHeader(cc.getId());
					}
				}
				if (m_trackers != null) {
					for (int i = 0; i < m_trackers.m_count; i++) {
						if (m_msg.isJMSPersistent()) {
							((AgentGuarMsgTracker) m_trackers.m_data[i])
									.msgSavedForXOnceClient(m_recipient.getId(),
											m_inDoubt);
						} else {
							((AgentGuarMsgTracker) m_trackers.m_data[i])
									.msgSaved(1, true);
						}
					}
				} else {
					// A message flagged as loaded from the database is not reported to m_tracker
					// again; JMS-persistent messages report per client, others report one save.
					if (m_tracker != null && !m_msg.getBrokerHandle().isFromDB()) {
						if (m_msg.isJMSPersistent()) {
							m_tracker.msgSavedForXOnceClient(
									m_recipient.getId(), m_inDoubt);
						} else {
							m_tracker.msgSaved(1, true);
						}
					}
				}

				m_recipient.msgSaveDone(m_msg, m_postponed);
				m_msg.getBrokerHandle().clearMsgHeader(m_recipient.getId());
			} else if (m_recipients != null) {
				// The proxy table is read only when proxying recipients were passed in, so plain
				// saves skip proxy notifications.
				LongHashTable proxyTable = null;

				if (m_proxyingRecips != null) {
					proxyTable = m_msg.getBrokerHandle().getProxyRecipsTable();
				}

				for (int i = 0; i < m_recipients.m_count; i++) {
					IClientContext recip = (IClientContext) m_recipients.m_data[i];

					// notifies proxying recipients of message save
					if (proxyTable != null && recip.getProxyHandle() != null) {
						FastVector proxying = (FastVector) proxyTable.get(recip
								.getId());
						if (proxying != null) {
							for (int p = 0; p < proxying.m_count; p++) {
								IClientContext cc = (IClientContext) proxying.m_data[p];
								cc.msgSaveDone(m_msg, m_postponed);
								m_msg.getBrokerHandle().clearMsgHeader(
										cc.getId());
							}
						}
					}

					recip.msgSaveDone(m_msg, m_postponed);
					m_msg.getBrokerHandle().clearMsgHeader(recip.getId());
				}

				// Per-sub-message trackers get one per-client report for each recipient when
				// JMS-persistent, otherwise a single msgSaved with the recipient count.
				if (m_trackers != null) {
					for (int k = 0; k < m_trackers.m_count; k++) {
						if (m_msg.isJMSPersistent()) {
							for (int i = 0; i < m_recipients.m_count; i++) {
								((AgentGuarMsgTracker) m_trackers.m_data[k])
										.msgSavedForXOnceClient(
												((IClientContext) m_recipients.m_data[i])
														.getId(), m_inDoubt);
							}
						} else {
							((AgentGuarMsgTracker) m_trackers.m_data[k])
									.msgSaved(m_recipients.m_count, true);
						}
					}
				} else {
					if (m_tracker != null && !m_msg.getBrokerHandle().isFromDB()) {
						if (m_msg.isJMSPersistent()) {
							for (int i = 0; i < m_recipients.m_count; i++) {
								m_tracker
										.msgSavedForXOnceClient(
												((IClientContext) m_recipients.m_data[i])
														.getId(), m_inDoubt);
							}
						} else {
							m_tracker.msgSaved(m_recipients.m_count, true);
						}
					}
				}
			}
		}

		public MsgSaverOp getOperation() {
			return this;
		}

		/**
		 * Only single-recipient ops report a client id; list and rebuilt ops return -1.
		 */
		public long getId() {
			if (m_recipient != null) {
				return m_recipient.getId();
			} else {
				return -1;
			}
		}

		@Override
		public long getMessageId() {

			// A batch reports its tracking plus the batch size when database tracking is set, for
			// example 500 plus a batch of 4 gives 504, and -1 otherwise.
			if (m_msg.getType() != 27) {
				return m_tracking;
			} else {
				if (m_msg.getBrokerHandle().isDbTrackingSet()) {
					return m_tracking + m_msg.getBatchHandle().getBatchSize();
				} else {
					return -1;
				}
			}
		}

		public int memsize() {
			return m_size;
		}

		// serialized length, computed once
		public int length() {
			// Computed once by serializing into a byte buffer; on an IOException the error is
			// logged and 0 is cached, so it is not retried.
			if (m_length == -1) {
				try {
					ByteArrayOutputStream boas = new ByteArrayOutputStream();
					writeToStream(boas);
					m_length = boas.size();
				} catch (IOException e) {
					BrokerComponent
							.getComponentContext()
							.logMessage(e, 2);
					m_length = 0;
				}
			}

			return m_length;
		}

		public boolean isPostProcessed() {
			return m_isPostProcessed;
		}

		public String toString() {
			return "MsgSaveOp " + m_tracking;
		}

		/**
		 * Only JMS-persistent guaranteed messages with some recipient, live or replicated, are
		 * sent to the standby.
		 */
		public boolean isReplicateable() {
			return m_msg.isJMSPersistent() && m_msg.isGuarenteed()
					&& (m_recipients != null || m_recipient != null
							|| m_replicatedRecipient != null || m_replicatedRecipients != null);
		}

		public byte getType() {
			return 3;
		}

		/**
		 * Layout: version, has-recipient-list flag, from-remote-broker flag, recipients,
		 * has-proxies flag, proxies, the serialized message, then the redelivery flag.
		 * readFromStream reads in the same order.
		 */
		public void writeToStream(OutputStream os) throws IOException {
			StreamUtil.writeByte(m_VERSION, os);

			StreamUtil.writeBoolean((m_recipients != null || m_replicatedRecipients != null), os);

			// True only when the interbroker hook is set and the message's sender id is a neighbor
			// broker.
			boolean fromRemoteBroker = false;
			if (InterbrokerHook.isSet()
					&& InterbrokerHook.isNeighbor(m_msg.getBrokerHandle()
							.getSenderID())) {
				fromRemoteBroker = true;
			}
			StreamUtil.writeBoolean(fromRemoteBroker, os);

			// A list is written as count then entries; a single recipient is written as one entry
			// without the max-deleted id, matching the flag written above.
			if (m_recipients != null) {
				writeClients(m_recipients, os);
			} else if (m_recipient != null) {
				write1Client(m_recipient, os);
			} else if (m_replicatedRecipients != null) {
				writeReplicatedClients(m_replicatedRecipients, os);
			} else {
				write1ReplicatedClient(
						(m_replicatedRecipient).longValue(), os);
			}

			// The proxy section is written only when the flag is true.
			StreamUtil.writeBoolean((m_proxyingRecips != null
					|| m_replicatedProxyingRecipients != null), os);

			if (m_proxyingRecips != null) {
				writeClients(m_proxyingRecips, os);
			} else if (m_replicatedProxyingRecipients != null) {
				writeReplicatedClients(m_replicatedProxyingRecipients, os);
			}

			// The message body is serialized after the client sections, so a reader must consume
			// all client entries before unserializing it.
			MgramSerializer.getMgramSerializer().serialize(os, m_msg, true);

			StreamUtil.writeBoolean(m_jmsredelivery, os);
		}

		/**
		 * Rebuilds the op on the standby. Recipients go into the replicated fields, and subject
		 * ids read for any client are collected in ht. Filters replace the message's own only when
		 * at least one client had them.
		 */
		public void readFromStream(InputStream is) throws IOException,
				EMgramFormatError {
			LongHashTable ht = new LongHashTable();

			byte vers = StreamUtil.readByte(is);
			boolean hasRecipients = StreamUtil.readBoolean(is);
			m_fromRemoteBroker = StreamUtil.readBoolean(is);

			// The flag chooses between the list form and the single id form written by
			// writeToStream.
			if (hasRecipients) {
				m_replicatedRecipients = readClients(is, ht, vers);
			} else {
				m_replicatedRecipient = readClient(is, ht, vers);
			}

			boolean hasProxyRecipients = StreamUtil.readBoolean(is);
			if (hasProxyRecipients) {
				m_replicatedProxyingRecipients = readClients(is, ht, vers);
			}

			m_msg = MgramSerializer.getMgramSerializer().unserialize(is, true);
			m_tracking = m_msg.getGuarenteedTrackingNum();

			m_jmsredelivery = StreamUtil.readBoolean(is);

			// An empty table leaves the filters that came with the serialized message.
			if (!ht.isEmpty()) {
				m_msg.getBrokerHandle().setSubjectFilters(ht);
			}

		}

		/**
		 * Per client: id, max deleted message id, then a flag and, if set, a count and the
		 * undelivered subject ids as shorts.
		 */
		@SuppressWarnings("boxing")
		private void writeClients(FastVector clients, OutputStream os)
				throws IOException {

			StreamUtil.writeInt(clients.m_count, os);
			for (int i = 0; i < clients.m_count; i++) {
				IClientContext cc = (IClientContext) clients.m_data[i];
				StreamUtil.writeLong(cc.getId(), os);
				StreamUtil.writeLong(cc.maxDeletedMsgId(), os);

				// the undelivered subject ids are written too, if set
				Collection undelSubjectIds = BrokerDatabase
						.retrieveUndelSubjectIds(cc.getId(), m_msg.getSubject(),
								m_msg.getBrokerHandle().getSubjectFilters());

				StreamUtil.writeBoolean(undelSubjectIds != null, os);
				if (undelSubjectIds != null) {
					StreamUtil.writeInt(undelSubjectIds.size(), os);
					Iterator itr = undelSubjectIds.iterator();
					while (itr.hasNext()) {
						StreamUtil.writeShort(
								((Short) itr.next()).shortValue(), os);
					}
				}
			}
		}

		/**
		 * Same entry layout as writeClients, taking ids and max-deleted ids from replicated infos.
		 */
		@SuppressWarnings("boxing") 
		private void writeReplicatedClients(
				BrokerDatabase.UndelClientInfo[] clients, OutputStream os)
				throws IOException {
			StreamUtil.writeInt(clients.length, os);
			for (int i = 0; i < clients.length; i++) {
				BrokerDatabase.UndelClientInfo ci = clients[i];
				StreamUtil.writeLong(ci.m_cid, os);
				StreamUtil.writeLong(ci.m_maxDelMessageId, os);

				Collection undelSubjectIds = BrokerDatabase
						.retrieveUndelSubjectIds(ci.m_cid, m_msg.getSubject(),
								m_msg.getBrokerHandle().getSubjectFilters());

				StreamUtil.writeBoolean(undelSubjectIds != null, os);
				if (undelSubjectIds != null) {
					StreamUtil.writeInt(undelSubjectIds.size(), os);
					Iterator itr = undelSubjectIds.iterator();
					while (itr.hasNext()) {
						StreamUtil.writeShort(
								((Short) itr.next()).shortValue(), os);
					}
				}
			}
		}

		/**
		 * Single-recipient entry: id, then the optional subject id section; no max-deleted id is
		 * written.
		 */
		@SuppressWarnings("boxing")
		private void write1Client(IClientContext cc, OutputStream os)
				throws IOException {

			StreamUtil.writeLong(cc.getId(), os);

			@SuppressWarnings("unchecked")
			Collection undelSubjectIds = BrokerDatabase.retrieveUndelSubjectIds(
					cc.getId(), m_msg.getSubject(), m_msg.getBrokerHandle()
							.getSubjectFilters());

			StreamUtil.writeBoolean(undelSubjectIds != null, os);
			if (undelSubjectIds != null) {
				StreamUtil.writeInt(undelSubjectIds.size(), os);
				Iterator itr = undelSubjectIds.iterator();
				while (itr.hasNext()) {
					StreamUtil.writeShort(((Short) itr.next()).shortValue(), os);
				}
			}

		}

		/**
		 * Same layout as write1Client, for a replicated client id.
		 */
		@SuppressWarnings("boxing")
		private void write1ReplicatedClient(long cid, OutputStream os)
				throws IOException {
			StreamUtil.writeLong(cid, os);

			Collection undelSubjectIds = BrokerDatabase.retrieveUndelSubjectIds(
					cid, m_msg.getSubject(), m_msg.getBrokerHandle()
							.getSubjectFilters());

			StreamUtil.writeBoolean(undelSubjectIds != null, os);
			if (undelSubjectIds != null) {
				StreamUtil.writeInt(undelSubjectIds.size(), os);
				Iterator itr = undelSubjectIds.iterator();
				while (itr.hasNext()) {
					StreamUtil.writeShort(((Short) itr.next()).shortValue(), os);
				}
			}
		}

		// subject filters read are put into ht, keyed by client id
		@SuppressWarnings("boxing")
		private BrokerDatabase.UndelClientInfo[] readClients(InputStream is,
				LongHashTable ht, byte version) throws IOException {
			// Entries read here must match writeClients: id, max deleted id, then the subject
			// section for version 1 or later.
			int size = StreamUtil.readInt(is);

			BrokerDatabase.UndelClientInfo cinfo[] = new BrokerDatabase.UndelClientInfo[size];

			for (int count = 0; count < size; count++) {

				BrokerDatabase.UndelClientInfo ci = new BrokerDatabase.UndelClientInfo();
				ci.m_cid = StreamUtil.readLong(is);
				ci.m_maxDelMessageId = StreamUtil.readLong(is);
				cinfo[count] = ci;

				// Version 0 streams have no subject section, so nothing is read and no filter is
				// stored.
				if (version >= 1) {
					boolean hasUndelSubjectIds = StreamUtil.readBoolean(is);

					if (hasUndelSubjectIds) {
						int szUndelSubjIds = StreamUtil.readInt(is);
						HashSet ids = new HashSet(szUndelSubjIds);
						for (int i = 0; i < szUndelSubjIds; i++) {
							ids.add(new Short(StreamUtil.readShort(is)));
						}
						
						ht.put(ci.m_cid, new TrackedSubjectFilter(ids));
					}
				}
			}

			return cinfo;
		}

		// subject filters read are put into ht, keyed by client id
		@SuppressWarnings("boxing")
		private Long readClient(InputStream is, LongHashTable ht, byte version)
				throws IOException {

			// Mirrors write1Client; the returned id fills m_replicatedRecipient.
			long cid = StreamUtil.readLong(is);

			if (version >= 1) {
				boolean hasUndelSubjectIds = StreamUtil.readBoolean(is);

				if (hasUndelSubjectIds) {
					int szUndelSubjIds = StreamUtil.readInt(is);
					HashSet ids = new HashSet(szUndelSubjIds);
					for (int i = 0; i < szUndelSubjIds; i++) {
						ids.add(new Short(StreamUtil.readShort(is)));
					}
					ht.put(cid, new TrackedSubjectFilter(ids));
				}
			}
			return new Long(cid);
		}

		@Override
		public boolean hasFTMetaState() {
			return true;
		}

		/**
		 * Builds a save event from the replicated fields filled by readFromStream: recipients
		 * first, proxying clients after. Example: 2 recipients and 3 proxies give an array of 5
		 * with proxies at indexes 2 to 4. A single recipient goes at index 0 with proxies from 1.
		 */
		@Override
		public void updateFTMetaState(IFTEventProcessor ft)
				throws InterruptedException {
			// The list form covers recipients plus any proxies.
			if (m_replicatedRecipients != null) {
				int size = m_replicatedRecipients.length;
				if (m_replicatedProxyingRecipients != null) {
					size += m_replicatedProxyingRecipients.length;
				}

				long ids[] = new long[size];
				addIds(ids, m_replicatedRecipients, 0);
				if (m_replicatedProxyingRecipients != null) {
					addIds(ids, m_replicatedProxyingRecipients,
							m_replicatedRecipients.length);
				}
				MsgSaveEvt msdEvt = new MsgSaveEvt(
						m_msg.getGuarenteedTrackingNum(), ids);
				ft.addEventNoLog(msdEvt);
			} else if (m_replicatedProxyingRecipients != null) {

				// Single replicated recipient with proxies: one extra slot for the recipient.
				int size = m_replicatedProxyingRecipients.length;
				size++;

				long ids[] = new long[size];
				ids[0] = m_replicatedRecipient.longValue();

				addIds(ids, m_replicatedProxyingRecipients, 1);
				MsgSaveEvt msdEvt = new MsgSaveEvt(
						m_msg.getGuarenteedTrackingNum(), ids);
				ft.addEventNoLog(msdEvt);
			} else {
				// No proxies and a single recipient use the single-id event form.
				MsgSaveEvt msdEvt = new MsgSaveEvt(
						m_msg.getGuarenteedTrackingNum(),
						m_replicatedRecipient.longValue());
				ft.addEventNoLog(msdEvt);
			}
		}

		/**
		 * Copies client ids into targetIds starting at offset; the target must have room for all
		 * of them.
		 */
		private void addIds(long[] targetIds,
				BrokerDatabase.UndelClientInfo[] sourceIds, int offset) {
			for (int count = 0; count < sourceIds.length; count++) {
				targetIds[count + offset] = sourceIds[count].m_cid;
			}
		}

	}

	/**
	 * Deletes one tracked message, or one subject tracking entry, for a client. After the commit
	 * it tells the client's doubt manager if notify was asked and clears the pending delete
	 * registered by deleteMsg.
	 */
	public class MsgDeleteOp extends AbstractMsgSaverOp implements MsgSaverOp,
			IReplicateableSaverOp, ISaverPostProcessor {

		private long m_clientId;
		private IClientContext m_cc;
		private long m_tracking = -1;
		private boolean m_notify;
		private int m_size;
		private boolean m_syncPersist;
		private boolean m_subjectAck = false;
		private short m_subjectTracking = -1;

		MsgDeleteOp() {
		}

		/**
		 * Group members are resolved to the group context and its id; subject acks never notify.
		 */
		MsgDeleteOp(IClientContext cc, long tracking, int size, boolean notify,
				boolean syncPersist, boolean subjectAck, short subjectTracking) {
			if (cc.isGroupSubscriptionMember()) {
				m_cc = cc.getGroupSubscriptionCC();
			} else {
				m_cc = cc;
			}
			m_clientId = m_cc.getId();
			m_tracking = tracking;

			// subject acks never notify
			if (!subjectAck) {
				m_notify = notify;
			}
			m_size = size;
			m_syncPersist = syncPersist;

			m_subjectAck = subjectAck;
			m_subjectTracking = subjectTracking;

			setPostProcessor(this);
		}

		/**
		 * An unregistered client keeps the passed id and a null m_cc, which is safe here because
		 * m_notify stays false.
		 */
		MsgDeleteOp(long clientId, long tracking, int size, boolean syncPersist,
				boolean subjectAck, short subjectTracking) {

			m_clientId = clientId;

			// The lookup exception is expected for clients no longer registered.
			try {
				m_cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
				if (m_cc.isGroupSubscriptionMember()) {
					m_cc = m_cc.getGroupSubscriptionCC();
					m_clientId = m_cc.getId();
				}
			} catch (EClientNotRegistered ex) {
				// expected exception. Don't print stack.
			}
			m_tracking = tracking;
			m_notify = false;

			m_subjectAck = subjectAck;
			m_subjectTracking = subjectTracking;

			m_size = size;
			m_syncPersist = syncPersist;
			setPostProcessor(this);
		}

		/**
		 * Subject acks remove the subject tracking entry; other deletes remove the message row
		 * using the stored size.
		 */
		public void doit(BrokerDatabase db) throws EDatabaseException,
				EOperationCancelled {

			if (CALLBACK) {
				callback("Msg Deleted", 5, this);
			}

			if (DEBUG) {
				debug("deleting msg " + m_tracking + " for client " + m_clientId
						+ " subject ack: " + m_subjectTracking);
			}

			// Both branches count as one delete in the debug statistics.
			if (m_subjectAck) {
				db.delSubjecTracking(m_clientId, m_tracking, m_subjectTracking);
			} else {
				db.delMsg(m_clientId, m_tracking, m_size);
			}

			numDeletes++;
		}

		/**
		 * Runs after the commit, so the doubt manager and delete manager only hear of deletes that
		 * are durable.
		 */
		public void doPostProcessing() throws InterruptedException {
			if (m_notify) {
				m_cc.getGuarDoubtManager().msgDeleteDone(m_tracking);
			}

			// Removes the entry added by deleteMsg when syncPersist was set.
			if (m_syncPersist) {
				AgentRegistrar
						.getAgentRegistrar()
						.getDeleteMsgManager()
						.removePubSubDelete(m_tracking, m_clientId,
								m_subjectAck, m_subjectTracking);
			}
		}

		public String toString() {
			return "delete msg " + m_tracking + " for client " + m_clientId;
		}

		/**
		 * Only deletes queued with syncPersist are replicated.
		 */
		public boolean isReplicateable() {
			return m_syncPersist;
		}

		public byte getType() {
			return 5;
		}

		/**
		 * Layout: version 0, client id, tracking, size, subject-ack flag, then the subject
		 * tracking short only when the flag is set.
		 */
		public void writeToStream(OutputStream os) throws IOException {
			StreamUtil.writeByte(/* version */(byte) 0, os);

			StreamUtil.writeLong(m_clientId, os);
			StreamUtil.writeLong(m_tracking, os);
			StreamUtil.writeInt(m_size, os);

			if (m_subjectAck) {
				StreamUtil.writeBoolean(true, os);
				StreamUtil.writeShort(m_subjectTracking, os);
			} else {
				StreamUtil.writeBoolean(false, os);
			}
		}

		public void readFromStream(InputStream is) throws IOException {
			StreamUtil.readByte(is); // version

			m_clientId = StreamUtil.readLong(is);
			m_tracking = StreamUtil.readLong(is);
			m_size = StreamUtil.readInt(is);

			m_subjectAck = StreamUtil.readBoolean(is);
			if (m_subjectAck) {
				m_subjectTracking = StreamUtil.readShort(is);
			}
		}

		public int memsize() {
			return 0;
		}

		public int length() {
			// 22 bytes including the subject ack flag, plus 2 for a subject tracking short: 24 for
			// a subject ack.
			return (1 + 8 + 8 + 4 + 1) + (m_subjectAck ? 2 : 0);
		}

		@Override
		public long getMessageId() {
			return m_tracking;
		}

		public long getClientId() {
			return m_clientId;
		}

		public boolean isSubjectAck() {
			return m_subjectAck;
		}

		public short getSubjectTracking() {
			return m_subjectTracking;
		}
	}

	/**
	 * At least 1 even if the configured chunk size is zero or negative; passed as the size limit
	 * of one undelivered-info request.
	 */
	private static int s_cdiRequestMaxSize = Math.max(1,
			Config.REPLICATION_CHUNK_SIZE);

	/**
	 * Passed with the max size to getSyncUndelMessagesTx.
	 */
	private static int s_cdiRequestFixedSize = 37;

	// sends the undelivered message infos of a tracking range to the standby
	class ReplicateUndelMsgsOp extends AbstractMsgSaverOp implements MsgSaverOp,
			ISaverPostProcessor                 
	{

		/**
		 * Bounds of the tracking range whose undelivered infos are read in doit.
		 */
		private long m_minTrackingNumber;
		private long m_maxTrackingNumber;
		private BrokerJob m_job;

		ReplicateUndelMsgsOp(long minTrackingNumber, long maxTrackingNumber,
				BrokerJob job) {
			m_minTrackingNumber = minTrackingNumber;
			m_maxTrackingNumber = maxTrackingNumber;
			m_job = job;
			setPostProcessor(this);
		}

		/**
		 * Reads the undelivered infos for the range and sends them to the standby. The result
		 * posted to the job records the request and the highest message id sent, or completion
		 * when the range is empty, or an empty result after cancelling the job on failure. It uses
		 * the outer m_durSyncReplMgr, which initReplication sets.
		 */
		public void doit(BrokerDatabase db) throws EDatabaseException {
			if (CALLBACK) {
				callback("Replicate undel msgs", 10, this);
			}

			DurableMsgDynSyncer.ReplicatedUndelMsgInfo result = new DurableMsgDynSyncer.ReplicatedUndelMsgInfo();

			List undelInfo = null;
			// An interrupted read cancels the job and replies with the empty result.
			try {
				undelInfo = db
						.getIPubSubDbSyncSupport()
						.getSyncUndelMessagesTx( m_minTrackingNumber,
										 		 m_maxTrackingNumber, 
										 		 s_cdiRequestFixedSize,
										 		 s_cdiRequestMaxSize);
			} catch (InterruptedIOException e) {
				m_job.cancel();
				m_job.enqueueReply(result);
				return;
			}

			int resultSize = undelInfo.size();
			if (DEBUG) {
				debug("Replicating: " + resultSize + " elements");
			}

			// An empty list means the whole range has been replicated, handled in the else branch.
			if (resultSize > 0) {
				byte payload[] = FTMgramFactory
						.createReplicateUndelRequest_V2_Payload(undelInfo);

				try {
					if (DEBUG) {
						debug("Sending request to standby");
					}

					ReplicationManager.ReplicationRequest request = AgentRegistrar
							.getAgentRegistrar().getReplicationManager()
							.sendRequest("PUBSUB_DB_SYNC_EXCHANGE1", payload);
					// A null request means sending failed; the job is cancelled and gets the empty
					// result.
					if (request == null) {
						if (DEBUG) {
							debug("Request to standby failed!");
						}

						m_job.cancel();
						m_job.enqueueReply(result);

						return;
					} else {
						if (DEBUG) {
							debug("Infoming DurableMsgDynSync that request is complete");
						}
						// The highest id recorded is the message id of the last info in the list.
						result.m_request = request;

						long maxTrackingNumber = ((BrokerDatabase.ClientDeliveryInfo) undelInfo
								.get(resultSize - 1)).messageid;
						result.m_maxTrackingNumberReplicated = maxTrackingNumber;
						// Records the progress so later sync work knows how far the range got.
						m_durSyncReplMgr
								.setCurrentTrackingNum(maxTrackingNumber);
					}
				} catch (InterruptedException e) {
					// After an interrupt the job is cancelled, the flag is restored, and control
					// still reaches the enqueueReply below.
					m_job.cancel();
					Thread.currentThread().interrupt();
				}
			} else {
				// nothing left in the range
				result.m_isComplete = true;
				m_durSyncReplMgr.setUndelMsgsComplete();
			}

			// Reached on the success, empty-range and interrupted-send paths.
			m_job.enqueueReply(result);
		}

		public void doPostProcessing() throws InterruptedException {

		}

		@Override
		public String toString() {
			return "replicating UndelMsgs";
		}

		public boolean isReplicateable() {
			return false;
		}

	}

	/**
	 * Reads the subject-ack mappings of a client in the transaction and hands them to the client
	 * after the commit.
	 */
	class RetrieveSubjectAckTrackingsOp extends AbstractMsgSaverOp implements
			ISaverPostProcessor {

		IClientContext m_cc = null;
		long highestIndoubt;
		LongHashTable m_mappings = null;

		RetrieveSubjectAckTrackingsOp(IClientContext cc, long highestIndoubt) {
			this.highestIndoubt = highestIndoubt;
			m_cc = cc;
			setPostProcessor(this);
		}

		/**
		 * The lookup uses the group context's id for members but the outer m_db, not the database
		 * argument.
		 */
		public void doit(BrokerDatabase database) throws EDatabaseException {
			IClientContext cc = m_cc;
			if (m_cc.isGroupSubscriptionMember()) {
				cc = m_cc.getGroupSubscriptionCC();
			}
			m_mappings = m_db.retrieveSubjectAckMappings(cc.getId(),
					highestIndoubt);
		}

		/**
		 * The mappings are set on the context originally passed, even when the lookup used its
		 * group.
		 */
		public void doPostProcessing() throws InterruptedException {
			m_cc.setLegacySubjectAckMappings(m_mappings);
		}

		public boolean isReplicateable() {
			return false;
		}

	}

	// saves replicated undelivered message infos and requests the messages
	// missing in the local db
	class SaveUndelMsgsOp extends AbstractMsgSaverOp implements MsgSaverOp,
			ISaverPostProcessor {

		/**
		 * Undelivered-message infos received from the active broker.
		 */
		private List m_undelMsgs;
		private long m_replyTracking;
		private ReplicationManager m_replMgr;

		SaveUndelMsgsOp(List undelMsgs, long replyTracking) {
			m_undelMsgs = undelMsgs;
			m_replyTracking = replyTracking;
			m_replMgr = AgentRegistrar.getAgentRegistrar()
					.getReplicationManager();
			setPostProcessor(this);
		}

		/**
		 * For a non-empty list, collects the message ids not yet in the local database without
		 * duplicates, and replies to the active broker with those ids. It then saves the infos in
		 * the same transaction. A null or empty list sends no reply.
		 */
		public void doit(BrokerDatabase db) throws IOException {
			if (m_undelMsgs != null && !m_undelMsgs.isEmpty()) {
				if (CALLBACK) {
					callback("Saving syncd message", 9, new Integer(
							m_undelMsgs.size()));
				}

				// ids of messages missing in the local db
				ArrayList idsToRequest = new ArrayList();

				Iterator iter = m_undelMsgs.iterator();
				while (iter.hasNext()) {
					BrokerDatabase.ClientDeliveryInfo cdi = (BrokerDatabase.ClientDeliveryInfo) iter
							.next();

					Long tracking = new Long(cdi.messageid);

					boolean existsInDB = db
							.getIPubSubDbSyncSupport().mgamExistsTx(tracking);
					
					// The contains check keeps an id from being requested twice when several infos
					// name the same message.
					if (!existsInDB && !idsToRequest.contains(tracking)) {
						if (DEBUG) {
							debug("requesting pub/sub mgram, tracking = "
									+ tracking.longValue());
						}
						idsToRequest.add(tracking);
						if (CALLBACK) {
							callback("requesting pub/sub mgram, tracking = "
									+ tracking.longValue(), 3, null);
						}
					}
				}

				// The reply is sent before the infos are saved, so the active broker can start
				// sending the missing messages.
				m_replMgr.sendReply(m_replyTracking, FTMgramFactory
						.createReplicateUndelReplyPayload(idsToRequest));

				if (DEBUG) {
					debug("Saving replicated undelMsgs, count = "
							+ m_undelMsgs.size());
				}

				// Saves all infos, including those whose messages were requested above.
				db.getIPubSubDbSyncSupport().saveUndelMessagesTx( m_undelMsgs);
			}
		}

		public void doPostProcessing() throws InterruptedException {
		}

		@Override
		public String toString() {
			return "Saving replicated UndelMsgs, count = " + m_undelMsgs.size();
		}

		public boolean isReplicateable() {
			return false;
		}
	}

	/**
	 * Stores messages received from the active broker, one database save per message.
	 */
	class SaveReplicatedMsgsOp extends AbstractMsgSaverOp implements MsgSaverOp,
			ISaverPostProcessor {

		private List m_msgs;

		SaveReplicatedMsgsOp(List msgs) {
			m_msgs = msgs;
			setPostProcessor(this);
		}

		public void doit(BrokerDatabase db) throws IOException {
			Iterator mgramIter = m_msgs.iterator();
			while (mgramIter.hasNext()) {

				IMgram mgramToSave = (IMgram) mgramIter.next();
				// Each list element is a wrapper; the save uses the message it carries.
				mgramToSave = mgramToSave.getReplicatedMgramHandle()
						.getReplicatedMgram();

				if (CALLBACK) {
					callback("Message Replicated", 2, mgramToSave);
				}

				if (DEBUG) {
					debug("Saving replicated message: "
							+ mgramToSave.getGuarenteedTrackingNum());
				}
				// A failed save is only visible in the debug output; no exception is raised for
				// it.
				boolean success = db.getIPubSubDbSyncSupport().saveMgramTx(
						mgramToSave);
				if (DEBUG) {
					debug("Save success: " + success);
				}
			}
		}

		public void doPostProcessing() throws InterruptedException {
			// do nothing
		}

		@Override
		public String toString() {
			return "replicating Messages";
		}

		public boolean isReplicateable() {
			return false;
		}

	}

	// sends the requested messages to the standby in chunks
	class ReplicateMsgsOp extends AbstractMsgSaverOp implements MsgSaverOp,
			ISaverPostProcessor {
		/**
		 * Ids of the messages the standby requested.
		 */
		private List m_msgIds;
		private ReplicationManager m_replMgr;
		private boolean m_lastChunk;

		ReplicateMsgsOp(List msgIds, boolean lastChunk) {
			m_msgIds = msgIds;
			m_replMgr = AgentRegistrar.getAgentRegistrar()
					.getReplicationManager();
			m_lastChunk = lastChunk;
			setPostProcessor(this);
		}

		/**
		 * Loads each requested message and sends them to the standby in chunks. A chunk is sent
		 * synchronously as soon as the accumulated network length exceeds
		 * Config.REPLICATION_CHUNK_SIZE. Whatever remains is sent at the end with the last-chunk
		 * flag. Example with chunk size 100000 and messages of 60000 bytes: the second message
		 * makes 120000, so two go at once and the third goes at the end.
		 */
		public void doit(BrokerDatabase db) throws EDatabaseException {

			if (CALLBACK) {
				callback("Replicate Messages", 11, this);
			}

			LinkedList mgramList = null;

			// A null id list still sends the final chunk below, with no messages.
			if (m_msgIds != null) {
				Iterator mgramIter = m_msgIds.iterator();

				int size = 0;
				while (mgramIter.hasNext()) {

					Long idToReplicate = (Long) mgramIter.next();
					IMgram mgramToReplicate = null;
					try {
						mgramToReplicate = db.getIPubSubDbSyncSupport()
								.getMgramTx( idToReplicate);
					} catch (InterruptedIOException e) {
						// We got cancelled. There is no point in continuing the loop
						return;
					}

					// Ids not found in the database are skipped without error.
					if (mgramToReplicate != null) {
						size += mgramToReplicate.networkLength();

						if (mgramList == null) {
							mgramList = new LinkedList();
						}

						mgramList.add(MgramFactory.getMgramFactory()
								.buildReplicatedMgram(mgramToReplicate, true));

						// send a full chunk right away
						try {
							// Sent chunks are never marked last; the list and size restart after
							// each send.
							if (size > Config.REPLICATION_CHUNK_SIZE) {
								IMgram replicationOp = FTMgramFactory
										.createReplicateDurMgramsOp(false,
												mgramList);
								m_replMgr.replicateMgramSynchronously(replicationOp);
								mgramList = null;
								size = 0;								
							}
						} catch (InterruptedException e) {
							// We got cancelled. There is no point in continuing the loop
							Thread.currentThread().interrupt();
							return;
						}
					}
				}
			}

			// When the last chunk has no leftover messages, an empty last-chunk marker is still
			// sent.
			if (m_lastChunk && mgramList == null) {

				IMgram replicationOp = FTMgramFactory.createReplicateDurMgramsOp(m_lastChunk, null);
				m_replMgr.replicateMgram(replicationOp);

			} else {
				IMgram replicationOp = FTMgramFactory.createReplicateDurMgramsOp(m_lastChunk, mgramList);
				m_replMgr.replicateMgram(replicationOp);
			}
		}

		/**
		 * The end of dynamic sync is reported only after the last chunk's transaction has
		 * committed.
		 */
		public void doPostProcessing() throws InterruptedException 
		{
			if (m_lastChunk) {
				m_durSyncReplMgr.dynamicSyncComplete();
			}

		}

		@Override
		public String toString() {
			return "replicating Messages";
		}

		public boolean isReplicateable() {
			return false;
		}

	}

	/**
	 * Records the wrapper's target groups in the recipient for the message's tracking number, or
	 * for each sub message's number of a type 27 batch, recursing into each sub message.
	 */
	private static void updateRecipWithLBSTrackingInfo(IClientContext recip,
			IMgram m, LBSTrackingInfo lbsInfo) {
		if (m.getType() == 27) {
			Iterator it = m.getBatchHandle().getBatchIterator();
			while (it.hasNext()) {
				IMgram subMgram = (IMgram) it.next();
				updateRecipWithLBSTrackingInfo(recip, subMgram, lbsInfo);
			}
		} else {
			recip.addLBSWrapperInfo(m.getGuarenteedTrackingNum(),
					lbsInfo.getTargetGroups());
		}
	}

	// unwrap if LBS Wrapper is on. and set the from DB flag
	public static final IMgram removeLBSWrapper(IMgram m) {
		// Returns the message itself when it is not wrapped.
		IMgram unwrapped = m;

		// The unwrapped message is the first element of the wrapper's mgram list; it takes the
		// wrapper's from-DB flag and subject filters.
		if (GroupSubscriptions.isLBSWrappedMessage(m)) {
			unwrapped = (IMgram) m.getOperationHandle().getMgramList().get(0);
			unwrapped.getBrokerHandle().setFromDB(
					m.getBrokerHandle().isFromDB());
			// The successor flag is only ever raised here, never cleared.
			if (!unwrapped.isSuccessor() && m.isSuccessor()) {
				unwrapped.setSuccessor(true);
			}
			unwrapped.getBrokerHandle().setSubjectFilters(
					m.getBrokerHandle().getSubjectFilters());
		}
		return unwrapped;
	}

	/**
	 * A type 27 batch counts as set only when every sub message has database tracking; an empty
	 * batch returns true.
	 */
	private static final boolean isDbTrackingSet(IMgram m) {
		if (m.getType() != 27) {
			return m.getBrokerHandle().isDbTrackingSet();
		}

		Iterator it = m.getBatchHandle().getBatchIterator();
		IMgram subMgram = null;
		while (it.hasNext()) {
			subMgram = (IMgram) it.next();
			if (!subMgram.getBrokerHandle().isDbTrackingSet()) {
				return false;
			}
		}
		return true;
	}
}
