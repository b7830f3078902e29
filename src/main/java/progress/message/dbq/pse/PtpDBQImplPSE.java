/*
 * Stores point-to-point queue messages in an object database under three named roots: a set of
 * queues keyed by name, a set of messages keyed by Long id, and a counters object holding one
 * message id. Each message object is held both in its queue and in the message root, so a save
 * adds it to both and every delete removes it from both before destroying it. Methods either take
 * a lock themselves and commit when they write (init, deleteNonpersistentQMsgs, updateCounters),
 * or call checkUpdateLock and leave the commit to the caller's transaction. init must run first,
 * since it builds the operation contexts that every other method locks on and creates the counters
 * root if it is missing.
 */
package progress.message.dbq.pse;

import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.util.DuplicateKeyException;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.OSTreeSet;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import progress.message.broker.MgramSerializer;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IPtpDBQ;
import progress.message.dbsc.data.IDbData;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.dbsc.data.impl.DbQueueDataPSE;
import progress.message.dbsc.pse.pc.ptp.PSEQCounters;
import progress.message.dbsc.pse.pc.ptp.PSEQMessage;
import progress.message.dbsc.pse.pc.ptp.PSEQueue;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.EMgramFormatError;

public class PtpDBQImplPSE extends DBQPSEBase implements IPtpDBQ 
{
	
	/**
	 * Threshold on the summed getMsgSize of deleted messages in deleteNonpersistentQMsgs; once the
	 * running sum reaches it a commit is issued and the sum restarts at zero.
	 */
	public static final int DELETE_BATCH_SIZE = 10000000;
	private PSEBrokerDb m_pseDb = null;
	boolean DEBUG1 = false;

	
    /**
     * PtpDBQImplPSE constructor
     * @param pseDb broker database
     */
    public PtpDBQImplPSE(PSEBrokerDb pseDb)
    {
        super("PtpDBQImplPSE ");
		// Bit 0x40 of the inherited debug flags turns on the extra tracing guarded by DEBUG1
		// throughout the class.
		DEBUG1 = (debugFlags & 0x40) > 0;

        m_pseDb = pseDb;
    }
    
    /**
     * Initializes class
     * @throws EDatabaseException
     */
	public void init() throws EDatabaseException 
	{
		// The database context is fetched only once; calling init again reuses it but rebuilds all
		// three operation contexts.
		if (m_dbCtx == null)
			m_dbCtx = m_pseDb.getCtx(4);
		m_opCtxUpdate = new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);
		// Serializable reads back the id listings, enumerations and counter reads; the uncommitted
		// read context below is used only by the two non-transactional getQMgram lookups.
		m_opCtxRead = new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, m_dbCtx);
		m_opCtxDirtyRead = new OpContext(OpContext.OPTYPE_READ, OpContext.READ_UNCOMMITTED, m_dbCtx);
		acquireLock(m_opCtxUpdate);
		try {
			PSEQCounters qc = getRootQCounters();
			// The counters root is created and committed when absent so that getMaxAddedMessageId
			// and updateCounters find an object to read or modify.
			if (qc == null) {
				qc = new PSEQCounters();
				m_dbCtx.getDatabase().setRoot(m_pseDb.rootName("QCounters"), qc);
				commit();
			}
		} catch(ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		} finally {
			releaseLock(m_opCtxUpdate);
		}
	}
	
	private OSTreeSet getQueuesRoot()
	{
		return (OSTreeSet)m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("Queues"));
	}
	
	private OSTreeSet getQMessagesRoot()
	{
		return (OSTreeSet)m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("QMessages"));
	}
	
	private PSEQCounters getRootQCounters()
	{
		return (PSEQCounters)m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("QCounters"));
	}
	
	private PSEQueue getQueue(String qname)
	{
		return (PSEQueue) getQueuesRoot().getFromPrimaryIndex(qname);
	}
	
	private PSEQMessage getQMessage(long msg_id)
	{
		// Message root keys are Long objects, so the primitive id is boxed before the index
		// lookup.
		Long key = new Long(msg_id);
		return (PSEQMessage) getQMessagesRoot().getFromPrimaryIndex(key);
	}
	
	private void destroyQMessage(PSEQMessage msg)
	{
		// Destroy runs under the message's monitor so it cannot interleave with extractQMgram,
		// which checks isDestroyed under the same monitor.
		synchronized(msg) {
			ObjectStore.destroy((Object) msg);
		}
	}

	private IMgram extractQMgram(PSEQMessage msg)
	{
		IMgram mgram = null;
		String qname = null;
		// The queue name and body are read while holding the monitor because the object may be
		// destroyed once it is released.
		synchronized(msg) {
			if (ObjectStore.isDestroyed(msg))
				return null;
			qname = msg.getQueue().getQueueName();
			byte[] buf = msg.getMessageBody();
			ByteBufferInputStream bis = new ByteBufferInputStream(buf);
			try {
				MgramSerializer serializer = MgramSerializer.getMgramSerializer();
				// A failed unserialize is printed and swallowed, leaving mgram null, so callers
				// get null both for a destroyed message and for an unreadable body.
				mgram = serializer.unserialize(bis);
			} catch(IOException e) {
				e.printStackTrace();
			} catch(EMgramFormatError eerror) {
				eerror.printStackTrace();
			}
		}
		if (mgram != null) {
			// Messages rebuilt from storage are tagged with their local queue name and marked as
			// coming from the database.
			mgram.getBrokerHandle().setLocalQueueName(qname);
			mgram.getBrokerHandle().setFromDB(true);
		}
		return mgram;
	}
	
	/**
	 * Stores message associated with the queue.
	 * @param qname queue name
	 * @param message message that needs to be stores
	 * @return true true for success, false for failure.
	 * @throws EDatabaseException
	 * @throws IOException
	 */
	public boolean saveQMsg(String qname, IMgram message)
		throws EDatabaseException, IOException
	{
		// The guaranteed tracking number becomes the primary key in the message root and the key
		// within the queue.
		long msg_id = message.getGuarenteedTrackingNum();
		String debugInfo = null;
		if (DEBUG || DEBUG1)
			debugInfo = "qname = " + qname + ", msg_id = " + msg_id;
		if (DEBUG) debug("entering saveQMsg: " + debugInfo);
		// Expiration stays 0 for messages without a time-to-expire.
		long msg_exp = 0;
		if (message.isTTE()) 
			msg_exp = message.getTTE();
		//serialize the message for storing in the database
		int msgSize = message.serializedLength();
		ByteBufferOutputStream t = null;
		try {
			t = new ByteBufferOutputStream(msgSize);
			MgramSerializer serializer = MgramSerializer.getMgramSerializer();
			serializer.serialize(t, message, false);
		} catch(IOException e) {
			e.printStackTrace();
			throw e;
		}
		// Traces the case where the serializer wrote more bytes than serializedLength predicted
		// for the buffer.
		if (DEBUG1 &&
			msgSize < t.size())
			debug("saveQMsg: " + debugInfo + 
				", message.serializedLength() = " + msgSize +
				", written to Db = " + t.size() + 
				", enqueuedSize = " + message.getEnqueuedSize());

		boolean saved = false;
		// The caller must already hold the update lock; nothing here commits, so the insert
		// becomes durable only with the caller's commit.
		checkUpdateLock();
		try {
			PSEQueue q = getQueue(qname);
			// A queue object is created and added to the queue root the first time a message is
			// saved for that name.
			if (q == null) {
				q = new PSEQueue(qname, m_dbCtx.getDatabase());
				getQueuesRoot().add(q);
			}
			PSEQMessage msg = new PSEQMessage(
				msg_id, msg_exp, message.getEnqueuedSize(),
				message.getPriority(),
				message.isJMSPersistent() && !message.isNonPersistentReplicated(),
				message.isSuccessor(), q, t.getBuffer());
			boolean addedToQueue = false;
			boolean addedToQMessages = false;
			// A DuplicateKeyException from either add is logged and ignored; if the queue add
			// throws, the message-root add is skipped.
			try {
				addedToQueue = q.addMessage(msg);
				addedToQMessages = getQMessagesRoot().add(msg);
			} catch(DuplicateKeyException dke) {
				if (DEBUG1) debug("saveQMsg: Ignoring unique constraint error: " + debugInfo);
			}
			// Migration into the database and eviction happen only when at least one of the two
			// adds succeeded.
			if (addedToQueue || addedToQMessages) {
				ObjectStore.migrate(msg, m_dbCtx.getDatabase(), false);
				ObjectStore.evict(msg, 3);
			}
			// A duplicate still counts as saved; saved stays false only when an
			// ObjectStoreException reaches the handler.
			saved = true;
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		}
		return saved;
	}
	
	/**
	 * Gets queue's message 
	 * @param qname queue name
	 * @param msg_id message id
	 * @return IMgram
	 * @throws EDatabaseException
	 */
	public IMgram getQMgram(String qname, long msg_id)
		throws EDatabaseException
	{
		String debugInfo = null;
		if (DEBUG || DEBUG1)
			debugInfo = "qname = " + qname + ", msg_id = " + msg_id;
		if (DEBUG) debug("entering getQMgram: " + debugInfo);
		IMgram mgram = null;
		// Uncommitted reads let this lookup see messages another update context has not yet
		// committed; the finally block releases the lock on the early returns too.
		acquireLock(m_opCtxDirtyRead);
		try {
			PSEQueue q = getQueue(qname);
			if (q == null) {
				if (DEBUG1) debug("getQMgram: queue not found: " + debugInfo);
				return null;
			}
			PSEQMessage msg = q.getMessage(msg_id);
			if (msg == null) {
				if (DEBUG1) debug("getQMgram: msg not found in queue: " + debugInfo);
				return null;
			}
			mgram = extractQMgram(msg); 
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		} finally {
			releaseLock(m_opCtxDirtyRead);
		}
		return mgram;
	}
	
	/**
	 * Gets queue's message but within scope of transaction.
	 * @param qname queue name
	 * @param msg_id message id
	 * @return IMgram
	 * @throws EDatabaseException
	 */
	public IMgram getQMgramTx(String qname, long msg_id)
		throws EDatabaseException
	{
		String debugInfo = null;
		if (DEBUG || DEBUG1)
			debugInfo = "qname = " + qname + ", msg_id = " + msg_id;
		if (DEBUG) debug("entering getQMgramTx: " + debugInfo);
		IMgram mgram = null;
		// Runs inside the caller's update transaction, so it sees that transaction's uncommitted
		// changes and releases no lock.
		checkUpdateLock();
		try {
			PSEQueue q = getQueue(qname);
			if (q == null) {
				if (DEBUG1) debug("getQMgramTx: queue not found: " + debugInfo);
				return null;
			}
			PSEQMessage msg = q.getMessage(msg_id);
			if (msg == null) {
				if (DEBUG1) debug("getQMgramTx: msg not found in queue: " + debugInfo);
				return null;
			}
			mgram = extractQMgram(msg);
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		}
		return mgram;
	}
	
	/**
	 * Gets queue's message
	 * @param msg_id message id
	 * @return IMgram
	 */
	public IMgram getQMgram(long msg_id)
		throws EDatabaseException
	{
		String debugInfo = null;
		if (DEBUG || DEBUG1)
			debugInfo = "msg_id = " + msg_id;
		if (DEBUG) debug("entering getQMgram: " + debugInfo);
		IMgram mgram = null;
		acquireLock(m_opCtxDirtyRead);
		try {
			// Looks the id up directly in the message root, so no queue name is needed.
			PSEQMessage msg = getQMessage(msg_id);
			if (msg == null) {
				if (DEBUG1) debug("getQMgram: msg not found: " + debugInfo);
				return null;
			}
			mgram = extractQMgram(msg);
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		} finally {
			releaseLock(m_opCtxDirtyRead);
		}
		return mgram;
	}
	
	/**
	 * Deletes queue's message
	 * @param qname queue name
	 * @param msg_id message id
	 * @throws EDatabaseException
	 */
	public void deleteQMsg(String qname, long msg_id)
		throws EDatabaseException
	{
		String debugInfo = null;
		if (DEBUG || DEBUG1)
			debugInfo = "qname = " + qname + ", msg_id = " + msg_id;
		if (DEBUG) debug("entering deleteQMsg: " + debugInfo);
		checkUpdateLock();
		try {
			PSEQueue q = getQueue(qname);
			if (q == null) {
				if (DEBUG1) debug("deleteQMsg: queue not found: " + debugInfo);
				return;
			}
			PSEQMessage msg = q.getMessage(msg_id);
			if (msg == null) {
				if (DEBUG1) debug("deleteQMsg: msg not found in queue: " + debugInfo);
				return;
			}
			// The message is unlinked from both collections before it is destroyed so neither set
			// keeps a reference to a destroyed object.
			getQMessagesRoot().remove(msg);
			q.removeMessage(msg);
			destroyQMessage(msg);
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		}
	}
	
	/**
	 * Deletes queue's message for a given message id
	 * @param msg_id message id
	 * @throws EDatabaseException
	 */
	public void deleteQMsg(long msg_id)
		throws EDatabaseException
	{
		String debugInfo = null;
		if (DEBUG || DEBUG1)
			debugInfo = "msg_id = " + msg_id;
		if (DEBUG) debug("entering deleteQMsg: " + debugInfo);
		checkUpdateLock();
		try {
			PSEQMessage msg = getQMessage(msg_id);
			if (msg == null) {
				if (DEBUG1) debug("deleteQMsg: msg not found: " + debugInfo);
				return;
			}
			getQMessagesRoot().remove(msg);
			// The owning queue is found through the message's back-reference rather than by name.
			msg.getQueue().removeMessage(msg);
			destroyQMessage(msg);
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		}
	}
	
	/**
	 * Deletes all queue's messages
	 * @param qname queue name
	 * @throws EDatabaseException
	 */
	public void deleteQMsgs(String qname)
		throws EDatabaseException
	{
		String debugInfo = null;
		if (DEBUG || DEBUG1)
			debugInfo = "qname = " + qname;
		if (DEBUG) debug("entering deleteQMsgs: " + debugInfo);
		checkUpdateLock();
		try {
			PSEQueue q = getQueue(qname);
			if (q == null) {
				if (DEBUG1) debug("deleteQMsgs: queue not found: " + debugInfo);
				return;
			}
			//delete all messages on queue
			for( Iterator it = q.getMessageIterator(); it.hasNext(); ) {
				PSEQMessage msg = (PSEQMessage)it.next();
				// Removal goes through the iterator so the walk over the queue's messages can
				// continue.
				it.remove();
				getQMessagesRoot().remove(msg);
				destroyQMessage(msg);
			}
			//delete the queue
			getQueuesRoot().remove(q);
			ObjectStore.destroy((Object) q);
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		}
	}
	
	/**
	 * Deletes all non-persistent entries 
	 * @return count of deleted messages.
	 * @throws EDatabaseException
	 */
	public int deleteNonpersistentQMsgs()
		throws EDatabaseException
	{
		if (DEBUG) debug("entering deleteNonPersistentQMsgs");
		int msg_count = 0;
		// Unlike the other deletes this takes its own update lock and commits, so it must not be
		// called inside a caller's open transaction.
		acquireLock(m_opCtxUpdate);
		try {
			//delete all non-persistent messages, committing in batches
			int batch_size = 0;
			for( Iterator it = getQMessagesRoot().iterator(); it.hasNext(); ) {
				PSEQMessage msg = (PSEQMessage)it.next();
				if (!msg.getPersistent()) {
					msg_count++;
					batch_size += msg.getMsgSize();
					it.remove();
					msg.getQueue().removeMessage(msg);
					destroyQMessage(msg);
					// Example: messages of 4,000,000 bytes each give a sum of 12,000,000 after the
					// third, which reaches the threshold, commits and resets the sum.
					if (batch_size >= DELETE_BATCH_SIZE) {
						commit();
						batch_size = 0;
					}
				}
			}
			// Commits whatever was deleted after the last batch commit, or nothing if no message
			// matched.
			commit();
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		} finally {
			releaseLock(m_opCtxUpdate);
		}
		if (DEBUG1) debug("returning from deleteNonpersistentQMsgs: msg_count = " + msg_count);
		return msg_count;
	}
	
	/**
	 * Gets messages IDs for a given queue.
	 * @param qname queue name 
	 * @return LongHashTable
	 * @throws EDatabaseException
	 */
	public LongHashTable getMessageIDsInQueue(String qname)
		throws EDatabaseException
	{
		String debugInfo = null;
		if (DEBUG || DEBUG1)
			debugInfo = "qname = " + qname;
		if (DEBUG) debug("entering getMessageIDsInQueue: " + debugInfo);
		// An unknown queue yields an empty table; for each message, key and value are the same
		// Long id.
		LongHashTable ids = new LongHashTable();
		acquireLock(m_opCtxRead);
		try {
			PSEQueue q = getQueue(qname);
			if (q == null) {
				if (DEBUG1) debug("getMessageIDsInQueue: queue not found: " + debugInfo);
			} else {
				for(Iterator it = q.getMessageIterator(); it.hasNext(); ) {
					PSEQMessage msg = (PSEQMessage)it.next();
					Long id = new Long(msg.getMessageId());
					ids.put(id, id);
				}
			}
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		} finally {
			releaseLock(m_opCtxRead);
		}
		return ids;
	}
	
	/**
	 * Gets messages in a form of map. The key is the message id.
	 * @return java.util.TreeMap
	 * @throws EDatabaseException
	 */	
	public TreeMap getAllQMessageIds()
		throws EDatabaseException
	{
		if (DEBUG) debug("entering getAllQMessageIds");
		TreeMap ids = new TreeMap();
		acquireLock(m_opCtxRead);
		try {
			// The index iterator is advanced before each currentKey read; ids come in primary-key
			// order and are stored as both key and value.
			IndexIterator it = getQMessagesRoot().primaryIndexIterator();
			while(it.hasNext()) {
				it.advance();
				Long id = (Long)it.currentKey();
				ids.put(id, id);
			}
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		} finally {
			releaseLock(m_opCtxRead);
		}
		return ids;
	}
	
    /**
     * Gets max added message id 
     * @return Long max message id
     * @throws EDatabaseException
     */
	public Long getMaxAddedMessageId()
		throws EDatabaseException
	{
		if (DEBUG) debug("entering getMaxMessageId");
		Long max = null;
		acquireLock(m_opCtxRead);
		try {
			// Reads the id recorded in the counters root by updateCounters, not the largest id
			// actually stored in the message root.
			max = new Long(getRootQCounters().getMessageId());
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		} finally {
			releaseLock(m_opCtxRead);
		}
		if (DEBUG1) debug("returning from getMaxMessageId: max = " + max);
		return max;
	}
	
    /**
     * Gets max and min stored message ids 
     * @return Long[] max message id at index 0, min message id at index 1
     * @throws EDatabaseException
     */
	public Long[] getMaxMinMessageIds()
		throws EDatabaseException
	{
		if (DEBUG) debug("entering getMaxMinMessageIds");
		Long[] result = new Long[2];
		checkUpdateLock();
		try {
			// Index 0 holds the largest and index 1 the smallest primary key of the message root.
			result[0] = (Long)getQMessagesRoot().getMaxPrimaryKey();
			result[1] = (Long)getQMessagesRoot().getMinPrimaryKey();
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		}
		if (DEBUG1) debug("returning from getMaxMinMessageIds: max = " + result[0] + 
			", min = " + result[1]);
		return result;
	}
	
	/**
	 * Updates counters table. 
	 * @param messageId message id
	 * @throws EDatabaseException
	 */
	public void updateCounters(long messageId)
		throws EDatabaseException
	{
		if (DEBUG) debug("updateCounters starting; messageId = "+messageId);
		acquireLock(m_opCtxUpdate);
		try {
			// Sets the counter and commits under its own update lock; updateCountersTx below
			// leaves the commit to the caller.
			getRootQCounters().setMessageId(messageId);
			commit();
		} catch(ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		} finally {
			releaseLock(m_opCtxUpdate);
		}
	}
	
	/**
	 * Updates counters table within transaction. 
	 * @param messageId message id
	 * @throws EDatabaseException
	 */
	public void updateCountersTx(long messageId)
		throws EDatabaseException
	{
		if (DEBUG) debug("updateCounters starting; messageId = "+messageId);
		checkUpdateLock();
		try {
			getRootQCounters().setMessageId(messageId);
		} catch(ObjectStoreException e) {
			m_dbCtx.handlePSEException(e);
		}
	}
	
	/**
	 * Gets up to count message ids starting at from and not above to,
	 * within the current transaction. 
	 * @param from first message id
	 * @param to last message id
	 * @param count maximum number of ids
	 * @return java.util.TreeMap
	 * @throws EDatabaseException
	 */
	public TreeMap getMessageIdsTx(long from, long to, int count)
		throws EDatabaseException
	{
		if (DEBUG) debug("entering getMessageIdsTx: " + 
			"from = " + from +
			", to = " +  to +
			", count = " + count);
		checkUpdateLock();
		return getMessageIdsInternal(from, to, count);
	}
	
	/**
	 * Gets up to count message ids starting at from and not above to. 
	 * @param from first message id
	 * @param to last message id
	 * @param count maximum number of ids
	 * @return java.util.TreeMap
	 * @throws EDatabaseException
	 */
	public TreeMap getMessageIds(long from, long to, int count)
		throws EDatabaseException
	{
		if (DEBUG) debug("entering getMessageIds: " + 
			"from = " + from +
			", to = " +  to +
			", count = " + count);
		acquireLock(m_opCtxRead);
		try {
			return getMessageIdsInternal(from, to, count);
		} finally {
			releaseLock(m_opCtxRead);
		}
	}

	private TreeMap getMessageIdsInternal(long from, long to, int count)
		throws EDatabaseException
	{
		TreeMap ids = new TreeMap();
		try {
			// The walk starts at from in the message root's primary index and is bounded both by
			// count and by to.
			IndexIterator it = getQMessagesRoot().primaryIndexIterator(new Long(from));
			int idCount = 0;
			while(it.hasNext() && idCount < count) {
				// The counter rises before the to check, so a key above to uses up a slot but ends
				// the loop anyway. Example: from=5, to=8, count=3 over keys 5, 6, 9 returns {5,
				// 6}; count of 0 or less returns an empty map.
				idCount++;
				it.advance();
				Long id = (Long)it.currentKey();
				if (id.longValue() > to)
					break;
				ids.put(id, id);
			}
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		}
		return ids;
	}
	
	/**
	 * Deletes messages with ids in range from to, inclusive.
	 * @param from
	 * @param to
	 * @return int
	 * @throws EDatabaseException
	 */
	public int deleteQMsgs(long from, long to)
		throws EDatabaseException
	{
		if (DEBUG) debug("entering deleteQMsgs: from = " + from + ", to = " + to);
		int msg_count = 0;
		checkUpdateLock();
		try {
			IndexIterator it = getQMessagesRoot().primaryIndexIterator(new Long(from));
			while(it.hasNext()) {
				// Here next() yields the message object, and its id is compared against to, since
				// the walk is in ascending id order.
				PSEQMessage msg = (PSEQMessage)it.next();
				long idValue = msg.getMessageId();
				if (idValue > to)
					break;
				// Iterator removal unlinks the message from the message root before it is detached
				// from its queue and destroyed; nothing commits here.
				it.remove();
				msg.getQueue().removeMessage(msg);
				destroyQMessage(msg);
				msg_count++;
			}
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		}
		if (DEBUG) debug("returning from deleteQMsgs: msg_count = " + msg_count);
		return msg_count;
	}
	
	/**
	 * Gets Q message data for a given message id 
	 * @param id message id
	 * @return IDbQMsgData
	 * @throws EDatabaseException
	 */
	public IDbQMsgData getQueueMsgData(long id) throws EDatabaseException
	{
		if (DEBUG) debug("entering getQMsgData: " + "id= "+id);
		IDbQMsgData qmsgData = null;
		acquireLock(m_opCtxRead);
		try {
			PSEQMessage msg = getQMessage(id);
			if (msg == null) {
				if (DEBUG1) debug("deleteQMsg: msg not found: " + id);
				return qmsgData;
			}
			// Unlike the per-queue enumeration, this result carries the owning queue's name.
			qmsgData = new DbQMsgData(
				id, msg.getMsgSize(), msg.getExpiration(),
				msg.getPriority(), msg.getPersistent(),
				msg.getRedelivery(), msg.getQueue().getQueueName());
		} catch(ObjectStoreException ose) {
			m_dbCtx.handlePSEException(ose);
		} finally {
			releaseLock(m_opCtxRead);
		}
		return qmsgData;
	}
	
	/**
	 * Gets queues enumeration 
	 * @return IDbDataEnum
	 * @throws EDatabaseException
	 */
	public IDbDataEnum getQueuesDbDataEnum() throws EDatabaseException
	{
		if (DEBUG) debug("entering getQueuesDbDataEnum");
		return new QueuesDbDataEnum();
	}
	
	/**
	 * The queue-root iterator is created under a read lock that is released at once;
	 * hasMoreElements and nextElement each re-acquire and release it around their single step.
	 */
	class QueuesDbDataEnum implements IDbDataEnum
	{
		private Iterator m_QueueIterator = null;
		
		public QueuesDbDataEnum() throws EDatabaseException
		{
			acquireLock(m_opCtxRead);
			try {
				m_QueueIterator = getQueuesRoot().iterator();
			} catch(ObjectStoreException ose) {
				m_dbCtx.handlePSEException(ose);
			} finally {
				releaseLock(m_opCtxRead);
			}
		}
		
		public boolean hasMoreElements() throws EDatabaseException
		{
			if (m_QueueIterator == null)
				return false;
			boolean hasMore = false;
			acquireLock(m_opCtxRead);
			try {
				hasMore = m_QueueIterator.hasNext();
			} catch(ObjectStoreException ose) {
				m_dbCtx.handlePSEException(ose);
			} finally {
				releaseLock(m_opCtxRead);
			}
			return hasMore;
		}
		
		public IDbData nextElement() throws EDatabaseException
		{
			IDbQueueData queueData = null;
			acquireLock(m_opCtxRead);
			try {
				PSEQueue nextQueue = (PSEQueue)m_QueueIterator.next();
				queueData = new DbQueueDataPSE(nextQueue.getQueueName());
			} catch(ObjectStoreException ose) {
				m_dbCtx.handlePSEException(ose);
			} finally {
				releaseLock(m_opCtxRead);
			}
			return queueData;
		}
		
		public void close()
		{
			// After close, hasMoreElements returns false because the iterator is null.
			m_QueueIterator = null;
		}
	}
	
	/**
	 * Gets messages enumeration for a given queue
	 * @param queueData queue data
	 * @return IDbDataEnum 
	 * @throws EDatabaseException
	 */
	public IDbDataEnum getQMsgsDbDataEnum(IDbQueueData queueData) throws EDatabaseException
	{
		if (DEBUG) debug("entering getQMsgsDbDataEnum");
		return new QMsgsDbDataEnum(queueData);
	}
	
	/**
	 * Holds the read lock from construction until close, so a caller that stops iterating before
	 * the end must call close to release it.
	 */
	class QMsgsDbDataEnum implements IDbDataEnum
	{
		private Iterator m_QMsgIterator = null;
		
		public QMsgsDbDataEnum(IDbQueueData queueData) throws EDatabaseException
		{
			//leave lock acquired until class is closed or destroyed.
			acquireLock(m_opCtxRead);
			try {
				PSEQueue q = getQueue(queueData.getQueueName());
				if (q != null)
					m_QMsgIterator = q.getMessageIterator();
				else
					close();
			} catch(ObjectStoreException ose) {
				close();
				m_dbCtx.handlePSEException(ose);
			}
		}
		
		public boolean hasMoreElements() throws EDatabaseException
		{
			if (m_QMsgIterator == null)
				return false;
			try {
				if (m_QMsgIterator.hasNext())
					return true;
			} catch(ObjectStoreException ose) {
				close();
				m_dbCtx.handlePSEException(ose);
			}
			// Reaching the end closes the enumeration automatically, releasing the read lock.
			close();
			return false;
		}
		
		public IDbData nextElement() throws EDatabaseException
		{
			IDbQMsgData msgData = null;
			try {
				PSEQMessage msg = (PSEQMessage)m_QMsgIterator.next();
				// Built without a queue name, since the caller already supplied the queue.
				msgData = new DbQMsgData(
					msg.getMessageId(), msg.getMsgSize(), msg.getExpiration(), 
					msg.getPriority(), msg.getPersistent(), msg.getRedelivery());
			} catch(ObjectStoreException ose) {
				close();
				m_dbCtx.handlePSEException(ose);
			}
			return msgData;
		}
		

		public void close()
		{
			m_QMsgIterator = null;
			releaseLock(m_opCtxRead);
		}
	}
}
