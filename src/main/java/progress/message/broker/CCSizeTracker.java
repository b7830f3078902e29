package progress.message.broker;

import progress.message.broker.durable.ECounterFrozenException;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

// Tracks the count and size of a client context's restorable messages, and
// adds the messages held in memory by the CC when asked for totals.
// Restorable count and size are updated per message, except for messages in
// the range of a pending query, which are accounted for as a group when the
// query result arrives. Three variables are involved:
//      m_maxMessageIdToQuery - if the query is for range id1-id2, then id2
//      m_maxQueriedMessageId - the highest message id covered by the last
//                            query update
//      m_maxMessageIdToSkip - messages up to this id were already accounted
//                            for and are ignored
//
// While a query is pending, messages with an id above m_maxQueriedMessageId
// and up to m_maxMessageIdToQuery are not accounted for individually.

public class CCSizeTracker extends DebugObject implements ICCSizeTracker {

    private IClientContext m_cc;
    private long m_messageRestorableCount;
    private long m_messageRestorableSize;
    private boolean m_queryPending;
    // highest message id covered by the last query update
    private long m_maxQueriedMessageId = -1;
    private long m_maxMessageIdToQuery = -1;

    // messages with an id up to this value are already accounted for
    private long m_maxMessageIdToSkip = -1;
    private boolean m_isRecovered = false;
    private boolean m_isFrozen = false;

    CCSizeTracker(IClientContext cc) {
	super(DebugState.GLOBAL_DEBUG_ON ? "CCSizeTracker " + cc : null);
	m_cc = cc;

	if (checkDebugFlags(64)) {
	    this.debug("*****************Created");
	}
    }

    public IClientContext getCC() {
	return m_cc;
    }

    public void setCC(IClientContext cc) {
	m_cc = cc;
    }

    /**
     * Adds and removes of in-memory messages are not counted here. In-memory totals are read from
     * the CC's out queue in getMessageCountAndSize.
     */
    public void messageAdded(int count,int size) {}
    public void messageRemoved(int count,int size){}

    /**
     * Once frozen, every later save, delete or query update throws ECounterFrozenException.
     * Nothing in this class unfreezes the tracker.
     */
    public synchronized void freeze() {
	m_isFrozen = true;
    }

    public synchronized void messageSaved(int oldSize,int newSize, long trackingNum)
	throws ECounterFrozenException {
	// oldSize is not used

	if (m_isFrozen) {
	    throw new ECounterFrozenException();
	}

	// While a query is pending, a message above the last queried id and up to the query's upper
	// bound is counted by the query result, so it is skipped here. With m_maxQueriedMessageId 100
	// and m_maxMessageIdToQuery 200, tracking number 150 is left to updateQueryMsgs, while 90 and
	// 250 are counted now.
	if (m_queryPending && (trackingNum > m_maxQueriedMessageId) && (trackingNum <= m_maxMessageIdToQuery)) {
	    if (DEBUG) {
		this.debug("Not accounting for TrkNum: " + trackingNum + " with size: " + newSize);
	    }
	    return;
	}
	// Ids at or below the bound given to reset(long) were already accounted for, so counting them
	// again would double them.
	if (trackingNum <= m_maxMessageIdToSkip) {
	    return;
	}

	m_messageRestorableCount++;
	m_messageRestorableSize += newSize;

	if (DEBUG) {
	    this.debug("Message saved, DbCount:" + m_messageRestorableCount + ", DbSize:" + m_messageRestorableSize 
		       + ", TrkNum: " + trackingNum);
	}
    }

    // if there is a query pending that is bigger than tid, and results have
    // not been returned yet, it is pending. If it is pending and will return messages
    // and include this one, then this one should not be counted, as exactly one count/size
    // will be combined for all messages returned
    public synchronized void messageProxySaved(int size, long trackingNum) throws ECounterFrozenException {
	if (m_isFrozen) {
	    throw new ECounterFrozenException();
	}

	if (m_queryPending && (trackingNum > m_maxQueriedMessageId) && (trackingNum <= m_maxMessageIdToQuery)) {
	    if (DEBUG) {
		this.debug("Not accounting for TrkNum: " + trackingNum +
	" with size: " + size);
	    }
	    return;
	}
	if (trackingNum <= m_maxMessageIdToSkip) {
	    return;
	}

	m_messageRestorableCount++;
	m_messageRestorableSize += size;
    }

    public synchronized void messageDeleted(int size, long trackingNum) throws ECounterFrozenException {
	if (m_isFrozen) {
	    throw new ECounterFrozenException();
	}

	if (m_queryPending && (trackingNum > m_maxQueriedMessageId) && (trackingNum <= m_maxMessageIdToQuery)) {
	    if (DEBUG) {
		this.debug("Not accounting for TrkNum: " + trackingNum +
	" with size: " + size);
	    }
	    return;
	}
	if (trackingNum <= m_maxMessageIdToSkip) {
	    return;
	}

	// The count can drop below zero. That is only reported under debug flag 64 and is never
	// corrected.
	m_messageRestorableCount--;
	m_messageRestorableSize -= size;

	if (DEBUG) {
	    this.debug("MessageDeleted, DbCount:" + m_messageRestorableCount + ", DbSize:" + m_messageRestorableSize
		       + ", TrkNum: " + trackingNum);
	}
	if (checkDebugFlags(64)) {
	    if (m_messageRestorableCount < 0) {
		this.debug("messageDeleted: *****Negative dbcount count  dbCount= " + m_messageRestorableCount + " dbSize= " + m_messageRestorableSize);
	    }
	}
    }

    public synchronized long getRestorableMessageCount() {
	return m_messageRestorableCount;
    }

    public synchronized long getRestorableMessageSize() {
	return m_messageRestorableSize;
    }

    /**
     * Adds one combined count and size for every message the query returned. It raises
     * m_maxQueriedMessageId, so messages at or below the new value are counted one by one again.
     * Throws EAssertFailure unless a query is pending.
     */
    public synchronized void updateQueryMsgs(long size, long count,
					     long maxQueriedMessageId)
	throws ECounterFrozenException
    {
	if (m_isFrozen) {
	    throw new ECounterFrozenException();
	}

	if (!m_queryPending) {
	    throw new EAssertFailure("Attempt to update query count/size while not" +
	" in query state!");
	}
	m_messageRestorableCount += count;
	m_messageRestorableSize += size;
	m_maxQueriedMessageId = maxQueriedMessageId;
	if (DEBUG) {
	    this.debug("Message query update, Count:" + m_messageRestorableCount + ", Size:" + m_messageRestorableSize
		       + ", Max queried message id: " + m_maxQueriedMessageId + 
		       ", Max message id: " + m_maxMessageIdToQuery);
	}
    }

    // maxMessageId is the upper end of the range being queried
    public synchronized void setQueryPending(boolean value, long maxMessageId) {
	// Clearing the pending flag also replaces the upper bound. m_maxQueriedMessageId is left
	// unchanged.
	m_queryPending = value;
	m_maxMessageIdToQuery = maxMessageId;
    }

    public synchronized boolean isQueryPending() { return m_queryPending; }

    public long getMessageCount() {
	long[] result = getMessageCountAndSize();
	return result[0];
    }

    public long getMessageSize() {
	long[] result = getMessageCountAndSize();
	return result[1];
    }

    /**
     * Returns {count, size}. While a query is pending both entries are -1, because the restorable
     * totals stay incomplete until the result arrives.
     */
    public long[] getMessageCountAndSize() {
	long ct = 0;
	long size = 0;
	long[] result = new long[2];

	synchronized(this) {
	    if (m_queryPending) {
	result[0] = -1;
	result[1] = -1;
	return result;
	    }
	}

        // Locks are taken as the CC's sync object, then this tracker. The pending check above
        // holds only this tracker's lock and releases it first. Code holding this lock must not
        // then take the CC's sync object, or the two orders could deadlock.
        synchronized(m_cc.getSyncObj()) {
	    // add up the messages held in memory by the CC
	    ClientContextMgramQueue ccmq = m_cc.getOutQueue();
	    long[] dat1 = ccmq.getCountSizePendingQMsgs();
	    long[] dat2 = ccmq.getCountSizePendingGuars(m_cc.hasMsgsInDb(), true);
	    long[] dat3 = ccmq.getCountSizeOutgoingMsgs(true, true);
	    long[] dat4 = ccmq.getCountSizePendingReconnectGuars(m_cc.hasMsgsInDb(), true);
	    // In-memory total is pending queue, pending guaranteed, outgoing and pending reconnect
	    // guaranteed messages. Restorable totals are added under both locks.
	    ct = dat1[0] + dat2[0] + dat3[0] + dat4[0];
	    size = dat1[1] + dat2[1] + dat3[1] + dat4[1];

	    synchronized(this) {
		result[0] = m_messageRestorableCount + ct;
		result[1] = m_messageRestorableSize + size;
	    }
	}
	if (checkDebugFlags(64)) {
	    this.debug("getMessageCountAndSize: totCt = " + result[0] + " totSize= " + result[1] + " ccCount= " + ct + " ccSize= " + size + " dbCount= " + m_messageRestorableCount + " dbSize= " + m_messageRestorableSize);
	}
	return result;
    }
    /**
     * Also clears the skip bound, so every later message id is counted again. Pending query state
     * is untouched.
     */
    public synchronized void reset() {
	if (checkDebugFlags(64)) {
	    this.debug("**reset: oldValues are:  dbCount= " + m_messageRestorableCount + " dbSize= " + m_messageRestorableSize);
	}
	m_messageRestorableCount = 0;
	m_messageRestorableSize = 0;
	m_maxMessageIdToSkip = -1;
    }

    /**
     * For example, after reset(500) a save of id 480 is ignored and one of id 510 is counted.
     */
    public synchronized void reset(long maxIdToSkip) {
	if (checkDebugFlags(64)) {
	    this.debug("**reset w. id: oldValues are:  dbCount= " + m_messageRestorableCount + " dbSize= " + m_messageRestorableSize);
	}
	m_messageRestorableCount = 0;
	m_messageRestorableSize = 0;
	m_maxMessageIdToSkip = maxIdToSkip;;
    }

    /**
     * Adds to the current totals instead of replacing them, so counts made before recovery are
     * kept.
     */
    public synchronized void recover(long count, long size) {
	m_messageRestorableCount += count;
	m_messageRestorableSize += size;
	m_isRecovered = true;
    }
    public synchronized boolean isRecovered() {
	return m_isRecovered;
    }
}
