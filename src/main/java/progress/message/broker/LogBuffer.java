package progress.message.broker;

import java.io.IOException;

import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Provides a set of in-memory data buffers that hold disk access data by blocks
 * from the disk.
 *
 */
public final class LogBuffer extends DebugObject
{
	private byte[] m_logBuffer;
	private int m_blockSize;
	private ILogRandomAccessFile m_raf;
	private long m_filepos; //position in the file.
	private int m_currentBlockBegin;
	private int m_unflushedDataStart;
	private boolean m_hasUnflushedData;

	private long[] m_writeCounts;
	private long m_writes;
	private long m_blocksCopied;
	private long m_blocksLoaded;
	private long m_extFlush; //external flush requests

	/**
	 * Both flags are taken from the inherited debugFlags when the object is built.
	 */
	private boolean DEBUG1 = (debugFlags & 0x40) > 0;
	private boolean DEBUG0 = (debugFlags & 0x20) > 0;

	
	/**
	 * Construct the buffers.
	 * @param blockSize size of a block on disk.
	 * @param numBlocks number of blocks to allocate. (blockSize * numBlocks is sum total of all buffers)
	 */
	public LogBuffer(String debugPrefix, ILogRandomAccessFile raf, int blockSize, int numBlocks) {
		super(DebugState.GLOBAL_DEBUG_ON ? "LogBuffer " + debugPrefix : null);
		
		m_raf = raf;
		m_blockSize =  blockSize;
		// The buffer holds numBlocks whole blocks. Block offsets within it are always multiples of
		// blockSize.
		m_logBuffer = new byte[blockSize * numBlocks];
		m_writeCounts = new long[numBlocks];
		
		reset();

		if (DEBUG0)
		    debug("Created; numBlocks= " + numBlocks);
	}

	/**
	 * Reads one unsigned byte from buffer[position].  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 */
	public synchronized int read(int position) {
		// Positions are relative to the current block. Nothing checks that position plus the width
		// read stays inside the block or the array.
		int pos = m_currentBlockBegin + position;
		return m_logBuffer[pos] & 0xFF;
	}

	/**
	 * Read an array of bytes from position within current buffer.  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 * @param b array to put data from buffer into.
	 * @param off offeset within b[].
	 * @param len length of data.
	 */
	public synchronized void read(int position, byte[] b, int off, int len) {
		int pos = m_currentBlockBegin + position;
		System.arraycopy(m_logBuffer, pos, b, off, len);
	}
	
	/**
	 * Reads one int from buffer[position].  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 */
	public synchronized int readInt(int position) {
		int pos = m_currentBlockBegin + position;
		// Values are read big-endian, matching writeInt.
		return ((m_logBuffer[pos++] & 0xFF) << 24)
		|((m_logBuffer[pos++] & 0xFF) << 16)
		|((m_logBuffer[pos++] & 0xFF) << 8)
		| (m_logBuffer[pos++] & 0xFF);
	}

	/**
	 * Writes one unsigned byte to current buffer.  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 * @param b int data to write in buffer.
	 */
	public synchronized void write(int position, int b) {
		int pos = m_currentBlockBegin + position;
		m_logBuffer[pos] = (byte) b;
		// While no block is positioned (m_filepos is -1 after reset), writes are not marked dirty
		// and are never flushed.
		if (m_filepos >= 0) {
			m_hasUnflushedData = true;
			// Only the first dirtied block is recorded. Later writes at higher offsets are covered
			// because a flush always runs through the current block.
			if (m_unflushedDataStart < 0) {
				m_unflushedDataStart = m_currentBlockBegin;
			}
		}
	}

	/**
	 * Writes one unsigned int to current buffer.  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 * @param i integer data to write in buffer.
	 */
	public synchronized void writeInt(int position, int i) {
		int pos = m_currentBlockBegin + position;
		// Values are written big-endian, most significant byte first.
		m_logBuffer[pos++] = (byte) (i>>>24 & 0xff);
		m_logBuffer[pos++] = (byte) (i>>>16 & 0xff);
		m_logBuffer[pos++] = (byte) (i>>>8 & 0xff);
		m_logBuffer[pos++] = (byte) (i & 0xff);
		if (m_filepos >= 0) {
			m_hasUnflushedData = true;
			if (m_unflushedDataStart < 0) {
				m_unflushedDataStart = m_currentBlockBegin;
			}
		}
	}
	
	/**
	 * Reads one long from buffer[position].  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 */
	public synchronized long readLong(int position) {
		int pos = m_currentBlockBegin + position;
		return ((m_logBuffer[pos++] & 0xFFL) << 56)
		|((m_logBuffer[pos++] & 0xFFL) << 48)
		|((m_logBuffer[pos++] & 0xFFL) << 40)
		|((m_logBuffer[pos++] & 0xFFL) << 32)
		|((m_logBuffer[pos++] & 0xFFL) << 24)
		|((m_logBuffer[pos++] & 0xFFL) << 16)
		|((m_logBuffer[pos++] & 0xFFL) << 8)
		| (m_logBuffer[pos++] & 0xFFL);
	}
	
	/**
	 * Writes one long to current buffer.  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 * @param i long data to write in buffer.
	 */
	public synchronized void writeLong(int position, long i) {
		int pos = m_currentBlockBegin + position;
		m_logBuffer[pos++] = (byte) (i>>>56 & 0xffL);
		m_logBuffer[pos++] = (byte) (i>>>48 & 0xffL);
		m_logBuffer[pos++] = (byte) (i>>>40 & 0xffL);
		m_logBuffer[pos++] = (byte) (i>>>32 & 0xffL);
		m_logBuffer[pos++] = (byte) (i>>>24 & 0xffL);
		m_logBuffer[pos++] = (byte) (i>>>16 & 0xffL);
		m_logBuffer[pos++] = (byte) (i>>>8 & 0xffL);
		m_logBuffer[pos++] = (byte) (i & 0xffL);
		if (m_filepos >= 0) {
			m_hasUnflushedData = true;
			if (m_unflushedDataStart < 0) {
				m_unflushedDataStart = m_currentBlockBegin;
			}
		}
	}

	/**
	 * Writes an array of data to current buffer.  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 * @param b array from which to read data.
	 * @param off offset within b[]
	 * @param len number of bytes to read from b[].
	 */
	public synchronized void write(int position, byte[] b, int off, int len) {
		int pos = m_currentBlockBegin + position;
		System.arraycopy(b, off, m_logBuffer, pos, len);
		if (m_filepos >= 0) {
			m_hasUnflushedData = true;
			if (m_unflushedDataStart < 0) {
				m_unflushedDataStart = m_currentBlockBegin;
			}
		}
	}

	/**
	 * Writes an array of zeros to current buffer.  Call setCurrentBlock() to set a buffer.
	 * @param position position within current buffer.
	 * @param count number of bytes of zeros to write.
	 */
	public synchronized void clear(int position, int count) {
		// Zeroing does not mark the block dirty, so cleared bytes reach the file only if some
		// other write dirties this block or an earlier one.
		int pos = m_currentBlockBegin + position;
		ArrayUtil.clear(m_logBuffer, pos, count);
	}

	/**
	 * Causes any unwritten data to be written to the associated file.
	 * 
	 * Throws exception if a write fails.
	 * @throws IOException
	 */
	public synchronized void flushBuffer() throws IOException {
		// This count is only for diagnostics. It is reported and reset along with the other
		// counters.
		m_extFlush++;
		flushBuffer(true);
	}
	
	/**
	 * Causes any unwritten data to be written to the associated file.
	 * @param copyLastBlock true to copy a valid last block to the head position of buffer.
	 * @throws IOException
	 */
	private synchronized void flushBuffer(boolean copyLastBlock) throws IOException {
		if (m_hasUnflushedData) {
			// Flushes one contiguous span, from the first dirtied block through the end of the
			// current block. Example with blockSize 512: unflushed start 0 and current block at
			// 1024 gives len 1536, three blocks. Blocks in between are written even if untouched.
			int len = m_currentBlockBegin - m_unflushedDataStart + m_blockSize;
			if (DEBUG1) {
				long firstBlock = (m_filepos+m_unflushedDataStart)/m_blockSize;
				long lastBlock = (m_filepos+m_currentBlockBegin)/m_blockSize;
				debug("flushBuffer: flushing; firstBlock= " + firstBlock + " lastblock= " + lastBlock + " len= " + len + " m_extFlush= " + m_extFlush);
			}

			m_raf.seek(m_filepos + m_unflushedDataStart);
			m_raf.write(m_logBuffer, m_unflushedDataStart, len);

			// The last block is kept at the head so that later writes to it, or to the blocks
			// after it, still have room. The file position advances by the same amount so buffer
			// offsets keep mapping to the same file bytes. When copyLastBlock is false the buffer
			// layout stays as it was.
			if (m_currentBlockBegin > 0 && copyLastBlock) {
				//Copy the last block in the buffer to the beginning of the buffer to make
				//it act like a rolling buffer.
				if (DEBUG)
					debug("Copying last block to start of buffer; m_currentBlockBegin (before copy)= " + m_currentBlockBegin);
				System.arraycopy(m_logBuffer, m_currentBlockBegin, m_logBuffer, 0, m_blockSize);
				m_filepos += m_currentBlockBegin;
				m_currentBlockBegin = 0;
				
				m_blocksCopied++;
			}
			m_hasUnflushedData = false;
			m_unflushedDataStart = -1;
			
			if (DEBUG0) {
				/* DEBUG DIAG */
				m_writes++;
				// len is always a whole number of blocks and at least one block, so the index runs
				// from 0 to numBlocks-1.
				m_writeCounts[(len/m_blockSize)-1]++;
				if (m_writes % 50000 == 0) {
					StringBuffer buf = new StringBuffer();
					buf.append("BufferFlush (50000): totFlush: ");
					buf.append(m_writes);
					buf.append("; NumExtFlush: ");
					buf.append(m_extFlush);
					buf.append("; NumCopied: ");
					buf.append(m_blocksCopied);
					buf.append("; NumLoaded: ");
					buf.append(m_blocksLoaded);
					buf.append(": ");
					for (int i = 0; i < m_writeCounts.length; i++) {
						if (m_writeCounts[i] != 0) {
							buf.append('[');
							buf.append(""+(i + 1));
							buf.append(", ");
							buf.append(m_writeCounts[i]);
							buf.append("] ");
							m_writeCounts[i] = 0;
						}
					}
					debug(buf.toString());
					m_blocksCopied = 0;
					m_blocksLoaded = 0;
					m_extFlush = 0;
				}
			}
		}
	}

	/**
	 * Sets the current block position.  Causes a data read when outside the current buferred area.
	 * @param blockNum blockNumber; starting with zero.
	 * @param loadBlock true to load data at position; false to not load.
	 * @return number of bytes read, or -1 if the block lies beyond the end of the file.
	 * @throws IOException
	 */
	public synchronized int setCurrentBlock(long blockNum, boolean loadBlock) throws IOException {
		//The blockNum is the block number within the file.
		long newFilePtr = blockNum * m_blockSize;
		int ct = 0; //ct of bytes read.
		
		if (DEBUG) {
			int unflushed = 0;
			if (m_hasUnflushedData) {
				unflushed = m_currentBlockBegin + m_blockSize - m_unflushedDataStart;
			}
			debug("Calling setCurrentBlock; blockNum= " + blockNum + " loadBlock= " + loadBlock + 
					" m_filepos= " + m_filepos + " newFilePtr= " + newFilePtr + " m_currentBlockBegin= " + 
					m_currentBlockBegin + " unflushedLen= " + unflushed);
		}
		
		if (m_filepos < 0) {
			//CASE1: first position in buffer.
			if (loadBlock) {
				// A block starting exactly at the end of the file is still allowed. This lets
				// callers position at the end in order to append.
				if (newFilePtr > m_raf.length()) {
					return -1;
				}
				m_raf.seek(newFilePtr);
				ct = m_raf.readRAF(m_logBuffer, 0, m_blockSize);
				m_blocksLoaded++;
				if (DEBUG)
					debug("setCurrentBlock case1: loaded block " + blockNum + " into buf[0]; newFilePtr= " + newFilePtr);
			}
			m_currentBlockBegin = 0;
			m_filepos = newFilePtr;
			return ct;
		}
		// Moving backward drops the whole buffer, and any unflushed data is discarded without
		// being written. Callers must flush first if that data matters.
		if (newFilePtr < m_filepos) {
			//CASE2: the position is BEFORE the current buffer position.
			if (loadBlock) {
				if (DEBUG)
					debug("SetCurrentBlock case2: loading earlier block; m_filepos= " + m_filepos + " newFilePtr= " + newFilePtr);
				m_raf.seek(newFilePtr);
				ct = m_raf.readRAF(m_logBuffer, 0, m_blockSize);
				m_blocksLoaded++;
			}
			m_currentBlockBegin = 0;
			m_filepos = newFilePtr;
			m_hasUnflushedData = false;
			m_unflushedDataStart = -1;
		}
		else if (newFilePtr >= m_filepos + m_logBuffer.length) {	
			//CASE3: position way out in front of buffer.
			//Flush what we had, and then load what we want.
			if (DEBUG)
				debug("SetCurrentBlock case3: positioning beyond the buffer fileSlicePtr= " + m_filepos + " newFilePtr= " + newFilePtr);
			if (m_hasUnflushedData) {
				flushBuffer(false);
			}
			if (loadBlock) {
				// This check happens after the flush, so a -1 return still leaves the earlier data
				// on disk but keeps the old m_filepos.
				if (newFilePtr > m_raf.length()) {
					return -1;
				}
				if (DEBUG)
					debug("SetCurrentBlock case3: loading newer block; m_filepos= " + m_filepos + " newFilePtr= " + newFilePtr);
				m_raf.seek(newFilePtr);
				ct = m_raf.readRAF(m_logBuffer, 0, m_blockSize);
				m_blocksLoaded++;
			}
			m_currentBlockBegin = 0;
			m_filepos = newFilePtr;
		}
		else {	
			//(newFilePtr >= m_filePtr  && < m_filePtr + buflen)
			//CASE4: The position in buffer by block is somewhere in the middle of existing buffers; reposition. 
			//       note: unflushed data is discarded if newFilePtr lies before it.
			int newBlockOffset = (int)(newFilePtr - m_filepos);
			// Only blocks past the current one are read from the file. Moving back inside the
			// window, or onto the same block, keeps the bytes already in memory, including
			// unflushed edits.
			if (newBlockOffset > m_currentBlockBegin) {
				if (loadBlock) {
					if (newFilePtr > m_raf.length()) {
						return -1;
					}
					m_raf.seek(newFilePtr);
					ct = m_raf.readRAF(m_logBuffer, newBlockOffset, m_blockSize);
					m_blocksLoaded++;
					if (DEBUG1)
						debug("setCurrentBlock case4;  loaded block into pos " + newBlockOffset);
				}
			}
			// Moving back to or past the first dirty block writes the dirty span through the
			// current block first, so edits in later blocks are not lost.
			if (m_hasUnflushedData && newBlockOffset < m_currentBlockBegin && newBlockOffset >= m_unflushedDataStart) {
				flushBuffer(false);
			}
			// If the position moves before the first dirty block, the dirty range is dropped. A
			// later flush would otherwise treat the span as starting at an offset above
			// m_currentBlockBegin.
			if (m_hasUnflushedData && newBlockOffset < m_unflushedDataStart) {
				if (DEBUG1)
					debug("setCurrentBlock case4;  discarding unflushed data " + " newBlockOffset= " + newBlockOffset + " m_unflushedDataStart= " + m_unflushedDataStart);
				m_hasUnflushedData = false;
				m_unflushedDataStart = -1;
			}
			if (DEBUG) 
				debug("setCurrentBlock case4; repositioning within buffer: old m_currentBlockBegin= " + 
						m_currentBlockBegin + " newBlockOffset= " + newBlockOffset);
			m_currentBlockBegin = newBlockOffset;
		}
		if (DEBUG)
			debug("setCurrentBlock completed " + blockNum + " firstBlock= " + m_filepos/m_blockSize + " m_extFlush= " + m_extFlush);
		return ct;
	}

	/**
	 * Forgets the file position without flushing, so any unflushed data is lost.
	 */
	public synchronized void reset() {
		m_filepos = -1;
		m_currentBlockBegin = 0;
		m_hasUnflushedData = false;
		m_unflushedDataStart = -1;
		for (int i = 0; i < m_writeCounts.length; i++) {
			m_writeCounts[i] = 0;
		}
	}

}
