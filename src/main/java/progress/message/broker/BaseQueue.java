package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 *	Base for the Queue class and the DLQ class
 */
public abstract class BaseQueue extends DebugObject {

	/**
	* Name of the queue.
	*/
	protected final String m_qName;
	
	/**
	* Number of priority levels we support.
	*/
	protected final int m_numPriorities;

	/**
	* Max message queue size in bytes.
	*/
	protected long m_maxQueueSize;

	/**
	* Access to broker context.
	*/
	protected final IQueueContext m_bqc;

	/**
	* Tokens for each priority level.
	*/
	protected final QToken[] m_queuePriorityToken;

	/**
	* Number of elements currently enqueued at each priority level.
	*/
 	protected final int[] m_elementsEnqueuedCount;

	/**
	* Total number of elements currently enqueued.
	*/
	protected int m_totalEnqueuedCount;

	/**
	* Total size of current msgs enqueued.
	*/
	private long m_totalEnqueuedSize;
	/**
	 * Guards m_totalEnqueuedSize and m_reservedSize apart from the queue monitor, so the size
	 * getters can be read without waiting on queue operations.
	 */
	private final Object m_qSizeLock = new Object();
	
	/**
	* Total size of msgs reservation, currently in progress. 
	*/
	private long m_reservedSize;

	/**
	* Highest priority level that holds any elements.
	* This is "-1" if no elements are enqueued.
	*/
	protected int m_highestNonEmptyPriority;
	
	/**
	* Time of the oldest message still in the queue.
	*/
	private volatile long m_minEnqueueTime;

	/**
	* Queue stop/resume factor.
	*/
	public static final float s_DEFAULT_STOP_FACTOR = 0.90f;

	/**
	* Queue stop/resume factor.
	*/
	public static final float s_DEFAULT_RESUME_FACTOR = 0.85f;


	/**
	* Construct a queue with the given name, number of priority levels, 
	* and queue max size.
	*/
	public BaseQueue(String qName, int numPriorities, int maxQueueSize, 
										 IQueueContext bqc) {
		// The debug name is passed only when global debugging is on.
		super(DebugState.GLOBAL_DEBUG_ON 
			? "BaseQueue"
			: null);

		m_qName = qName;
		m_numPriorities = numPriorities;
		m_bqc = bqc;

		// Construct the tokens.
		m_queuePriorityToken = new QToken[m_numPriorities + 1];

		// With n priorities there are n+1 tokens. Following m_next from token n runs token n,
		// level n-1, token n-1, ..., level 0, token 0, then null. Level p lies between token p+1
		// (its head) and token p (its end).
		for (int i = 0; i <= m_numPriorities; i++) {
			m_queuePriorityToken[i] = new QToken();
			// Tokens are chained from the highest priority down to the lowest
   			if (i > 0) {
				 m_queuePriorityToken[i - 1].m_prev = m_queuePriorityToken[i];
				 m_queuePriorityToken[i].m_next = m_queuePriorityToken[i - 1];
			}
		}

		m_elementsEnqueuedCount = new int[m_numPriorities + 1];
		for (int i = 0; i < m_numPriorities; i++) {
			m_elementsEnqueuedCount[i] = 0; 
		}

		// -1 marks an empty queue. incrementEnqueuedCounts raises it and decrementEnqueuedCounts
		// lowers it.
		m_highestNonEmptyPriority 	= -1;

		// Set the max queue size (in bytes).
		long szInKB;
		// The limit arrives in kilobytes: 2048 becomes 2097152 bytes.
		szInKB = (long)maxQueueSize;
		if(szInKB > Long.MAX_VALUE/1024){
			m_maxQueueSize = Long.MAX_VALUE;
		}else{
			m_maxQueueSize = szInKB * 1024;
		}

	}


	/**
	* Called at enqueue time.
	*/
	synchronized void enqueue(QElement elem, int prio, long len) 
	{
		if (elem == null) {
			return;
		}

		link(elem, prio); 

		// The message's earlier reservation is released as its bytes move into the enqueued total.
		// Enqueued plus reserved stays the same when len matches what was reserved.
		updateReservedSize(-len);
		updateTotalSize(len);
		// Counts must be updated before updateMinEnqueueTime, which only inspects levels with a
		// nonzero count.
		incrementEnqueuedCounts(prio);
		updateMinEnqueueTime();
	}

	/**
	* Puts the element back at the head of its priority level. Unless
	* preserveRedelivery is set, the reenqueue count is incremented and the
	* message is tagged as successor.
	*/
	synchronized void reenqueue(QElement elem, int prio, long len, boolean preserveRedelivery) {
		
		if (elem == null) {
			return;
			}
		byte reenqueues  = 0;

		IMgram m = (IMgram) elem.getPayload();
		if(m != null) {
			reenqueues = m.getReenqueueCount();
		}
		if (!preserveRedelivery) {
			// Capped at Byte.MAX_VALUE (127) so the byte counter cannot wrap negative.
			if (reenqueues  < Byte.MAX_VALUE) {
				reenqueues++;
			}
			if(m != null) {
				m.setSuccessor(true);
				m.setReenqueueCount(reenqueues);
			}
		} else {
			if(m!= null && m.isSuccessor()) {
				//A successor keeps a count of at least 1; otherwise
				//the count is reset to zero
				reenqueues = (reenqueues == 0)? (byte)1:reenqueues;
			} else {
				reenqueues = 0;
			}
		}

		elem.setReenqueueCount(reenqueues);

		// Placed at the head of its level, so it is the next element dequeue(prio) returns. The
		// reserved size is not touched here.
		relink(elem, prio); 

		incrementEnqueuedCounts(prio);
		updateTotalSize(len);
		updateMinEnqueueTime();
	}


	/**
	* Called at dequeue or delete time.
	*/
	protected synchronized void dequeue(QElement elem) {
		delink(elem);
		// Uses the element's own priority and payload size. These must match the prio and len it
		// was enqueued with, or the counts and total size drift.
		decrementEnqueuedCounts(elem.getPriority());
		updateTotalSize(-elem.getPayloadSize()); 
		updateMinEnqueueTime();
	}


	/**
	*	Dequeue the first element of the given priority, if found. 
	*	Return that element, or "null" if not found.
	*/
	synchronized Object dequeue(int prio) {
		if (prio < 0 || prio > m_numPriorities) {
			return null;
		}

		// can't use m_highestNonEmptyPriority here!
		if (m_elementsEnqueuedCount[prio] == 0) {
			return null;
		}

		// The first element of level prio follows token prio+1.
		QToken token = m_queuePriorityToken[prio+1];
		QElement elem = token.m_next;

		dequeue(elem);
		return elem;
	}


	/**
	*	Dequeue the first element of the first non-empty priority level, 
	*	if found. Return that element, or "null" if not found.
	*/
	synchronized Object dequeue() {
		if (m_totalEnqueuedCount == 0) {
			return null;
		}
		// Takes from the highest non-empty level, so higher priorities always drain first.
		Object obj = dequeue(m_highestNonEmptyPriority);
		
		return obj;
	}


	/**
	*	Dequeue the element with the given tracking number, if found. 
	*/
	synchronized Object dequeue(long tracking) {

		if (m_totalEnqueuedCount == 0) {
			return null;
		}

		// Scans from the head of the highest non-empty level down through every lower level,
		// skipping tokens. The walk ends with null after token 0.
		QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1];
		while (elem != null) {
			if (elem instanceof QToken) {
				elem = elem.m_next;
				continue;
			}
			if (elem.getTracking() == tracking) {
				break;
			}
			elem = elem.m_next;
		}

		// Didn't find it - return.
		if (elem == null) {
			return null;
		}

		// Found it.
		dequeue(elem);
		return elem;
	}
	
	void notifyMaxQueueSizeChanged()
	{
		// A changed limit is reported as available space; the subclass decides what that means.
		notifySpaceAvailable();
	}
	
	/**
	* Reserves space for the enqueued size of the given message.
	*/
	public synchronized boolean reserve(IMgram m) {
		
		return reserve(m.getEnqueuedSize());
	}
	
	/**
	* @param size- tentative reservation size in bytes
	* @return true - if request is accepted
	*/
	public synchronized boolean reserve(int size) {
		
		long sz = size;
		
		//A negative size releases part of the reservation
		if (sz < 0) {
			// Releasing more than is reserved leaves the reservation at zero.
			updateReservedSize(sz);
			if (DEBUG) {
				debug("Reserved " + size +" bytes.");
			}
			
			return true;
		}
		
		// Accepted only if enqueued plus reserved plus size stays within the limit. With max 1000,
		// 600 enqueued and 300 reserved, 100 is accepted and 101 refused.
		if(getCurrentTotalSize() + sz <= m_maxQueueSize) {
			updateReservedSize(sz);
			if (DEBUG) {
				debug("Reserved " + size +" bytes.");
			}
			return true;
		} else {
			//Discard the reservation request
			if (DEBUG) {
				debug("Space not available for " + size +" bytes.");
			}
			return false; 
		}
	}
	
	/**
	* Reserves space for the enqueued size of the given message,
	* even if this overflows the queue.
	*/
	public synchronized boolean forceReserve(IMgram m) {
		
		return forceReserve(m.getEnqueuedSize());
	}
	
	/**
	* @param size- tentative reservation size in bytes
	* @return true-if reservation completely fill the queue
	*/
	public synchronized boolean forceReserve(int size) {
		
		//Even if the reservation fill up the queue
		//Simply acknowledge the request
		
		if (DEBUG) {
			debug("forceReserve "+ size +", Size "+ getCurrentEnqueuedSize() 
						+", Reserved "+ getCurrentReservedSize() 
						+", Max "+ getMaxQueueSizeInBytes()
						+" (all values in bytes)");
		}
		
		boolean overflow = false;
		
		long sz = size;
		
		// Unlike reserve, the reservation is recorded even past the limit. The return value only
		// reports whether the limit is exceeded.
		long newSize = getCurrentEnqueuedSize() + getCurrentReservedSize() + sz;
		
		// A sum that wrapped below zero throws EAssertFailure instead of being recorded.
		if ( newSize >= 0 && newSize <= Long.MAX_VALUE) {
			
			updateReservedSize(sz);
			
			if(newSize > getMaxQueueSizeInBytes()) {
				overflow = true;
			}
			
			if (DEBUG) {
				debug("ForceReserved "+ size +" bytes. overflow= "+ overflow);
			}
			return overflow;
		} else {
			//Set 'new size' in error message in bytes
			throw new EAssertFailure("Queue size overFlow: msg size= "+ size 
					+" bytes, new size= "+ newSize 
					+" bytes, max queue size= "+ getMaxQueueSizeInBytes()+" bytes");
		}
	}
	
	/**
	* Releases a reservation of the given size in bytes.
	*/
	public synchronized void unreserve(int size) {
		
		//Negative sign makes it unreserve
		reserve(-size);
	}

	/**
	*	Return the first element of a given priority, if found, 
	*	or null if that level is empty.
	*	Unlike dequeue, this method does not remove the element 
	*	from the queue
	*/
	synchronized Object peek(int prio) {

		if (prio < 0 || prio > m_numPriorities) {
			return null;
		}

		// can't use m_highestNonEmptyPriority here!
		if (m_elementsEnqueuedCount[prio] == 0) {
			return null;
		}

		QToken token = m_queuePriorityToken[prio+1];
		QElement elem = token.m_next;

		return elem;
	}


	/**
	*	Return the first element of a given priority, if found, 
	*	or "null" if not found.
	*	This method is similar to peek method. The only difference
	*	is that this returns a copy of the QElement, while 
	*	peek method returns the same object.
	*/
	synchronized Object peekWithCopy(int prio) {

		if (prio < 0 || prio > m_numPriorities) {
			return null;
		}

		// can't use m_highestNonEmptyPriority here!
		if (m_elementsEnqueuedCount[prio] == 0) {
			return null;
		}

		QToken token = m_queuePriorityToken[prio+1];
		QElement elem = token.m_next;
		// The queue keeps the original element; only the copy is returned.
		QElement clone = (QElement)elem.clone();

		return clone;
	}


	// Reset the queue to an empty state.
	public synchronized void clear() throws InterruptedException {
		if (m_totalEnqueuedCount == 0) {
			return;
		}

		// Starts at the head of the highest non-empty level. Each token passed marks the start of
		// the next lower level, so prio is decremented there.
		QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1].m_next;
		int prio = m_highestNonEmptyPriority;
		QElement prev = null, next = null;
		while (elem != null) {
			if (elem instanceof QToken) {
				prio--;
				elem = elem.m_next;
				continue;
			}

			prev = elem.getPrevious();
			next = elem.getNext();

			prev.setNext(next);
			next.setPrevious(prev);

			// Recycle this element.
			elem.recycle();

			elem = next;

			m_elementsEnqueuedCount[prio]--;
			m_totalEnqueuedCount--;
		}

		m_totalEnqueuedCount 		= 0;
		
		// Only the enqueued size is reset; reservations in progress are kept.
		setCurrentEnqueuedSize(0);

		for (int i = 0; i < m_numPriorities; i++) {
			m_elementsEnqueuedCount[i] = 0; 
		}
		m_highestNonEmptyPriority 	= -1;
	}



	// Return the total number of bytes from messages currently queued
	// up.
	public long getCurrentEnqueuedSize() {
		synchronized(m_qSizeLock){
			return m_totalEnqueuedSize;	
		}
	}
	
	void setCurrentEnqueuedSize(long size) {
		synchronized(m_qSizeLock){
			 m_totalEnqueuedSize = size;
		}
	}
	
	// Return the total of receptions in progress to this queue in bytes
	public long getCurrentReservedSize() {
		synchronized(m_qSizeLock){
			return m_reservedSize;	
		}
	}
	
	public long getCurrentTotalSize() {
		synchronized(m_qSizeLock){
			return m_totalEnqueuedSize + m_reservedSize;
		}
	}
	
	public synchronized long getCurrentAvailableSize() {
		
		long avail;
		
		synchronized(m_qSizeLock){
			// Clamped at zero because forceReserve or a lowered limit can push enqueued plus
			// reserved above the maximum.
			avail = Math.max(m_maxQueueSize - m_totalEnqueuedSize - m_reservedSize, 0);
		}
		return avail;
	}

	// Return the maximum allowed number of bytes from all messages.
	public synchronized long getMaxQueueSizeInBytes() {
		return m_maxQueueSize;
	}

	public synchronized int getMaxQueueSizeInKiloBytes() {
		
		// Truncates: 1500 bytes reports as 1 KB.
		return (int)(m_maxQueueSize/1024);
	}

	// Set the maximum queue size to "sz" bytes.  This method can be
	// called at run-time to change the size.
	public synchronized void setMaxQueueSizeInBytes(long maxQueueSize) 
	{
		// forgive the user if he sends a negative number
		m_maxQueueSize 	= Math.abs(maxQueueSize);
		// Notified after the new limit is stored, so a reaction to it sees the new value.
		notifyMaxQueueSizeChanged();		
	}

	// Set the maximum queue size to "sz" kilobytes.  This method can be
	// called at run-time to change the size.
	public synchronized void setMaxQueueSizeInKiloBytes(int maxQueueSize) 
	{
		// Widening to long before abs turns Integer.MIN_VALUE into 2147483648 instead of leaving
		// it negative.
		long max = Math.abs((long)maxQueueSize);
		// forgive the user if he sends a negative number 
		if(max > Long.MAX_VALUE/1024){
			m_maxQueueSize = Long.MAX_VALUE;
		}else{
			m_maxQueueSize = max * 1024;
		}
		notifyMaxQueueSizeChanged();		
	}

	// Return the number of currently queued up messages.
	public synchronized int getCurrentEnqueuedCount() {
		return m_totalEnqueuedCount;
	}
	
	/**
	 * Reads without the queue monitor, so the result may already be out of date.
	 */
	public int getCurrentEnqueuedCountUnsynchronized() {
		return m_totalEnqueuedCount;
	}
	

	public synchronized boolean isEmpty() {
		if (m_totalEnqueuedCount == 0) {
			return true;
		}
		return false;
	}

	// Return the queue address of this base queue
	String getQueueAddress() {
		return "$Q." + m_qName;
	}


	// Dump out all the queue elements in sequence order,
	// highest priority first.
 	public synchronized void dump() {
		debug("\nElement dump of queue " + m_qName + ":" + "\n");
		debug("\ttotal # of enqueued elements = " 
							+ m_totalEnqueuedCount + "\n"); 
		debug("\tnumber of priorities = " + m_numPriorities + "\n");

		debug("\telements:\n");
		// Starts at the top token and prints tokens as well as elements, down to token 0.
		QElement iterator = m_queuePriorityToken[m_numPriorities];
  		while (iterator != null) {
			debug("\t\t" + iterator.toString() + "\n");
			iterator = iterator.m_next;
   		}

		debug("\ttokens:\n");
		for (int i = 0; i <= m_numPriorities; i++) {
			debug("\t\t" + m_queuePriorityToken[i] + "\n");
		}
		debug("\n");
	}


	// Link in a new element at the tail of its priority level,
	// just before the token that ends that level.
	protected synchronized void link(QElement elem, int prio) {

		// "end" token of priority level
		QElement end = m_queuePriorityToken[prio];
		QElement e 	= end.m_prev;

		e.m_next 		= elem;
		elem.m_prev 	= e;	

		end.m_prev 	= elem;
		elem.m_next = end;
	}


	// Re-link in element at head of list
	private synchronized void relink(QElement elem, int prio) {
		// Inserted right after token prio+1, that is, at the head of level prio, ahead of the
		// elements already there.
		QElement prev = m_queuePriorityToken[prio+1];
		QElement next = prev.m_next;

		prev.m_next 	= elem;
		elem.m_prev 	= prev;

		next.m_prev = elem;
		elem.m_next = next;
	}


	// Remove an element that is currently enqueued.
	private synchronized void delink(QElement elem) {
		// Every enqueued element sits between two nodes (elements or tokens), so prev and next are
		// not null here. The removed element's own links are left as they were.
		QElement prev = elem.m_prev;
		QElement next = elem.m_next;
		prev.m_next 	= next;
		next.m_prev 	= prev;
	}

	protected synchronized void incrementEnqueuedCounts(int prio) {
		m_totalEnqueuedCount++;
		m_elementsEnqueuedCount[prio]++;
		// On insert, raising the marker is all that is needed.
		if (prio > m_highestNonEmptyPriority) {
			m_highestNonEmptyPriority = prio;
		}
	}

	private synchronized void decrementEnqueuedCounts(int prio) {
		m_totalEnqueuedCount--;
		m_elementsEnqueuedCount[prio]--;
		if (prio == m_highestNonEmptyPriority) {
			// Walks down past empty levels. With levels 3 and 0 occupied, removing the last
			// element of level 3 moves the marker to 0. Removing the last element overall leaves
			// -1.
			while (m_highestNonEmptyPriority != -1 
			&& m_elementsEnqueuedCount[m_highestNonEmptyPriority] == 0) {
				m_highestNonEmptyPriority--;
			}
		}
	}

	private void updateReservedSize(long sz) {
		
		synchronized (m_qSizeLock) {
			
			// Clamped at zero, so releasing more than was reserved cannot make the reservation
			// negative.
			m_reservedSize  = Math.max(m_reservedSize + sz, 0);
		}
	}
	
	protected void updateTotalSize(long sz) {
		
		synchronized (m_qSizeLock) {
			
			// Not clamped; callers must subtract the same sizes they added.
			m_totalEnqueuedSize +=sz;
		}
	}
	/**
	 * Notify that space is available. Up to subclass to define what this means
	 */
	abstract void notifySpaceAvailable();
	
	protected synchronized void updateMinEnqueueTime() {
		if(m_totalEnqueuedCount == 0) {
			m_minEnqueueTime = 0;
			return;
		}
		
		long min = 0;
		// Only the head of each non-empty level is examined. Heads with an enqueue time of 0 are
		// ignored, and the result is 0 when no head has a time.
		for(int i=m_highestNonEmptyPriority; i >=0; i--) {
			if(m_elementsEnqueuedCount[i] != 0) {
				QElement elem = m_queuePriorityToken[i+1].m_next;
				long enqtm	=	elem.getEnqueueTime();
				if(enqtm != 0) {
					if(min == 0) {
						min	= enqtm;
					} else if(min > enqtm) {
						min = enqtm;
					}
				}
			}
		}
		m_minEnqueueTime = min;
	}
	
	public long getMinEnqueueTime() {
		// m_minEnqueueTime is volatile, so this read needs no lock.
		return m_minEnqueueTime;
	}
}
