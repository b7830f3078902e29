package progress.message.util.server;

import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Class <code>ReOrderBuffer</code> attempts to provide re-ordering of messages
 * in arbitrary order. It is assumed that each message is assigned a sequence
 * number, that messages arrive out of order but that all sequence numbers are
 * unique. Messages may be re-buffered for later consumption. The total size of
 * buffered messages must be supplied by user and may not exceed maxSize.
 * 
 */
public class ReOrderBuffer {
	private TreeMap m_buffer = null;
	private final long m_maxSize;
	private long m_count = 0;
	private long m_size = 0;
	private long m_next = 1;
	private DiscardListener m_listener = null;
	private BufferConditionListener m_conditionListener = null;
	
	public ReOrderBuffer(final int maxSize, final long firstSeqNum,
			final DiscardListener listener,
			final BufferConditionListener conditionListener) {
		m_maxSize = maxSize;
		m_next = firstSeqNum;
		m_buffer = new TreeMap();
		m_listener = listener;
		m_conditionListener = conditionListener;
	}
	
	/**
	 * Create a buffer. Sequence numbers will start at 1 in this default case.
	 * 
	 * @param maxSize
	 */
	public ReOrderBuffer(final int maxSize) {
		this(maxSize, 1, null, null);
	}
	
	/**
	 * Buffer an object under its sequence number.
	 * 
	 * @param obj
	 * @param seqNum
	 * @param size
	 * @return false if there was no room for the object
	 */
	public boolean buffer(final Object obj, final long seqNum, final int size) {
		// Store in sorted associative array. If buffer already is full,
		// discard the message with the largest sequence number. If the newly
		// received message's sequence number is larger than the largest,
		// it is discarded immediately.
		final Entry item = new Entry(seqNum, obj, size);
		// A duplicate sequence number counts as success; the first copy is kept and the size is
		// not added twice.
		if (m_buffer.containsKey(item)) {
			return true;
		}
		
		if (!hasRoom(size)) {
			// makeRoom may evict only entries with larger sequence numbers than seqNum, so lower
			// numbers are kept.
			if (!makeRoom(seqNum, size)) {
				if (null != m_conditionListener) {
					m_conditionListener.bufferFull(obj);
				}
				return false;
			}
		}
		
		m_size += size;
		m_count++;
		m_buffer.put(item, item);
		if (null != m_conditionListener) {
			m_conditionListener.bufferAvailable();
		}
		
		return true;
	}
	
	/**
	 * Rebuffer a previously removed message.
	 * 
	 * @param obj
	 * @param seqNum
	 * @param size
	 */
	public void rebuffer(final Object obj, final long seqNum, final int size)
			throws IllegalStateException {
		// Only the entry returned by the latest remove() can go back. Stepping m_next back first
		// makes it available() again.
		if (seqNum != m_next - 1) {
			// cannot rebuffer out-of-sequence messages
			throw new IllegalStateException(
					"Only the last removed object may be rebuffered");
		}
		
		--m_next;
		// The result of buffer is ignored, so a failed rebuffer still leaves m_next decremented.
		buffer(obj, seqNum, size);
	}
	
	/**
	 * Get the total size of all messages in the buffer.
	 */
	public long getSize() {
		return m_size;
	}
	
	/**
	 * Get the total number of messages in the buffer.
	 */
	public long getCount() {
		return m_count;
	}
	
	/**
	 * Return the sequence number that must be next in sequence to be available.
	 */
	public long getNextSequenceNumber() {
		return m_next;
	}
	
	/**
	 * Return true if the next message in sequence is available.
	 */
	public boolean available() {
		if (m_buffer.isEmpty()) {
			return false;
		}
		
		final Object first = m_buffer.firstKey();
		return (((Entry) first).getSequenceNum() == m_next);
	}
	
	/**
	 * Remove the next message in sequence.
	 * 
	 * @throws NoSuchElementException
	 * @throws IllegalStateException
	 */
	public Object remove() throws NoSuchElementException,
			IllegalStateException {
		// firstKey throws NoSuchElementException when the buffer is empty.
		final Entry next = (Entry) m_buffer.firstKey();
		if (next.getSequenceNum() != m_next) {
			throw new IllegalStateException(
					"Next object in sequence not available");
		}
		
		m_buffer.remove(next);
		m_size -= next.getSize();
		++m_next;
		--m_count;
		
		return next.getObject();
	}
	
	/**
	 * Clear all preceding sequence numbers and set next to provided value.
	 * 
	 * @param newnext
	 */
	public void clearTo(final long newnext) {
		try {
			// Drops every entry below newnext. An empty map ends the loop through
			// NoSuchElementException. m_next is set even when newnext is below the old value.
			Entry next = (Entry) m_buffer.firstKey();
			while (next.getSequenceNum() < newnext) {
				m_buffer.remove(next);
				m_size -= next.getSize();
				--m_count;
				next = (Entry) m_buffer.firstKey();
			}
		}
		
		catch (final NoSuchElementException nsee) {
		}
		
		m_next = newnext;
	}
	
	/**
	 * Return true if the buffer can currently hold "size" bytes
	 * 
	 * @param size
	 */
	private final boolean hasRoom(final int size) {
		return ((m_size + size) <= m_maxSize);
	}
	
	/**
	 * Try to free enough space to hold neededSize bytes
	 * 
	 * @param seqNum
	 * @param neededSize
	 */
	private final boolean makeRoom(final long seqNum, final int neededSize) {
		// work our way backwards, trying to discard as many bytes as
		// needed. remember all these entries in case we end up not
		// able to make room for insert.
		if (neededSize > m_maxSize) {
			return false;
		}
		
		int discardableSize = 0;
		Entry last;
		Object entry;
		final Stack stack = new Stack();
		
		// Pops the highest sequence numbers until the buffer has room for neededSize more bytes.
		// Example: 30 over the limit, tail sizes 10 and 25 gives 35 freed.
		while (m_size - discardableSize + neededSize > m_maxSize) {
			// lastKey throws NoSuchElementException if eviction empties the map before enough
			// bytes are found.
			last = (Entry) m_buffer.lastKey();
			// Reaching an entry at or below the incoming number means eviction would drop older
			// data, so all removed entries are restored and nothing changes.
			if (last.getSequenceNum() <= seqNum) {
				// too many large ones. put the rest back and
				// return
				while (!stack.isEmpty()) {
					entry = stack.pop();
					m_buffer.put(entry, entry);
				}
				return false;
			}
			
			m_buffer.remove(last);
			stack.push(last);
			discardableSize += last.getSize();
		}
		
		// ok to discard. make sure m_count is correctly adjusted before
		// notifying listener so that getCount() returns correct value
		m_count -= stack.size();
		if (null != m_listener) {
			while (!stack.isEmpty()) {
				last = (Entry) stack.pop();
				m_listener.objectDiscarded(last.getObject(), last
						.getSequenceNum(), last.getSize());
			}
		}
		// Only the freed bytes are subtracted here; the caller adds the new size afterwards.
		m_size -= discardableSize;
		
		return true;
	}
	
	/**
	 * Sets a new buffer condition listener.
	 * 
	 * @param l
	 */
	public void setConditionListener(final BufferConditionListener l) {
		m_conditionListener = l;
	}
	
	/**
	 * Returns the currently configured buffer condition listener.
	 * 
	 * @return the currently configured listener, or null if no listener is
	 *         currently active.
	 */
	public BufferConditionListener getConditionListener() {
		return m_conditionListener;
	}
	
	public interface DiscardListener {
		void objectDiscarded(final Object obj, final long seqNum,
				final int size);
	}
	
	public interface BufferConditionListener {
		void bufferFull(final Object obj);
		
		void bufferAvailable();
	}
	
	/**
	 * Class <code>Entry</code> is used to hold objects in the TreeMap.
	 * 
	 */
	private final static class Entry implements Comparable {
		private final long m_seqNum;
		private final Object m_obj;
		private final int m_size;
		
		Entry(final long seqNum, final Object obj, final int size) {
			m_obj = obj;
			m_seqNum = seqNum;
			m_size = size;
		}
		
		final long getSequenceNum() {
			return m_seqNum;
		}
		
		final int getSize() {
			return m_size;
		}
		
		final Object getObject() {
			return m_obj;
		}
		
		/**
		 * Ordering and equality use only the sequence number, so TreeMap treats entries with the
		 * same number as one key whatever the object.
		 */
		public final int compareTo(final Object obj) {
			if (m_seqNum < ((Entry) obj).m_seqNum)
				return -1;
			if (m_seqNum > ((Entry) obj).m_seqNum)
				return 1;
			return 0;
		}
	}
}
