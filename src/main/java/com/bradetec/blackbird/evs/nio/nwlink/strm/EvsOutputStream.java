package com.bradetec.blackbird.evs.nio.nwlink.strm;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.util.BufferSizeManager;
import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

/**
 * An output stream that writes data using an {@link IEvsNetworkLink}.
 * This implementation of OutputStream also provides the ability to create
 * a derived buffered output stream for the same underlying link that
 * shares this stream's selector and network result.
 * Data is either buffered in a single output buffer ("simple" mode),
 * written directly to the link (unbuffered), or placed in a heap of
 * buffers that are handed to the link.
 */
public class EvsOutputStream extends OutputStream 
	implements IEvsAsyncWriteListener {

	// Debugging flags and output :
	private final static boolean DEBUG = false;
	private static final boolean DEBUG_PERFORMANCE = false;
	private static final boolean DEBUG_BYTES = false;
	private static final boolean DEBUG_UNEXPECTED = false;
	
	// Link being used for writing data :
	private final IEvsNetworkLink m_link;
	// Result of write operations :
	private final SelectableNetworkLinkResult m_netResult;
	// Whether the link is blocking :
	private final boolean m_isBlocking;
	// Selector for non-blocking ahndling :
	private final Selector m_selector;
	// Manager of buffer sizes :
	private final BufferSizeManager m_bufMan;
	// Maximum buffer size :
	private final int m_maxBufferSize;
	// If we're using a buffered stream or not :
	private final boolean m_buffered;
	
	// When we write data into the stream directly :
	// Output buffer :
	private ByteBuffer m_outputBuffer = null;
	// Out data position in output buffer - same as headerReserve :
	private int m_outDataPos = 0;
	// Number of oustanding write operations :
	private int m_writesOutstanding = 0;
	
	// When the client requests that we use the heap model :
	private final BufferHeap m_bufferHeap;
	
	// Use simple direct/blocking output stream :
	private final boolean USE_SIMPLE_BUFFER;
	
	/**
	 * Constructor used to instantiate a buffered output stream.
	 *
	 * @param networkLink the link object for this stream.
	 * @param maxBufferSize the maximum buffer size.
	 * @param minBufferSize the minimum buffer size.
	 * @param initBufferSize the initial buffer size.
	 * 
	 * @throws SocketException if a socket operation fails.
	 * @throws IOException if opening the selector fails.
	 */
	public EvsOutputStream(
		IEvsNetworkLink networkLink, 
		int maxBufferSize,
		int minBufferSize, 
		int initBufferSize) 
		throws SocketException, IOException {
		// A non-positive maxBufferSize gives an unbuffered stream: every write goes straight to
		// the link and flush does nothing.
		this(null, null, networkLink, maxBufferSize, minBufferSize, initBufferSize);
	}

	/**
	* Constructor used to create an instance of this class with an
	* optional parent.
	*
	* @param parent null or the parent of this stream.
	* @param selector a null or pre-existing selector object.
	* @param networkLink the link object for this stream.
	* @param maxBufferSize the maximum buffer size.
	* @param minBufferSize the minimum buffer size.
	* @param initBufferSize the initial buffer size.
	* 
	* @throws SocketException if a socket operation fails.
	* @throws IOException if opening the selector fails.
	*/
	private EvsOutputStream(
		EvsOutputStream parent,
		Selector selector,
		IEvsNetworkLink networkLink, 
		int maxBufferSize,
		int minBufferSize, 
		int initBufferSize) 
		throws SocketException, IOException {
		// Store the link, selector allocation if required :
		this.m_link = networkLink;
		// Obtain a network result :
		if (parent != null) {
			// A derived stream shares the parent's result object, so blockingOps and freeBuf seen
			// by one stream are seen by the other.
			this.m_netResult = parent.m_netResult;
		}
		else {
			this.m_netResult = new SelectableNetworkLinkResult();
		}
		this.m_isBlocking = this.m_link.isBlocking();
		// A selector is only opened for a non-blocking link with no selector passed in; blocking
		// links keep a null selector, which close() and the select paths never touch.
		if (selector == null) {
			if (!this.m_isBlocking) {
				this.m_selector = Selector.open();
			} 
			else {
				this.m_selector = null;
			}
		} 
		else {
			this.m_selector = selector;
		}
		// Obtain flag to indicate if we are buffered :
		this.m_buffered = ((maxBufferSize > 0) ? true : false);
		if (this.m_buffered) {
			// The client can choose the simpler output stream
			// through a system property :
			this.USE_SIMPLE_BUFFER = Boolean.valueOf(System.getProperty("USE_SIMPLE_OUTPUT_BUFFER", "false")).
				booleanValue();
			// Store the max buffer size :
			this.m_maxBufferSize = maxBufferSize;
			// The USE_SIMPLE_OUTPUT_BUFFER property is read once per buffered stream, so changing
			// it later only affects streams created afterwards.
			if (this.USE_SIMPLE_BUFFER) {
				// Create a size manager for the output byte buffer :
				this.m_bufMan = new BufferSizeManager(
					4096, 0.00001f, 
					maxBufferSize, minBufferSize, initBufferSize, 
					1);
				// Allocate an output buffer management object :
				this.m_outputBuffer = ByteBuffer.allocateDirect(
					maxBufferSize);
				// Adjust the semantics of this buffer :
				this.m_outputBuffer.position(
					this.m_link.getRequestedHeaderReserve());
				// m_outDataPos marks where payload starts, after the link's header reserve. With a
				// header reserve of 8 and a trailer reserve of 4 on a 4096 byte buffer, payload
				// runs from 8 to 4092.
				this.m_outDataPos = 
					this.m_outputBuffer.position();
				// The limit holds back the trailer reserve, so put() can never write into bytes
				// the link needs after the payload.
				this.m_outputBuffer.limit(this.m_outputBuffer.capacity() -
					this.m_link.getRequestedTrailerReserve()); 
				this.m_bufferHeap = null;
			}
			else {
				// The heap's per-buffer cap comes from the socket's maximum send buffer size;
				// BufferHeap passes that value minus one.
				this.m_bufferHeap = new BufferHeap(maxBufferSize, minBufferSize, 
					initBufferSize, 
					networkLink.getNetworkLinkConfig().
						getSocketMaxSendBufferSize());
				this.m_bufMan = null;
			}
		} 
		else {
			// An unbuffered stream takes the simple path, so write and flush test m_buffered
			// before touching the output buffer, which stays null here.
			this.USE_SIMPLE_BUFFER = true;
			this.m_bufMan = null;
			this.m_maxBufferSize = 0;
			this.m_bufferHeap = null;
		}
	}
	
	/**
	 * Create a further output stream, using this current stream
	 * as the parent of that stream.
	 *
	 * @param maxBufferSize the maximum buffer size.
	 * @param minBufferSize the minimum buffer size.
	 * @param initBufferSize the initial buffer size.
	 *
	 * @return a new EVS output stream, this or another.
	 * @throws IOException if creating an output stream fails.
	 */
	public final EvsOutputStream createBufferedStream(int maxBufferSize, 
		int minBufferSize, int initBufferSize)
		throws IOException {
		// If we're already buffered, return this stream :
		if (this.m_buffered) return this;
		// If we get to here, create a buffered stream :
		EvsOutputStream ret = new EvsOutputStream(this, 
			this.m_selector, this.m_link, maxBufferSize, 
			minBufferSize, initBufferSize); 
		// The new stream shares this stream's selector and network result; this stream stays
		// unbuffered.
		return ret;
	}
	
	/**
	 * Close this output stream and related resources.
	 *
	 * @throws IOException if closing resources fails.
	 */
	public final void close() throws IOException {
		// Close the selector :
		if (!this.m_isBlocking) this.m_selector.close();
	}
	
	/**
	 * From interface 
	 * {@link IEvsAsyncWriteListener IEvsAsyncWriteListener}.<br>
	 * Notifies the listener than an asynchronous write operations
	 * has completed execution.
	 *
	 * @param buf the buffer that was written, if any.
	 */
	public final void onAsyncWriteComplete(ByteBuffer buf) {
		// Decrement the number of outstanding write operations :
		if (buf != null) this.m_writesOutstanding--;
	}
	
	/**
	 * From {@link java.io.OutputStream java.io.OutputStream}.<br>
	 * Flushes the data buffered in this output stream out to
	 * the underlying link.
	 *
	 * @throws IOException if writing fails.
	 */
	public final void flush() throws IOException {
		// Flush any data buffered in this stream out
		// to the related network link :
		if (this.USE_SIMPLE_BUFFER) {
			// An unbuffered stream has no output buffer to flush, since its writes were already
			// driven through the link.
			if (!this.m_buffered) {
				return;
			}
			// If we've buffered nothing since last flush, return :
			if (this.m_outputBuffer.position() <= this.m_outDataPos) return;
			try {
				// Tell the link to write what we have to the network and flush
				// link buffers if necessary :
				this.m_outputBuffer.flip();
				// flip() sets the limit to the end of the payload and the position to 0; the
				// position is then moved past the header reserve so only payload is handed to the
				// link.
				this.m_outputBuffer.position(this.m_outDataPos);
				// The counter is raised before addWrite, and linkFlush waits until
				// onAsyncWriteComplete brings it back to zero, so the buffer is not reused while
				// the link still holds it.
				this.m_writesOutstanding++;
				// m_writesOutstanding holds the number of write events currently
				// outstanding .. we need to wait until this returns to zero :
				this.m_link.addWrite(this.m_outputBuffer, this);
				this.linkFlush();
			} 
			catch (EEvsIOException eeioe) {
				// An IOException wrapped in the link exception is rethrown as is; anything else is
				// wrapped so callers only see IOException.
				Exception e = eeioe.getExtendedException();
				if (e != null && e instanceof IOException) 
					throw (IOException)e;
				else {
					IOException ioe = new IOException(eeioe.getMessage());
					ioe.initCause(eeioe);
					throw ioe;
				}	
			} 
			finally {
				// Clear the buffer so that it can get some more data :
				this.m_outputBuffer.clear();
				// Adjust the semantics of this buffer :
				this.m_outputBuffer.position(this.m_link.getRequestedHeaderReserve());
				// The finally block resets the buffer even when the write fails, so a failed flush
				// drops the buffered bytes instead of sending them again.
				this.m_outDataPos = this.m_outputBuffer.position();
				this.m_outputBuffer.limit(this.m_outputBuffer.capacity() -
					this.m_link.getRequestedTrailerReserve());
			}
		}
		else {
			this.m_bufferHeap.flush();
		}
	}
	
	/**
	 * From {@link java.io.OutputStream java.io.OutputStream}.<br>
	 * Writes a single byte to this output stream.
	 *
	 * @param value the value to write.
	 * @throws IOException if required.
	 */
	public final void write(int value) throws IOException {
		// If we're going direct, then allocate and write a single byte :
		if (this.USE_SIMPLE_BUFFER) {
			if (!this.m_buffered) {
				// Unbuffered mode sends one byte as a one-element array through the direct write
				// path.
				this.write(new byte[] { (byte)value });
				return;
			}
			else if (!this.m_outputBuffer.hasRemaining()) {
				// Flush the current buffer :
				this.flush();
			}
			// This cannot overflow: the buffer was checked just above and flushed if it was full.
			this.m_outputBuffer.put((byte)value);
		}
		else {
			this.m_bufferHeap.write(value);
		}
	}
	
	/**
	 * From {@link java.io.OutputStream java.io.OutputStream}.<br>
	 * Writes a byte array to this output stream.
	 *
	 * @param byteArray the byte array to write.
	 * @throws IOException if required.
	 */
	public final void write(byte[] byteArray)
		throws IOException {
		// A null array throws NullPointerException here, before the stream changes any state.
		this.write(byteArray, 0, byteArray.length);
	}
	
	/**
	 * From {@link java.io.OutputStream java.io.OutputStream}.<br>
	 * Writes a byte array to this output stream, as specified
	 * by the offset and count.
	 *
	 * @param byteArray the byte array to write.
	 * @param offset the offset to start writing from.
	 * @param count the number of bytes to write.
	 * @throws IOException if required.
	 */
	public final void write(byte[] byteArray, int offset, int count) 
		throws IOException { 
		if (this.USE_SIMPLE_BUFFER) {
			// Copy the supplied array to the output stream's
			// internal buffer if it is smaller than the buffer's
			// capacity. Otherwise, or if we're unbuffered, write
			// directly to the link :
			if (this.m_buffered && count < this.m_outputBuffer.capacity()) {
				// First fill the buffer.  If we're at the buffer
				// boundary, flush.  This will cause data to be
				// written to the transport :
				int amountToWrite;
				// Each pass copies at most what is left before the trailer reserve and flushes
				// when the buffer is full. A count of zero copies nothing.
				while (count > 0) {
					// Test for a full buffer :
					if (!this.m_outputBuffer.hasRemaining()) this.flush();
					// Obtain the amount to write :
					amountToWrite = (this.m_outputBuffer.remaining() < count) ?
						(this.m_outputBuffer.remaining()) : (count);
					// Tell the buffer to buffer the data :
					this.m_outputBuffer.put(byteArray, offset, 
						amountToWrite);
					// Increment the offset :
					offset += amountToWrite;
					// Decrement the count :
					count -= amountToWrite;
				}
			} 
			else {
				// Only if we were buffered (i.e. not direct write mode) :
				boolean preBuffered = this.m_buffered && this.m_outputBuffer.position() > this.m_outDataPos;
				try {
					// Buffered bytes are queued before the caller's array, so they reach the link
					// in order.
					if (preBuffered) {
						this.m_outputBuffer.flip();
						this.m_outputBuffer.position(this.m_outDataPos);
						this.m_writesOutstanding++;
						this.m_link.addWrite(this.m_outputBuffer, this);
					}
					// The caller's array is wrapped, not copied, and linkFlush does not return
					// until every outstanding write has completed, so the array is not reused
					// while the link still reads from it.
					this.m_link.addWrite(ByteBuffer.wrap(byteArray, offset, count), this);
					this.m_writesOutstanding++;
					this.linkFlush();
				} 
				catch (EEvsIOException eeioe) {
					Exception e = eeioe.getExtendedException();
					if (e != null && e instanceof IOException)
						throw (IOException)e;
					else {
						IOException ioe = new IOException(eeioe.getMessage());
						ioe.initCause(eeioe);
						throw ioe;
					}
				} 
				finally {
					// Clear the buffer so that it can get some more data,
					// but only if we wrote something to it :
					if (preBuffered) {
						this.m_outputBuffer.clear();
						// Adjust the semantics of this buffer :
						this.m_outputBuffer.position(this.m_link.getRequestedHeaderReserve());
						this.m_outDataPos = this.m_outputBuffer.position();
						this.m_outputBuffer.limit(this.m_outputBuffer.capacity() -
							this.m_link.getRequestedTrailerReserve());
					}
				}
			}
		}
		else {
			this.m_bufferHeap.write(byteArray, offset, count);
		}
	}
	
	/**
	 * Flush the currently prepped buffer.
	 *
	 * @throws EEvsIOException passed from the link.
	 * @throws IOException if required.
	 */
	private final void linkFlush() 
		throws EEvsIOException, IOException {
		// Reset the internal result and flush the buffer.
		// Use the network result instance available as a
		// globally scoped instance :
		this.m_netResult.blockingOps = 0;
		// First time try :
		this.m_link.write(this.m_netResult);
		// The link can actually write however much it wants,
		// so we have to make sure/verify that all writes are
		// completed by checking the number of outstanding 
		// write events :
		while (this.m_writesOutstanding > 0) {
			// The loop only selects on a non-blocking link after the link has reported blocking
			// ops; otherwise it calls write again straight away.
			if (!this.m_isBlocking) {
				if (this.m_netResult.blockingOps != 0) {
					try {
						this.m_netResult.select(
							this.m_selector, false);
					} 
					catch (ClosedSelectorException cse) {
						IOException ioe = new IOException(
							cse.getMessage());
						ioe.initCause(cse);
						throw ioe;
					}
				}
			}
			// The loop ends only when onAsyncWriteComplete has been called for every buffer added
			// since the counter was raised.
			this.m_link.write(this.m_netResult);
		}
	}
	
	/**
	 * A buffer region within the heap.
	 */
	final class HeapBuffer 
		implements IEvsAsyncWriteListener {
		// Default none :
		HeapBuffer next;
		HeapBuffer prev;
		// Start in the free state :
		boolean free = true;
		// Heap positional info :
		int heapPos;
		int size;
		int headerReserve;
		int trailerReserve;
		// Limit, (limit + size) <= heap permissible :
		int limit;
		// View of the heap :
		ByteBuffer heapView; 
		// Heap this buffer is returned to on asynch write completion :
		private final Heap m_heap;
		/**
		 * This is always false here.
		 */
		final boolean m_external = false;
		
		public HeapBuffer(Heap heap, int heapPos, int size) {
			this.m_heap = heap;
			this.heapPos = heapPos;
			this.size = size;
		}
		
		public final void onAsyncWriteComplete(ByteBuffer buf) {
			// The buffer goes back to the heap on every completion, whatever buffer argument is
			// passed.
			this.m_heap.returnBuffer(this);
		}
		
		public String toString() {
			return "HeapBuffer{free= " + this.free + ",size=" + size 
				+ ",hdr=" + headerReserve + ",trlr=" + trailerReserve 
				+ ",start=" + heapPos + ",end=" + (heapPos + size) + "}";
		}
	}
	
	/**
	 * Internal representation of a preallocated
	 * buffer heap.
	 */
	final class Heap {
		private ByteBuffer m_buf;
		private final int m_maxHeapSize;
		private final int m_maxBufferSize;
		private int m_takenBuffers = 0;
		private final BufferSizeManager m_bufMan;
		HeapBuffer m_head;
		HeapBuffer m_current;
		int m_headerReserve = 0;
		int m_trailerReserve = 0;
		boolean m_checkResize = false;
		boolean m_resizing = false;
		boolean m_prepared = false;
	
		Heap(int maxHeapSize, int minHeapSize, int initialHeapSize, 
			int maxBufferSize) {
			this.m_maxHeapSize = maxHeapSize;
			// The buffer cap cannot be larger than the heap.
			this.m_maxBufferSize = Math.min(maxBufferSize, maxHeapSize);
			// Create a buffer manager :
			this.m_bufMan = new BufferSizeManager(
				8192, 
				0.001f, maxHeapSize, maxHeapSize, 
				maxHeapSize, 2);
			// The heap's backing buffer is created right away, so a BufferHeap is ready for writes
			// once it is built.
			this.allocateNewBuffer();
		}
	    
		// Allocates a new buffer for the heap with the size given
		// by the buffer manager :
		private final void allocateNewBuffer() {
			// Dropping the old head and current abandons the old free list. Callers only do this
			// when no taken buffers are outstanding.
			this.m_buf = null;
			this.m_current = null;
			this.m_head = null;
			this.m_buf = ByteBuffer.allocateDirect(
				this.m_bufMan.getBufferSize());
			this.m_head = this.m_current = new HeapBuffer(this, 0, this.m_buf.capacity());
		}
		
		final void setHeaderReserve(int reserve) {
			// Shrinking a reserve is always allowed. Growing it is only allowed while header plus
			// trailer stays under the buffer cap.
			if (reserve <= this.m_headerReserve) {
				this.m_headerReserve = reserve;
			}
			else if (reserve + this.m_trailerReserve < this.m_maxBufferSize) {
				this.m_headerReserve = reserve;
			}
			else throw new IllegalArgumentException(
				"Header Reserve too large for heap buffer");
		}
		
		final void setTrailerReserve(int reserve) {
			if (reserve <= this.m_trailerReserve) {
				this.m_trailerReserve = reserve;
			}
			else if (reserve + this.m_headerReserve < this.m_maxBufferSize) {
				this.m_trailerReserve = reserve;
			}
			else throw new IllegalArgumentException(
				"Trailer reserve too large for heap buffer");
		}
	    
		final int write(byte[] data, int offset, int count) {
			// A short write returns fewer bytes than asked for, and the caller makes more space
			// before writing the rest.
			int available = this.spaceAvailable();
			if (available < count) {
				this.m_buf.put(data, offset, available);
				return available;
			} 
			else {
				this.m_buf.put(data, offset, count);
				return count;
			}
		}
	    
		final int write(byte b) {
			int ret = this.spaceAvailable();
			if (ret == 0) {
				return 0;
			} 
			else {
				this.m_buf.put(b);
				return 1;
			}
		}
	    
		/**
		 * Returns the number of bytes that can be written to the
		 * current buffer, or 0 if there is no space.
		 */
		private final int spaceAvailable() {
			if (!this.m_prepared) {
				// Scenarios :
				// 1. Current is head. Only rewind/resize if current is insufficient and there are no
				// outstanding buffers on the head.
				// 1.1 Not resizing: as per #1.
				// 1.2 Resizing : only force rewind if we have no outstanding buffers
				// 2. Current is not head.
				// 2.1 Not resizing : 
				// 2.1.1 remaining at current is too small : return 0.
				// 2.1.2 okay we can proceed.
				// 2.2 Resizing
				// 2.2.1 Outstanding buffers : return 0
				// 2.2.2 No outstanding : perform resize, same as #1.2
				if (this.m_buf.capacity() - this.m_current.heapPos
					<= this.m_headerReserve + this.m_trailerReserve) { 
					// If the head itself cannot hold the reserves, no region ever can, so this
					// fails instead of looping forever.
					if (this.m_current == this.m_head) {
						throw new IllegalArgumentException("Requested reserve size too large!");
					}
					// When the current region is too close to the end of the heap, writing wraps
					// to the head.
					this.m_current = this.m_head;
				}
				// If we are at head, and we should be checking capacity, update the buffer
				// manager :
				if (this.m_checkResize && this.m_current == this.m_head) {
					if (this.m_head.free) {
						// While the head is free, the demand reported to the size manager is the
						// capacity minus the head's free size.
						this.m_bufMan.updateDataSize(this.m_buf.capacity() - this.m_head.size);
					}
					else {
						this.m_bufMan.updateDataSize(this.m_buf.capacity());
					}
					if (this.m_bufMan.getBufferSize() != this.m_buf.capacity()) {
						this.m_resizing = true;
					}
					this.m_checkResize = false;
				}
				if (this.m_resizing) {
					// The heap is only reallocated once every taken buffer has come back, because
					// the link may still read views of the old heap.
					if (this.m_takenBuffers > 0) {
						return 0;
					}
					this.allocateNewBuffer();
					this.m_resizing = false;
				}
				if (this.m_current.free) {
					if (this.m_current.size > this.m_headerReserve + this.m_trailerReserve) {
						this.m_current.headerReserve = this.m_headerReserve;
						this.m_current.trailerReserve = this.m_trailerReserve;
						// Set the limit :
						this.m_buf.limit(this.m_current.heapPos 
							+ Math.min(this.m_current.size, this.m_maxBufferSize) 
							- this.m_trailerReserve);
						// Set the position :
						this.m_buf.position(this.m_current.heapPos + this.m_headerReserve);
						// Calculate this buffers limit :
						this.m_current.limit = Math.min(
							this.m_current.heapPos + this.m_maxBufferSize,
							this.m_buf.capacity()) - this.m_trailerReserve;
						this.m_prepared = true;
						this.m_checkResize = true;
					} 
					else {
						return 0;
					}
				} 
				else {
					return 0;
				}
			}
			// Adjust the limit so that the current buffer only has
			// max buffer size (not including the trailer).
			// Note that due to write edges, this can be larger than the set limit :
			this.m_buf.limit(this.m_current.heapPos 
				+ Math.min(this.m_current.size, this.m_maxBufferSize)
				- this.m_trailerReserve);
			return this.m_buf.remaining();
		}
	    
		final HeapBuffer takeBuffer() {
			if (!this.hasData()) {
				return null;
			}
			// The slice ends just after the payload plus the trailer reserve, so unused space
			// after it is split off as leftover.
			int limit = this.m_buf.position()
				+ this.m_current.trailerReserve;
			this.m_buf.position(this.m_current.heapPos);
			this.m_buf.limit(limit);
			this.m_current.heapView = this.m_buf.slice();
			// The view's position and limit hold the header and trailer space back, leaving it for
			// the link.
			this.m_current.heapView.position(this.m_current.headerReserve);
			this.m_current.heapView.limit(
				this.m_current.heapView.capacity()
				- this.m_current.trailerReserve);
			int newSize = this.m_current.heapView.capacity();
			int leftover = this.m_current.size - newSize;
			this.m_current.size = newSize;
			HeapBuffer ret = this.m_current;
			ret.free = false;
			this.m_takenBuffers++;
			this.m_prepared = false;
			// Anything left for a new buffer?
			if (leftover > 0) {
				// Leftover space joins a free neighbour by moving that neighbour's start back. If
				// there is none, a new free region is inserted after ret.
				if (ret.next != null && ret.next.free) {
					// Apply the leftovers to this next buffer:
					ret.next.heapPos = ret.next.heapPos - leftover;
					ret.next.size = ret.next.size + leftover;
				} 
				else {
					HeapBuffer hb = new HeapBuffer(this, limit, leftover);
					hb.next = ret.next;
					hb.prev = ret;
					ret.next = hb;
					if (hb.next != null) {
						hb.next.prev = hb;
					}
				}
			}
			// Adjust current:
			if (ret.next == null) {
				// The start of the heap or beyond our area :
				this.m_current = this.m_head;
			}
			else {
				// leftover space may have been appropriated by ret.next :
				this.m_current = ret.next;
			}
			return ret;
		}
	    
		final void returnBuffer(HeapBuffer b) {
			// Called from the link's completion callback. It merges with a free previous region,
			// otherwise the region is marked free in place.
			this.m_takenBuffers--;
			if (b.prev != null && b.prev.free) {
				// Coalesce:
				b.prev.next = b.next;
				if (b.next != null) {
					b.next.prev = b.prev;
				}
				b.prev.size = b.prev.size + b.size;
				b.prev = null;
				b.next = null;
			} 
			else {
				b.heapView = null;
				b.free = true;
			}
		}
	    
		final boolean hasSpace() {
			return this.spaceAvailable() > 0;
		}
	    
		final boolean hasData() {
			// hasData is only true once a region is prepared and holds bytes past its header
			// reserve.
			return this.m_prepared && 
				this.m_buf.position() > 
				this.m_current.heapPos 
				+ this.m_current.headerReserve;
		}
	    
		public String toString() {
			String text = "Heap: " + this.m_buf + "; Buffers: ";
			HeapBuffer b = this.m_head;
			while (b != null) {
				if (b == this.m_current) {
					text += "->" + b + "<-";
				} 
				else {
					text += b;
				}
				b = b.next;
			}
			return text;
		}
	}
	
	/**
	 * Internal representation of a buffered heap that
	 * outputs to a network link.
	 */
	final class BufferHeap {
		final Heap m_heap;

		/**
		 * Constructor used to instantiate a buffer heap.
		 * 
		 * @param maxBufferSize the maximum buffer size.
		 * @param minBufferSize the minimum buffer size.
		 * @param initialBufferSize the initial heap size.
		 * @param socketMaxSendBufferSize the socket's max send buffer size.
		 */
		public BufferHeap(int maxBufferSize, int minBufferSize,
			int initialBufferSize, int socketMaxSendBufferSize) {
			this.m_heap = new Heap(maxBufferSize, minBufferSize,
				initialBufferSize, socketMaxSendBufferSize - 1);
			this.m_heap.setHeaderReserve(m_link.getRequestedHeaderReserve());
			this.m_heap.setTrailerReserve(m_link.getRequestedTrailerReserve());
		}
	    
		final void write(byte[] byteArray, int offset, int count) 
			throws IOException {
			while (count > 0) {
				this.ensureFreeSpace();
				int written = this.m_heap.write(byteArray, offset, count);
				// The loop repeats until the heap has taken every byte, making more space between
				// passes.
				if (count == written) {
					return;
				}
				else {
					count -= written;
					offset += written;
				}
			}
		}
	    
		final void write(int value) throws IOException {
			// Here we cycle until we have space, then write the single byte.
			// Freeing may take several attempts since the link could still
			// be holding the added buffer until it physically writes :
			while (this.m_heap.write((byte)value) == 0) {
				this.ensureFreeSpace();
			}
		}
	    
		final void moveDataToLink() throws IOException {
			try {
				// Take the filled heap buffer, if any, and hand it to the
				// link; it is returned to the heap when its write completes :
				HeapBuffer buf = this.m_heap.takeBuffer(); 
				if (buf == null) {
					return;
				}
			    // The HeapBuffer is the completion listener, so its region goes back to the heap
			    // once the link has written it.
			    EvsOutputStream.this.m_link.addWrite(buf.heapView, buf); 
			}
			catch (EEvsIOException eeioe) {
				Exception e = eeioe.getExtendedException();
				if (e != null && e instanceof IOException) 
					throw (IOException)e;
				else {
					IOException ioe = new IOException(eeioe.getMessage());
					ioe.initCause(eeioe);
					throw ioe;
				}
			}
			this.driveLink(false, false);
		}

		final void ensureFreeSpace()
			throws IOException {
			// The heap can be full while data is prepared but not yet taken, so the current region
			// is moved to the link first.
			if (this.m_heap.hasSpace()) {
				return;
			}
			this.moveDataToLink();
			// Keep driving the link until physical writes free up space :
			while (!this.m_heap.hasSpace()) {
				// This loop blocks and frees buffers until a completed write returns enough space.
				this.driveLink(true, true);
			}
		}
	    
		final void flush() throws IOException {
			this.moveDataToLink();
			// flush only returns once the link reports that every pending write is done.
			while (!this.driveLink(true, false)) {
				// NOP
			}
		}
	    
	    // For the current data, move it over to the link, by writing it 
	    // to the network :
		// Return true if everything written, false if writes still pending.
		// Means we can never just regard the return value of the link write
		// as valid unless this method returns true.
		// Also pass flag that indicates whether or not buffers are freed back
		// to the heap.
		private final boolean driveLink(boolean block, boolean freeBuffers)
			throws IOException {
			if (!EvsOutputStream.this.m_isBlocking) {
				if (EvsOutputStream.this.m_netResult.blockingOps != 0) {
					int oldOps = EvsOutputStream.this.m_netResult.blockingOps;
					try {
						EvsOutputStream.this.m_netResult.select(
							EvsOutputStream.this.m_selector, !block);
						// If not blocking and nothing changed, retuurn immediately :
						if (!block && oldOps == EvsOutputStream.this.m_netResult.blockingOps) {
							return false;
						}
					} 
					catch (ClosedSelectorException cse) {
						IOException ioe = new IOException(
							cse.getMessage());
						ioe.initCause(cse);
						throw ioe;
					}
				}
			}
			try {
				// freeBuf tells the link whether written buffers may be given back to the heap on
				// this pass.
				m_netResult.freeBuf = freeBuffers;
				boolean success = EvsOutputStream.this.m_link.write(
					EvsOutputStream.this.m_netResult);
				// The reserves are read again after each link write, so later buffers use the
				// link's current header and trailer sizes.
				this.m_heap.setHeaderReserve(m_link.getRequestedHeaderReserve());
				this.m_heap.setTrailerReserve(m_link.getRequestedTrailerReserve());
				return success;
			} 
			catch (EEvsIOException eeioe) {
				Exception e = eeioe.getExtendedException();
				if (e != null && e instanceof IOException) 
					throw (IOException)e;
				else {
					IOException ioe = new IOException(
						eeioe.getMessage());
					ioe.initCause(eeioe);
					throw ioe;
				}
			}
		}
	}
	
	private final void debug(String str) {
		System.out.println("EvsOutputStream" + this.hashCode() + ": " + str);
	}
}
