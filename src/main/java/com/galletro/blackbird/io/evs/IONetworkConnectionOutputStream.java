/*
 * Serializes outgoing packets into a chain of I/O blocks and writes those blocks to a network
 * port, in one of three modes. In blocking sync mode the call waits for the write to finish. In
 * non-blocking sync mode it pumps a dispatcher and may leave data behind. In async mode it returns
 * early and a completion handler is called later. The packet serializer calls back into the
 * byte-level write methods, which fill Buffer; after each packet the mean serialized length is
 * updated and an automatic flush may follow. flush flips the buffer and posts it with this object
 * as the port event handler, and handleEvent records each completion. onFlushCompletion then
 * drains, resets or compacts the buffer and resizes its blocks. While an async flush is pending,
 * both packet writes and flushes throw EIOFlushPendingException.
 */
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsIOWouldAsyncException;
import com.galletro.blackbird.evs.EEvsNotOwnerException;
import com.galletro.blackbird.evs.EEvsObjectBusyException;
import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.EEvsTimeoutException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsIOBuf;
import com.galletro.blackbird.evs.IEvsIOBufList;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsNetworkPortDataEvent;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.nio.EvsIOBuf;
import com.galletro.blackbird.evs.nio.EvsIOBufList;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOFlushPendingException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.sys.SysTrace;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The same object is the java.io sink given to the packet serializer and the port event handler
 * that receives completions for the blocks it posts.
 */
final class IONetworkConnectionOutputStream
  extends    OutputStream
  implements IEvsPortEventHandler
{
  // I/O connection to which the output stream belongs.
  private final IONetworkConnection connection;

  // Stream statistics.
  private final IONetworkConnection.Statistics statistics;

  // Port to which output stream is attached.
  private final IEvsNetworkPort port;

  // Stream IO dispatchers.
  private final IEvsDispatcher syncDispatcher;

  // Packet serializer.
  private final IIOPacketSerializer packetSerializer;

  // Trace.
  private final SysTrace trace;
  private final SysTrace packetTrace;

  // Buffer management stuff.
  private final PacketWriteContext packetWriteContext;
  /**
   * Holds the running mean packet length that sets the block size (quantum) used by the buffer.
   */
  private final BufferMgmtContext  bufferMgmtContext;
  /**
   * Accumulates serialized bytes between flushes; its block list is what the port writes.
   */
  private final Buffer buffer;

  // Async flush context.
  private IIOConnection.AsyncFlushContext asyncFlushContext;

  // Open/close
  private boolean flgOpen;

  /**
   * bufferMgmtContext must be built before buffer, because the buffer's first block size comes
   * from its quantum.
   */
  IONetworkConnectionOutputStream(
    IONetworkConnection     connection,
    IEvsNetworkPort         port,
    IEvsDispatcher          syncDispatcher,
    IIOPacketSerializer     packetSerializer,
    SysTrace                trace,
    SysTrace                packetTrace,
    int                     autoFlushSize)
  {
    this.connection         = connection;
    // The cast requires the connection's statistics to be this package's Statistics type, whose
    // flush counters are incremented directly here.
    this.statistics         = (IONetworkConnection.Statistics)connection.getStatistics();
    this.port               = port;
    this.syncDispatcher       = syncDispatcher;
    this.packetSerializer   = packetSerializer;
    this.trace              = trace;
    this.packetTrace        = packetTrace;
    this.bufferMgmtContext  = new BufferMgmtContext(autoFlushSize);
    this.packetWriteContext = new PacketWriteContext();
    this.buffer             = new Buffer(bufferMgmtContext.quantum);

    flgOpen = true;
  }

  /**
   * postDrain first moves pos past what the port consumed and reports whether every block was
   * emptied. On success the quantum is re-evaluated, and a full drain either rebuilds the block
   * list or reuses the drained blocks. A partial drain compacts the unsent bytes so the next flush
   * resends them. On failure the buffer is compacted the same way before the status is rethrown.
   */
  private void onFlushCompletion(Exception status)
    throws   EIOException
  {
    boolean pdd = buffer.postDrain();

    if (status == null)
    {
      if (trace.debug)
        trace.debugln("OutputStream.onFlushCompletion : Flush completed successfully.");

      int oldquantum          = bufferMgmtContext.quantum;
      bufferMgmtContext.updateBufferQuantum();

      if (pdd)
      {
        // A changed quantum drops the old blocks so that later writes allocate blocks of the new
        // size; an unchanged quantum keeps the drained blocks for reuse.
        if (oldquantum != bufferMgmtContext.quantum)
          buffer.init(bufferMgmtContext.quantum);
        else
          buffer.reset();
      }
      else
        buffer.compact();
    }
    else
    {
      if (trace.debug)
        trace.debugln("OutputStream.onFlushCompletion : Flush failed ["+status.getMessage()+"]");

      // Adjust buffer position
      buffer.compact();

      // Port statuses such as EEvsIOException are wrapped, so callers catch a single exception
      // type.
      throw (status instanceof EIOException)? (EIOException)status : new EIOException(status);
    }
  }

  /**
   * Flag bit 4 forces a flush after this packet and bit 2 suppresses the automatic one;
   * suppression wins when both are set, and a negative autoFlushSize disables automatic flushing.
   * Example: with autoFlushSize 4096, 3000 bytes buffered and a 1500-byte packet, the size becomes
   * 4500 >= 4096, so flush runs with the caller's flushContext. A null packet only passes the open
   * and pending checks, and the method returns false.
   */
  final boolean write(IIOPacket packet, IIOConnection.FlushContext flushContext, int writeFlags)
    throws   EIOFlushPendingException, EIOException
  {
    boolean flush        = false;
    boolean forceFlush   = (writeFlags & 4) == 4;
    boolean suppressFlush= (writeFlags & 2) == 2;


    if (trace.debug)
      trace.debugln("OutputStream.write : Writing (forceFlush="+forceFlush+" suppressFlush="+suppressFlush+")...");

    if (flgOpen)
    {
      if (asyncFlushContext == null)
      {
        if (packet != null)
        {
          if (packetTrace.debug)
            packetTrace.debugln("[OUT] " + packet);

          packetWriteContext.set();

          // Serialize packet
          try
          {
            // The serializer writes back through this object's OutputStream methods, which feed
            // the buffer and add to packetWriteContext.bytesWritten.
            packetSerializer.serialize(packet, this);
            // Feeds this packet's serialized length into the running mean that later drives the
            // quantum.
            bufferMgmtContext.updatePacketSerializedLenMean(packetWriteContext.bytesWritten);

            // Should we perform an automatic flush?
            flush =    (suppressFlush == false)                             &&
                       (bufferMgmtContext.autoFlushSize >= 0)               &&
                       ((forceFlush)||(getBufferSize() >= bufferMgmtContext.autoFlushSize));

            // Flush it
            if (flush)
              flush(flushContext);
          }
          catch (Exception e)
          {
            // Failures from the automatic flush, including EIOException and
            // EIOFlushPendingException, are also caught here and rewrapped in a new EIOException.
            throw new EIOException(e);
          }
          finally
          {
            // Runs on both success and failure, so each packet's byte count starts from zero.
            packetWriteContext.reset();
          }
        }
      }
      else
        throw new EIOFlushPendingException();
    }
    else
      throw new InternalError("write invoked on closed outbound stream!");

    return flush;
  }

  /**
   * A null context or flushMode 0 means blocking sync, 1 means non-blocking sync, and any other
   * mode means async; in the async case flushContext must be an AsyncFlushContext that supplies
   * the dispatcher. The sync modes use syncDispatcher and pump it until handleEvent marks their
   * SyncFlushContext done. The async mode stores its context in the field and may return before
   * the port finishes.
   */
  final void flush(IIOConnection.FlushContext flushContext)
    throws   EIOFlushPendingException, EIOException
  {
    boolean syncBlocking = (flushContext == null)? true : (flushContext.flushMode == 0);
    boolean syncNb       = (flushContext == null)? false: (flushContext.flushMode == 1);
    boolean sync         = (syncBlocking)||(syncNb);

    if (trace.debug)
      trace.debugln("OutputStream.flush : Flushing (mode="+((sync)? ((syncBlocking)? "blocking sync":"non-blocking sync") : "async")+")...");

    if (flgOpen)
    {
      if (asyncFlushContext == null)
      {
        // Reverse the buffer
        buffer.flip();

        // Update statistics
        statistics.numFlushes++;

        // Reset flush context
        if (flushContext != null) flushContext.reset();

        // Create the correct flush context object
        SyncFlushContext   syncFlushContext  = null;
        // This local shadows the field. Only the async branch also assigns the field, so that
        // later writes and flushes see the pending flush.
        IIOConnection.AsyncFlushContext  asyncFlushContext  = null;
        IEvsDispatcher         dispatcher;

        if (sync)
        {
          statistics.numFlushesSync++;
          syncFlushContext = new SyncFlushContext();
          dispatcher       = syncDispatcher;
        }
        else
        {
          this.asyncFlushContext = asyncFlushContext = (IIOConnection.AsyncFlushContext)flushContext;
          dispatcher             = asyncFlushContext.dispatcher;
        }

        // Post the buffer for writing
        try
        {
          int portFlags;

          // If acquiring or dispatching fails, the catch clauses below turn it into an
          // InternalError, not an I/O error.
          dispatcher.acquire();

          // Post the I/O
          portFlags = 1;
          // Flag 2 marks non-blocking sync; the other two modes post with flag 1 alone.
          if (syncNb)
            portFlags |= 2;

          // The completion data tells handleEvent which path to take: a SyncFlushContext for the
          // sync modes, or this stream for async.
          port.writePost(
            buffer.iobufList(),
            dispatcher,
            (byte)31,
            this,
            (syncFlushContext != null)? (Object)syncFlushContext : (Object)this,
            portFlags);

          // Pumps the dispatcher with -1 until handleEvent has set done on this post's context.
          if (sync)
          {
            // For a sync flush completion...wait for the handler to finish...
            while (syncFlushContext.done == false)
              dispatcher.dispatch(-1);
          }

          // Signal the flush completion
          if (syncBlocking)
          {
            // _sflc is null when flush was called with a null context; completion is then simply
            // not reported.
            IIOConnection.SyncBlockingFlushContext  _sflc = (IIOConnection.SyncBlockingFlushContext)flushContext;

            if (trace.debug)
              trace.debugln("Flush [blocking sync) complete "+syncFlushContext+" "+_sflc);

            if ((syncFlushContext.status == null)&&(_sflc != null))
              _sflc.complete = true;

            // Runs on errors too: the buffer is compacted and the status is rethrown.
            onFlushCompletion(syncFlushContext.status);
          }
          else if (syncNb)
          {
            IIOConnection.SyncNonBlockingFlushContext  _sflc = (IIOConnection.SyncNonBlockingFlushContext)flushContext;

            if (trace.debug)
              trace.debugln("Flush [non-blocking sync) complete "+syncFlushContext+" "+_sflc);

            // A would-async status is not treated as an error. Clearing it sends the success path,
            // which keeps any unsent bytes through postDrain and compact, while complete stays
            // false to show that data remains.
            if (syncFlushContext.status == null)
              _sflc.complete = true;
            else if (syncFlushContext.status instanceof EEvsIOWouldAsyncException)
              syncFlushContext.status = null;

            this.onFlushCompletion(syncFlushContext.status);
          }
          else
          {
            if (trace.debug)
              trace.debugln("Flush (async) complete "+asyncFlushContext);

            // handleEvent sets syncCompletion when the completion arrives during writePost, before
            // inProgress is set. The flush then finishes here and counts as synchronous. Otherwise
            // inProgress tells handleEvent to finish the flush later and call the completion
            // handler.
            if (asyncFlushContext.syncCompletion)
            {
              statistics.numFlushesSync++;
              // Cleared before onFlushCompletion so that a thrown failure does not leave the
              // stream stuck in the pending state.
              this.asyncFlushContext = null;
              onFlushCompletion(asyncFlushContext.status);
            }
            else
              this.asyncFlushContext.inProgress = true;
          }
        }
        catch (EEvsObjectHotException  e) {throw new InternalError("Acquisition of dispatcher failed - "+e.getMessage());}
        catch (EEvsObjectBusyException e) {throw new InternalError("Acquisition of dispatcher failed - "+e.getMessage());}
        catch (EEvsTimeoutException    e) {throw new InternalError("Dispatch of dispatcher failed - "+e.getMessage());}
        catch (EEvsNotOwnerException   e) {throw new InternalError("Dispatch of dispatcher failed - "+e.getMessage());}
        catch (EEvsIOException         e)
        {
          // A port error thrown by writePost itself clears the pending async state and takes the
          // failure path, which compacts and rethrows.
          this.asyncFlushContext = null;
          onFlushCompletion(e);
        }
      }
      else
        throw new EIOFlushPendingException();
    }
    else
      throw new InternalError("flush invoked on closed outbound stream!");
  }

  /**
   * Bytes currently held in the buffer, read from its position.
   */
  final int getBufferSize()
  {
    return buffer.size();
  }

  /**
   * Reports only the current mean serialized packet length.
   */
  final String getStatisticsString()
  {
    String  str;

    str = " OutputStream{" +
             bufferMgmtContext.packetSerializeLenMean;
    str =  str+"}";

    return str;
  }

  /**
   * Writing a null packet only re-checks that the stream is open and that no async flush is
   * pending. After the flag is cleared, packet writes, flushes and shutdown all raise
   * InternalError.
   */
  final void shutdown()
    throws   EIOFlushPendingException, EIOException
  {
    if (flgOpen)
    {
      write(null, null, 0);
      flgOpen = false;
    }
    else
      throw new InternalError("shutdown invoked on closed outbound stream!");
  }

  //
  // The following methods handle the conversion of packet data into raw bytes
  //

  public final void write(byte[] writeBuffer) throws IOException
  {
    // A null array fails on length before any byte is buffered.
    write(writeBuffer, 0, writeBuffer.length);
  }

  public final void write(byte[] writeBuffer, int offset, int length)
    throws   IOException
  {
    // Buffer.write keeps allocating blocks until all length bytes are stored, so length is also
    // the count added; newBufferAllocated reflects only the most recent call.
    packetWriteContext.newBufferAllocated = buffer.write(writeBuffer, offset, length);
    packetWriteContext.bytesWritten      += length;
  }

  public final void write(int writeByte) throws IOException
  {
    // Each single-byte write allocates a one-element array and takes the array path.
    byte[]  writeBuffer = new byte[1];

    writeBuffer[0] = (byte)writeByte;
    write(writeBuffer, 0, 1);
  }

  /**
   * The java.io flush and close are refused; flushing goes through flush(FlushContext) and closing
   * through shutdown.
   */
  public final void flush() throws IOException
  {
    throw new UnsupportedOperationException("flush is not supported on the output I/O stream");
  }

  public final void close() throws IOException
  {
    throw new UnsupportedOperationException("close is not supported on the output I/O stream");
  }

  /**
   * Only event type 5, a write completion, is acted on; events of any other type fall through the
   * switch untouched.
   */
  public final void handleEvent(IEvsPortEvent event)
  {
    switch (event.getType())
    {
      // Write completion
      case 5 :
        if (event.getData() instanceof SyncFlushContext)
        {
          // Sync flush completion
          SyncFlushContext      _flc    = (SyncFlushContext)event.getData();
          EEvsIOException        _status = ((IEvsNetworkPortDataEvent)event).getStatus();

          // done, status and bytesFlushed are the values flush reads once its dispatch loop sees
          // done.
          _flc.done                     = true;
          _flc.status                   = _status;
          _flc.bytesFlushed             = ((IEvsNetworkPortDataEvent)event).getBytesTransferred();
        }
        else
        {
          // Async flush completion
          EEvsIOException        _status = ((IEvsNetworkPortDataEvent)event).getStatus();

          if (asyncFlushContext == null)
            throw new InternalError("Async flush context is null on async flush completion!");

          if (asyncFlushContext.syncCompletion)
            throw new InternalError("Async flush context sync completion is true on async flush completion!");

          // Wraps the port status for the connection-level caller; a null status means success.
          asyncFlushContext.status = (_status == null)? null : new EIOException(_status);

          // When inProgress is false, flush is still inside writePost, so only syncCompletion is
          // recorded and flush finishes the work after writePost returns.
          if (asyncFlushContext.inProgress)
          {
            // So this is the async completion...signal the completion handler
            IIOConnection.AsyncFlushContext  tmp = asyncFlushContext;

            // Cleanup
            asyncFlushContext = null;
            // The field is cleared before signalling, so the completion handler can start another
            // write or flush.
            tmp.inProgress  = false;

            // Signal
            try
            {
              if (trace.debug)
                trace.debugln("Flush (async) complete "+tmp);

              // On failure, onFlushCompletion still compacts the buffer before throwing.
              onFlushCompletion(tmp.status);
            }
            catch (EIOException ex)
            {
              // Ignore...the completion handler should check for error status...
            }

            if (tmp.completionHandler != null)
              tmp.completionHandler.handleCompletion(tmp);
          }
          else
            asyncFlushContext.syncCompletion = true;
        }
        break;
    }
  }

  /**
   * Per-post record of a sync flush. flush creates a new one for each post, and handleEvent fills
   * it.
   */
  private final class SyncFlushContext
  {
    boolean                done;
    EEvsIOException          status;
    int                    bytesFlushed = 0;

    final void reset()
    {
      done                      =   false;
      status                    =   null;
      bytesFlushed              =   0;
    }

    public final String toString()
    {
      return "[done="+done+", status="+((status==null)? "ok" : status.getMessage())+", bytesFlushed="+bytesFlushed+"]";
    }
  }

  /**
   * While filling, pos counts bytes written and limit the capacity of the allocated blocks. After
   * flip, limit is the byte count to send and pos counts what was drained. iobufCurrent is the
   * block receiving writes, or null when the next write must append a new block.
   */
  private final class Buffer
  {
    // Quantum
    private int          quantum;

    // Buffer
    private IEvsIOBufList          iobufList;
    private IEvsIOBuf              iobufCurrent;
    private volatile int pos;
    private int          limit;

    Buffer(int quantum)
    {
      this.init(quantum);
    }

    /**
     * Drops the previous list and starts empty; write creates blocks of the given quantum as
     * needed.
     */
    final void init(int quantum)
    {
      if (trace.debug)
        trace.debugln("OutputStream.Buffer.init : quantum="+quantum);

      // Init
      this.quantum    = quantum;
      this.iobufList     = EvsIOBufList.create();
      this.iobufCurrent  = null;
      this.limit      = 0;
      this.pos        = 0;
    }

    /**
     * Each block is flipped individually so the port sees exactly the bytes written into it.
     */
    final void flip()
    {
      // The limit is set to the current position.
      // The position is set to zero.
      limit = pos;
      pos   = 0;

      // Eager flip...
      for (IEvsIOBuf b = iobufList.getNext(null);
           b != null;
           b = iobufList.getNext(b))
        b.flip();

      if (trace.debug)
        trace.debugln("OutputStream.Buffer.flip (pre-drain) : Buf = <pos="+pos+", lim="+limit+", currBuf="+iobufCurrent+">");
    }

    /**
     * Example: for blocks holding 1000 and 500 bytes where the port sent 1200, pos becomes 1000 +
     * 200 = 1200. The loop stops at the second block, which still has bytes, and the method
     * returns false.
     */
    final boolean postDrain()
    {
      boolean  fd        = true;

      for (IEvsIOBuf b = iobufList.getNext(null);
           b != null;
           b = iobufList.getNext(b))
      {
        pos += b.getPos();

        if (b.getLimit() > b.getPos())
          {fd=false; break;}
      }

      if (trace.debug)
        trace.debugln("OutputStream.Buffer.postDrain (post-drain) : Buf = <pos="+pos+", lim="+limit+", currBuf="+iobufCurrent+">");

      return fd;
    }

    /**
     * Valid only after a full drain; writes then resume at the first reused block.
     */
    final void reset()
    {
      // The position is set to zero and the limit to the total of
      // the blocks' limits after all blocks are reset.

      if (pos != limit)
        throw new InternalError("pos != limit after full drain");

      limit = 0;
      pos   = 0;

      // Eager reset...
      for (IEvsIOBuf b = iobufList.getNext(null);
           b != null;
           b = iobufList.getNext(b))
      {
        b.reset();
        limit += b.getLimit();
      }

      // Reset the current buffer
      iobufCurrent = iobufList.getNext(null);
    }

    /**
     * Runs after a partial drain or a failure. Fully drained leading blocks are removed. Each
     * remaining block up to the current one is compacted, with its limit set to its position. pos
     * and limit are rebuilt from those blocks, and any blocks after the current one are discarded.
     */
    final void compact()
    {
      IEvsIOBuf  b;

      limit = 0;
      pos   = 0;

      // Walk the buffers
      for (b = iobufList.getNext(null);
           (b != null)&&(b.getPos() == b.getLimit());
           b = iobufList.getNext(null))
      {
        // Blocks which have no value at this point can affort to
        // get removed...
        iobufList.remove(b);
      }

      if (b != null) // Compact the first non-empty buffer onwards
      {
        do
        {
          // Compact & reset number of read/writable items in each buffer
          b.compact();
          b.setLimit(b.getPos());

          pos   += b.getPos();
          limit += b.getLimit();

          // Stop at the current buffer
          if (b == iobufCurrent) break;
          b = iobufList.getNext(b);
        }
        while (b != null);
      }
      else
        iobufCurrent = null;

      // Remove any blocks following this one
      if (b != null)
      {
        IEvsIOBuf  nb;

        while ((nb = iobufList.getNext(b)) != null)
          iobufList.remove(nb);
      }

      if (trace.debug)
        trace.debugln("OutputStream.Buffer.compact (pre-fill) : Buf = <pos="+pos+", lim="+limit+", currBuf="+iobufCurrent+">");
    }

    final int size()
    {
      return pos;
    }

    final IEvsIOBufList iobufList()
    {
      return iobufList;
    }

    /**
     * Returns true if any block was allocated during this call or its recursion. Example: with
     * quantum 1024, 1000 bytes already written and 100 more, 24 bytes fill the current block,
     * which then has no successor. The recursive call finds pos equal to limit at 1024 and
     * allocates a new block for the remaining 76.
     */
    final boolean write(byte[] src, int offset, int length)
    {
      boolean  newBuffer  = false;

      if (trace.debug)
        trace.debugln("OutputStream.Buffer.write : <"+offset+","+length+">"+" Buf = <pos="+pos+", lim="+limit+", currBuf="+iobufCurrent+">");

      // Allocate a new buffer if necessary to accomodate the new data
      if (iobufCurrent == null)
      {
        // A null current block is consistent only when all allocated capacity has been used.
        if (limit != pos)
          throw new InternalError("Current is null but remaining is not zero!");

        iobufList.append(iobufCurrent = EvsIOBuf.create(quantum));
        limit += iobufCurrent.getLimit();
        newBuffer = true;

        if (trace.debug)
          trace.debugln("OutputStream.Buffer.write : Allocated new buffer..."+iobufCurrent);
      }

      // Fill this buffer with as much data as possible.
      int nwritten = iobufCurrent.write(src, offset, length);

      if (iobufCurrent.getPos() == iobufCurrent.getLimit())
      {
        if (trace.debug)
          trace.debugln("OutputStream.Buffer.write : Updating current buffer");

        // Move on to the next buffer in the list
        iobufCurrent = iobufList.getNext(iobufCurrent);
      }

      // Update buffer 'size'
      pos += nwritten;

      //....and recursively fill in the free space...
      if (nwritten < length)
        newBuffer |= write(src, offset + nwritten, length - nwritten);

      return newBuffer;
    }
  }

  private final class BufferMgmtContext
  {
    /**
     * Exponentially weighted mean of serialized packet lengths, never below autoFlushSize.
     */
    int       packetSerializeLenMean;
    /**
     * Weight of the newest sample in the mean.
     */
    double    lambda;
    int       quantum;
    int       autoFlushSize;

    BufferMgmtContext(int autoFlushSize)
    {
      this.autoFlushSize          =   autoFlushSize;
      this.packetSerializeLenMean =   this.autoFlushSize;
      this.lambda                 =   0.1;
      // The starting quantum is autoFlushSize; a zero or negative value (flush every packet, or
      // no autoflush) starts from 8192 bytes so that every block can hold data.
      this.quantum                =   (packetSerializeLenMean > 0) ? packetSerializeLenMean : 8192;
    }

    final void updateBufferQuantum()
    {
      // The quantum doubles when the mean packet outgrows it and halves once the mean fits in
      // half, but never below one byte. For example, quantum 1024 with a mean of 1500 becomes 2048, and with a mean of 500
      // becomes 512.
      if (packetSerializeLenMean > quantum)
        quantum *= 2;
      else if (((packetSerializeLenMean*2) <= quantum)&&(quantum > 1))
        quantum /= 2;

      if (trace.debug)
        trace.debugln("OutputStream.BufferMgmtContext.updateBufferQuantum : packetSerializeLenMean="+packetSerializeLenMean+" quantum="+quantum);
    }

    final void updatePacketSerializedLenMean(int packetSerializedLen)
    {
      // Example: with lambda 0.1, a mean of 4096 and a 1024-byte packet, 0.1*1024 + 0.9*4096 =
      // 3788.8, which truncates to 3788 and is then raised to autoFlushSize if that is larger.
      packetSerializeLenMean = (int)(lambda*packetSerializedLen+(1-lambda)*packetSerializeLenMean);

      // Minimum allowed is the auto flush size
      packetSerializeLenMean = Math.max(packetSerializeLenMean, autoFlushSize);

      if (trace.debug)
        trace.debugln("OutputStream.BufferMgmtContext.updatePacketSerializedLenMean : packetSerializedLen="+packetSerializedLen+" packetSerializeLenMean="+packetSerializeLenMean+" quantum="+quantum);
    }
  }

  /**
   * Counters for the packet currently being serialized; they are cleared in the constructor and
   * after each packet.
   */
  private final class PacketWriteContext
  {
    boolean  newBufferAllocated;
    int      bytesWritten;

    PacketWriteContext()
    {
      reset();
    }

    final void set()
    {
    }

    final void reset()
    {
      newBufferAllocated  = false;
      bytesWritten        = 0;
    }
  }
}
