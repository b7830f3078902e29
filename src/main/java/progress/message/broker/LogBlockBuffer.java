package progress.message.broker;

import java.io.EOFException;
import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * One log block held through LogBuffer: data bytes 0..m_DataSize-1, followed by an 8-byte sequence
 * number at offset m_DataSize. For example, a 512-byte block holds 504 data bytes.
 */
public final class LogBlockBuffer extends DebugObject
{
 private LogBuffer m_logBuffer;

 private boolean m_isReadBuffer = false;
 private static int m_ControlSize = 8; // CONTROL INFO BLOCK SIZE 	
 private int m_BlockSize;
 private int m_DataSize;
 private long m_block;
 private int m_pos;
 private int m_end;
 private boolean m_cleared;
 private long m_protectPos; 
 private long m_sequenceNumber = -1;
 private boolean m_dirty; // has the buffer been modified

 public LogBlockBuffer(String name, 
		       LogBuffer lbuf, 
		       int BlockSize, 
		       boolean isReadBuffer)
 {
   super(DebugState.GLOBAL_DEBUG_ON?("LogBlockBuffer "+name):null);
   m_BlockSize = BlockSize;
   m_isReadBuffer = isReadBuffer;
   m_logBuffer = lbuf;
   m_DataSize = BlockSize - m_ControlSize; 

   // init sequence number - set to -1
   writeLongInternal(-1,m_DataSize);
   m_block = -1;
   m_dirty = false;
   m_protectPos = -1;
 }

 public int getBlockSize()
 {
 	return m_BlockSize;  
 }
 
 public int getDataSize()
 {
 	return m_DataSize;  
 }
 

 /**
  * Whole blocks only: with a 512-byte block, 1100 physical bytes give 2 blocks, which is 1008
  * logical bytes.
  */
 public long LogicalSize(long physicalsize)
 {
 	long size =  physicalsize / m_BlockSize;
 	size = size * m_DataSize;
 	return size;
 } 

 public boolean setBlockPos(ILogRandomAccessFile rfile, long pos)
 	throws IOException, EOFException, ELogOutOfSequence
 {
  return setBlockPos(rfile, pos, m_isReadBuffer);
 }

 public synchronized boolean setBlockPos(ILogRandomAccessFile rfile, 
   long pos, 
   boolean fRead)
   throws IOException, EOFException, ELogOutOfSequence, 
    EProtectedBlockReached
 {
   boolean ret = false;	   
   long previousBlock = m_block;
   // The logical position is split by data size, so pos 1010 with 504 data bytes gives block 2,
   // offset 2.
   long block = pos / (long)m_DataSize;
   int newpos = (int) (pos %  m_DataSize);

   if (block != m_block)
   {
     // Read before switching, because it belongs to the block being left.
     long previousSequenceNumber = readLong(m_DataSize);

     // quando si cambia lbidx(m_block=block) 
     // l'lbidx corrente(m_block) viene scritto se e' dirty (con sequenceNumber)	  
     prepareForWrite(!m_isReadBuffer);

     m_dirty = false;
     m_end = 0;
     m_block = block;
     m_pos = newpos;
     m_cleared = false;
     if (fRead )
     {
       // returning -1 specifies end of file
       int result = m_logBuffer.setCurrentBlock(block, true); 
       if (result == -1)
       {
         m_end = 0;  // nothing available - the file is empty
         ret = true;
       }
       else
       {
         m_end = result;
       }

       // A reported length beyond the data area is clamped, so reads never reach into the sequence
       // number bytes.
       if (m_end > m_DataSize)
       {
         // this can happen - don't trust result
         m_end = m_DataSize;
       }
     
       // verifica il log index
       long currentSequenceNumber = readLong(m_DataSize);
       // Only read buffers check ordering, and only when both blocks carry a sequence number.
       // Moving backward to a newer block, or forward past a block older than the highest seen,
       // fails.
       if (previousSequenceNumber > -1 
	&& currentSequenceNumber > -1 && m_isReadBuffer)
       {   
	if(previousBlock > m_block 
	      && previousSequenceNumber < currentSequenceNumber)
	{
	   if (DEBUG)
	   {
	     debug("Log event out of sequence");
	     debug("Previous sequence number: " + previousSequenceNumber);
	     debug("Current sequence number: " + currentSequenceNumber);
	     debug("Previous block number: " + previousBlock);
	     debug("Current block number: " + m_block);
	   }
	   throw new ELogOutOfSequence();
	}
        if(previousBlock < m_block && m_sequenceNumber > currentSequenceNumber)
	{
	   if (DEBUG)
	   {
	     debug("Log event out of sequence");
	     debug("Previous sequence number: " + previousSequenceNumber);
	     debug("Current sequence number: " + currentSequenceNumber);
	     debug("Previous block number: " + previousBlock);
	     debug("Current block number: " + m_block);
	   }
	   throw new ELogOutOfSequence();
	}
	
      }

       // m_sequenceNumber only grows while reading, so it tracks the highest sequence number seen.
       if (currentSequenceNumber > m_sequenceNumber)
       {
         m_sequenceNumber=currentSequenceNumber;
       }

     }
     else
     {
       m_logBuffer.setCurrentBlock(block, false);
     }

     // Writers may not enter the protected block. The exception comes after the switch, so the
     // buffer is already positioned on that block.
     if (!m_isReadBuffer && block == m_protectPos)
     {
       throw new EProtectedBlockReached(); 
     }
   }

   m_pos = newpos;

   return ret;
 }
 
 private synchronized void prepareForWrite(boolean updateSequenceNumber)
 	throws IOException
 {
   if (m_dirty)
   {
     // FIRST STEP : CLEAR
     int nodata = m_DataSize - m_pos; 
     if (nodata > 0)
     {
       if (!m_cleared)
       {
         m_logBuffer.clear(m_pos, nodata);
         m_cleared = true;
       }
     }

	  
     // SECOND STEP : SEQUENCE NUMBER
	  
     if (updateSequenceNumber)
     {
       writeSequenceNumber();
     }

     m_dirty = false;
   }
 }

 public synchronized void flush(ILogRandomAccessFile rfile) 
   throws IOException
 {
   // cleans the buffer but does not add sequence number
   // if data buffer is empty
   prepareForWrite(true);
	  
   m_logBuffer.flushBuffer();
 }

 public synchronized int read()
   throws EOFException
 {
   if (DEBUG)
   {
     debug("reading byte at pos " + m_pos);
   }
   
   if (m_pos >= m_end)
   {
     throw new EOFException ("reading byte at pos " + m_pos);
   }

   int result = m_logBuffer.read(m_pos);
   m_pos += 1;

   return result;
 }

 public synchronized int read(byte[] b, int off, int len)
   throws EOFException
 {
   if (DEBUG)
   {
     debug("reading " + len + " bytes");
   }
   if (len == 0)
   {
     return 0;
   }
   // touch both ends of the range to fail early on bad bounds
   byte x = b[off];
   x = b[off + len - 1];
   int rlen;

   // A read is cut to the bytes remaining; a short read is only allowed when the block is full and
   // the rest follows in the next block.
   if (m_end - m_pos < len)
   {
     rlen = m_end - m_pos;
   }
   else
   {
     rlen = len;
   }

   m_logBuffer.read(m_pos, b, off, rlen);
   m_pos += rlen;
   if (rlen != len && m_end != m_DataSize)
   {
     // fewer bytes than requested : fine if the block is full
     // (the rest is in the next block), otherwise the end of
     // the data has been reached
     throw new EOFException();
   }

   return rlen;
 }

 public synchronized void write(int b)
   throws IOException
 {
   if (DEBUG)
   {
     debug("writing byte at pos " +m_pos + " byte: " + b);
   }
   m_dirty = true;
   // m_dirty is set even when the write then fails.
   if (m_pos >= m_DataSize)
   {
     throw new IOException("writing byte at pos " + m_pos);
   }

   m_logBuffer.write(m_pos, b);
   m_pos++;

   if (m_pos > m_end)
   {
     m_end = m_pos;
   }
 }

 public synchronized int write(byte[] b, int off, int len)
 {
   if (len == 0)
   {
     return 0;
   }

   m_dirty = true; 
   if (DEBUG)
   {
     debug("writing buffer at pos " + m_pos);
   }

   // touch both ends of the range to fail early on bad bounds
   byte x = b[off];
   x = b[off + len - 1];

   int rlen;
   // Writes stop at the data area edge and return the count written; the caller continues in the
   // next block.
   if (m_DataSize - m_pos < len)
   {
     rlen = (m_DataSize - m_pos);
   }
   else
   {
     rlen = len;
   }

   m_logBuffer.write(m_pos, b, off, rlen);
   m_pos += rlen;

   if (m_pos > m_end)
   {
     m_end = m_pos;
   }

   return rlen;
 }



 public synchronized int readInt()
 {
   int result = m_logBuffer.readInt(m_pos);
   m_pos += 4;
   return result;
 }

 /**
  * Reads at a given offset and leaves m_pos unchanged.
  */
 public synchronized long readLong(int position)
 {
   long result = m_logBuffer.readLong(position);
   position += 8;
   return result;
 }

 private synchronized void writeIntInternal(int i)
 {
   m_dirty = true;
   m_logBuffer.writeInt(m_pos, i);
   m_pos += 4;

   if (m_pos > m_end)
   {
     m_end = m_pos;
   }
 }

 private synchronized void writeLongInternal(long i,int position)
 {
   m_dirty = true;
   m_logBuffer.writeLong(position, i);
   position += 8;

   // The test uses m_pos but sets m_end from the offset past the long. For the sequence number
   // slot that is m_DataSize+8.
   if (m_pos > m_end)
   {
     m_end = position;
   }
 }

 private synchronized void writeSequenceNumber()
 {
   writeLongInternal(m_sequenceNumber,m_DataSize );
 }

 @Override
 protected void finalize ()
   throws Throwable
 {
   super.finalize();
 }

 public synchronized void protectFilePos(long pos)
 {
   // Stored as a block index: any position inside a block protects the whole block.
   m_protectPos = pos /  m_DataSize; 
 }

 public synchronized void unprotect()
 {
   m_protectPos = -1;
 }

 public synchronized void setSequenceNumber(long number)
 {
   m_sequenceNumber = number;
 }

 public synchronized long getCurrentSequenceNumber()
 {
   return m_sequenceNumber;
 }

 // useful for places where the data buffer may be
 // less than 4 - note that if false is returned
 // the current block position will NOT change
 public synchronized boolean tryWriteInt(int i)
 {
   if ((m_pos + 4) > m_DataSize)
   {
     return false;	    
   }

   m_dirty = true;
   m_logBuffer.writeInt(m_pos, i);
   m_pos += 4;

   if (m_pos > m_end)
   {
     m_end = m_pos;
   }

   return true;
 }

 // useful for places where the data buffer may be
 // less than 8 - note that if false is returned
 // the current block position will NOT change
 public synchronized boolean tryWriteLong(long i)
 {
   if ((m_pos + 8) > m_DataSize)
   {
     return false;	    
   }

   m_dirty = true;
   m_logBuffer.writeLong(m_pos, i);
   m_pos += 8;

   if (m_pos > m_end)
   {
     m_end = m_pos;
   }

   return true;
 }
}
