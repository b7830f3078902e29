package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsIOCancelledException;
import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsIONotPendingException;
import com.galletro.blackbird.evs.EEvsIOPendingException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsIOBuf;
import com.galletro.blackbird.evs.IEvsIOBufList;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsNetworkPortDataEvent;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.nio.EvsDPCPort;
import com.galletro.blackbird.evs.nio.EvsIOBuf;
import com.galletro.blackbird.evs.nio.EvsIOBufList;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.EIOInboundStreamOpenException;
import com.galletro.blackbird.io.EIOInsufficientDataException;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.sys.SysTrace;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for I/O connection buffer.
 * <p>
 * It handles the mechanics behind buffer fills and
 * I/O exceptions/failures during a read.
 *
 * Input buffers are managed as follows:
 * <ul>
 *   <li> The buffer is grown in fragments of a variable
 *        size (referred to as quantum henceforth), so
 *        that reads can be posted into it.
 *   <li> Reads are reposted on read completion events
 *        delivered by the network port.
 *   <li> Whenever data is received, complete packets are unpacked
 *        and dispatched.
 *   <li> A partially received packet at the end of the buffer is
 *        kept, and the next read is posted behind it (compacting the
 *        buffer or grafting a new fragment if necessary).
 * </ul>
 *
 * Package private, only I/O connection can use it.
 */
final class IONetworkConnectionInputStream extends InputStream
    implements IEvsPortEventHandler
{
    /**
     * Associated connection.
     */
    private final IONetworkConnection connection;
    /**
     * Associated connection statistics.
     */
    private final IONetworkConnection.Statistics statistics;
    /**
     * Associated network transport port driver.
     */
    private final IEvsNetworkPort port;
    /**
     * I/O Packet serializer.
     */
    private final IIOPacketSerializer packetSerializer;
    /**
     * Trace object.
     *
     */
    private final SysTrace trace;
    /**
     * I/O Packet trace.
     */
    private final SysTrace packetTrace;
    /**
     * Dispatcher associated with the owner thread.
     * Note that only one thread can read
     * from a stream so only one dispatcher is involved.
     * @see IEvsDispatcher
     */
    private IEvsDispatcher dispatcher;
    /**
     * Receives unpacked packets and stream errors.
     * @see IONetworkConnectionPingManager
     */
    private IONetworkConnectionPingManager pingManager;
    /**
     * Input packet buffer.
     *
     * Packet data received from the wire will be stored in this buffer
     * and unpacked to IIOPackets.
     */
    private Buffer buffer;
    /**
     * Input buffer management context.
     *
     * Contains data which is necessary to manage the input buffers.
     */
    private BufferMgmtContext bufferMgmtContext;
    /**
     * Flag to indicate whether a partial post happened or not.
     */
    private boolean flgPartialPost;
    /**
     * Saves the buffer mark position when a partial post happened.
     */
    private int partialPostBufferMark;

    /**
     * Current stream state open, closing or closed.
     */
    private volatile int state;
    /**
     * Set while dispatching a packet.
     */
    private volatile boolean inDispatch;
    /**
     * Set by fail; it stops dispatching, and the cancel completion reports failException.
     */
    private volatile boolean flgFailing;
    private volatile Exception failException;

    /**
     * The state moves from closed to open in open, from open to closing in cloze, and back to
     * closed in onReadCompletion.
     */
    private final int STATE_OPEN       = 0;
    private final int STATE_CLOSING    = 1;
    private final int STATE_CLOSED     = 2;

    /**
     * The buffer management context maintains information used for buffer
     * grafting.
     * The buffer quantum specifies the size of a buffer fragment that is
     * grafted to the buffer. Reads are posted into these buffer fragments.
     *
     */
    private final class BufferMgmtContext
    {
        /**
         * Estimated mean of packet serialized length (exponential moving average).
         */
        int packetSerializeLenMean;

        /**
         * Estimated mean of bytes read from network per post read (exponential moving average).
         */
        int bytesReadPerPostMean;

        /**
         * Current buffer quantum.
         */
        int quantum;

        /**
         * Lambda weight for exponential moving averages.
         */
        double lambda;

        BufferMgmtContext(int initialBufferQuantum)
        {
            packetSerializeLenMean = initialBufferQuantum;
            bytesReadPerPostMean = initialBufferQuantum;
            quantum = initialBufferQuantum;
            lambda  = 0.1;
        }

        final void updateBufferQuantum(int bytesReadInPost)
        {
            //  Double the quantum if a post filled it completely,
            //  halve it if the mean bytes read per post falls below
            //  half of the current quantum.
            if (bytesReadInPost == quantum)
            {
                // For example, an 8192-byte quantum that a post fills completely becomes 16384. If
                // the read was not full and the mean is 3000, then 2*3000 < 8192, so the quantum
                // drops to 4096. The new quantum takes effect only when the next fragment is
                // grafted.
                quantum *= 2;
            }
            else
            {
                if (2*bytesReadPerPostMean < quantum)
                {
                    quantum /= 2;
                }
            }
        }

        /**
         * Updates mean of bytes read per post using an exponential moving average.
         *
         */
        final void updateBytesReadPerPostMean(int bytesReadInPost)
        {
            // With lambda 0.1, a mean of 8192 and a read of 1000 bytes the result is 0.1*1000 +
            // 0.9*8192 = 7472.8, which is truncated to 7472.
            bytesReadPerPostMean = (int)(lambda*(double)bytesReadInPost +
                                         (1-lambda)* (double)bytesReadPerPostMean);
            if (trace.debug)
                trace.debugln(
                    "InputStream.BufferMgmtContext:updateBytesReadPerPostMean : " +
                    "bytesReadInPost=" + bytesReadInPost +
                    " bytesReadPerPostMean=" + bytesReadPerPostMean +
                    " quantum=" + quantum);
        }

        final void updatePacketSerializedLenMean(int packetSerializedLen)
        {
            packetSerializeLenMean = (int)(lambda*(double)packetSerializedLen +
                                         (1-lambda)* (double)packetSerializeLenMean);
            if (trace.debug)
                trace.debugln(
                    "InputStream.BufferMgmtContext:updatePacketSerializedLenMean : " +
                    "packetSerializedLen=" + packetSerializedLen +
                    " packetSerializeLenMean=" + packetSerializeLenMean +
                    " quantum=" + quantum);
        }
    }

    /**
     * Input buffer.
     *
     * EvsIOBuf objects will be dynamically appended to the EvsIOBufList
     * as blocks are read from the network.
     */
    private final class Buffer
    {
        /**
         * Base EvsIOBuf list holding the initial
         * byte buffer
         */
        private IEvsIOBufList iobufList;
        /**
         * Current I/O buffer that is handed
         * out to client for read requests.
         */
        private IEvsIOBuf iobufCurrent;
        /**
         * Last I/O buffer appended to the list of I/O buffers.
         * Necessary to avoid unnecessary search or
         * state to start appending.
         */
        private IEvsIOBuf iobufLast;
        /**
         * Quantum for acquiring an I/O fragment.
         */
        private int quantum;

        /**
         * Creates a base input byte buffer.
         * The base byte buffer holds the
         * dynamically grown hunks of bytes read from
         * the network, including partial packet parts.
         *
         * @param quantum  Initial buffer fragment size.
         */
        Buffer(int quantum)
        {
            iobufList    = EvsIOBufList.create();
            iobufCurrent = null;
            iobufLast    = null;
            //  Initial buffer.
            graft(quantum);
        }

        /**
         * Flips the last base byte buffer of this buffer.
         */
        final void flip()
        {
            // Only the last fragment received the read, so only that one is flipped. Reading
            // restarts from the first fragment so that bytes of a partial packet kept in earlier
            // fragments come first.
            last().flip();
            //  Next time a read will start
            //  from this buffer fragment.
            iobufCurrent = iobufList.getNext(null);
        }

        /**
         * Creates and grafts a new base byte buffer onto
         * the buffer and updates the last buffer reference.
         *
         * @param   quantum  The new base byte buffer quantum; if not
         *                   positive, the previous quantum is used.
         */
        final void graft(int quantum)
        {
            // Passing a value of zero or less reuses the previous quantum, which is what last()
            // does when it re-grafts after every fragment has been pruned.
            if (quantum > 0)
                this.quantum = quantum;

            iobufList.append(iobufLast = EvsIOBuf.create(this.quantum));

            if (trace.debug)
                trace.debugln(
                    "InputStream.Buffer:graft - " +
                    "Grafting new buffer - buf = " + iobufLast +
                    ", quantum = " + quantum);
        }

        /**
         * Removes all EvsIOBufs from the list whose buffers have been
         * fully consumed.
         */
        final void prune()
        {
            EvsIOBuf iobuf,iobufNext;

            iobuf = (EvsIOBuf) iobufList.getNext(null);
            while (iobuf != null)
            {
                iobufNext = (EvsIOBuf) iobufList.getNext(iobuf);
                if (iobuf.getLimit()-iobuf.getPos() == 0)
                {
                    if (trace.debug)
                        trace.debugln("InputStream.Buffer:prune : Removing buffer");
                    // Buffer.read moves the current fragment forward once it is drained, so a
                    // fragment that is both empty and current means the read and prune bookkeeping
                    // have gone out of step.
                    if (iobuf == iobufCurrent)
                    {
                        throw new InternalError(
                            "Current buffer is being removed during prune");
                    }
                    else
                    {
                        //  Make consumed buffers available for GC.
                        iobufList.remove(iobuf);
                    }
                }
                iobuf = iobufNext;
            }

            if (iobufList.getNext(null) == null)
            {
                //  No buffers left so null reference to last buffer.
                iobufLast = null;
            }

        }

        final void mark()
        {
            IEvsIOBuf iobuf;

            if (trace.debug)
                trace.debugln("InputStream.Buffer:mark : Marking buffer");

            iobuf = iobufList.getNext(null);
            while (iobuf != null)
            {
                iobuf.mark();
                iobuf = iobufList.getNext(iobuf);
            }
        }

        final void rewind()
        {
            IEvsIOBuf iobuf;

            if (trace.debug)
                trace.debugln("InputStream.Buffer:rewind : Rewinding buffer");

            iobuf = iobufList.getNext(null);
            while (iobuf != null)
            {
                iobuf.rewindMark();
                iobuf = iobufList.getNext(iobuf);
            }
        }

        final int remaining()
        {
            IEvsIOBuf iobuf;
            int retval = 0;

            iobuf = iobufList.getNext(null);
            while (iobuf != null)
            {
                retval += iobuf.getLimit()-iobuf.getPos();
                iobuf = iobufList.getNext(iobuf);
            }

            if (trace.debug)
                trace.debugln("InputStream.Buffer:remaining : Remaining=" + retval);

            return retval;
        }

        final IEvsIOBuf last()
        {
            if (iobufLast == null)
            {
                //  All buffers pruned; graft a new one with the previous quantum.
                if (iobufList.getNext(null) != null)
                    throw new InternalError(
                        "Last buffer is null but list is not empty!");
                // Pruning can empty the list; a fragment is grafted lazily here so that reads are
                // always posted into a real buffer.
                graft(0);
            }

            return iobufLast;
        }

        final int read(byte[] dst, int off, int len)
        {
            int count = 0;

            if (iobufCurrent != null)
            {
                if (trace.debug)
                    trace.debugln("InputStream.Buffer:read : <" + off + "," + len + ">" +
                                  " Buf = <currBuf=" + iobufCurrent +
                                  ", pos=" + iobufCurrent.getPos() +
                                  ", lim=" + iobufCurrent.getLimit() + ">");
                count += iobufCurrent.read(dst, off, len);
                if (iobufCurrent.getPos() == iobufCurrent.getLimit())
                {
                    if (trace.debug)
                        trace.debugln("InputStream.Buffer:read : Updating current buffer");
                    iobufCurrent = iobufList.getNext(iobufCurrent);
                }
                // The method recurses into the following fragments until len bytes are copied or
                // the list runs out; iobufCurrent becomes null past the last fragment, and count
                // then stays short.
                if (count < len)
                    // Continue with next EvsIOBuf, if any.
                    count += read(dst,off+count,len-count);
            }
            return count;
        }
    }

    /**
     * Input stream constructor.
     */
    IONetworkConnectionInputStream(
        IONetworkConnection connection,
        IEvsNetworkPort port,
        IIOPacketSerializer packetSerializer,
        IONetworkConnectionPingManager pingManager,
        SysTrace trace, SysTrace packetTrace)
    {
        this.connection = connection;
        this.statistics = (IONetworkConnection.Statistics) connection.getStatistics();
        this.port = port;
        this.packetSerializer = packetSerializer;
        this.pingManager = pingManager;
        this.trace = trace;
        this.packetTrace = packetTrace;
        // Both the buffer and the sizing statistics start from an 8192-byte quantum. The stream
        // starts closed, so open must be called before any read is posted.
        this.buffer = new Buffer(8192);
        this.bufferMgmtContext = new BufferMgmtContext(8192);
        this.flgPartialPost = false;
        this.partialPostBufferMark = 0;
        this.state = STATE_CLOSED;
    }

    /**
     * Unpacks an I/O packet from the receive
     * buffer and returns it.
     *
     * @return  An I/O packet, or null if no complete packet is available.
     */
    private IIOPacket unpackPacket() throws EIOException
    {
        IIOPacket packet;

        packet = null;

        if (buffer.remaining() > 0)
        {
            if (trace.debug)
                trace.debugln(
                    "InputStream.unpackPacket : Unpacking packet <remaining=" +
                    buffer.remaining() + ">...");
            //  Mark position on first byte of input packet.
            try
            {
                buffer.mark();
                // The deserializer reads through this stream's read methods; the mark set just
                // before lets a short read be rewound to the start of the packet.
                packet = packetSerializer.deserialize(this);
            }
            catch (Exception ex)
            {
                // Position, limit and size of the last fragment are captured before rewind,
                // because rewind moves the position back to the mark set on the first byte of the
                // partial packet; posMark is therefore where that partial packet starts in the
                // last fragment.
                IEvsIOBuf iobufLast = buffer.last();
                int pos   = iobufLast.getPos();
                int lim   = iobufLast.getLimit();
                int size  = iobufLast.getSize();
                buffer.rewind();
                int posMark = iobufLast.getPos();

                if      (ex instanceof EIOInsufficientDataException)
                {
                    int requiredLen = ((EIOInsufficientDataException)ex).
                        getAdditionalRequiredLen();

                    if (trace.debug)
                        trace.debugln(
                            "InputStream.unpackPacket : Received " +
                            "EIOInsufficientDataException (requiredLen=" +
                            requiredLen + ")");

                    // A negative required length means the serializer could not tell how many more
                    // bytes it needs, so the partial packet is moved to the front of the fragment
                    // to free as much room as possible behind it.
                    if (requiredLen < 0)
                    {
                        //  Required len not set ...
                        if (trace.debug)
                            trace.debugln(
                                "InputStream.unpackPacket : Compacting " +
                                "<pos=" + pos + " limit=" + lim + " size=" + size +
                                " remaining=" + buffer.remaining() + ">");
                        iobufLast.compact();
                        if (trace.debug)
                            trace.debugln(
                                "InputStream.unpackPacket : Compacted " +
                                "<pos=" + iobufLast.getPos() + " limit=" + lim +
                                " size=" + size +
                                " remaining=" + buffer.remaining() + ">");
                        // After compact the position sits just behind the partial packet; any room
                        // left up to size is used for the next read, and the mark is 0 because the
                        // partial packet now starts at the front.
                        if (iobufLast.getPos() < size)
                        {
                            //  Compact left space, post the next read
                            //  into the remaining (compacted) buffer.
                            flgPartialPost = true;
                            partialPostBufferMark = 0;
                            iobufLast.setLimit(size);
                            if (trace.debug)
                                trace.debugln(
                                    "InputStream.unpackPacket : Limit set " +
                                    "<pos=" + iobufLast.getPos() + " limit=" + lim +
                                    " size=" + size +
                                    " remaining=" + buffer.remaining() + ">");
                        }
                        else
                        {
                            //  No space left in buffer. Graft new buffer.
                            iobufLast.reset();
                            buffer.graft(bufferMgmtContext.quantum);
                            flgPartialPost = false;
                        }
                    }
                    else
                    {
                        // The missing bytes fit behind the received data, so the next read is
                        // posted from lim up to size; partialPostBufferMark keeps the start of the
                        // partial packet so onReadCompletion can move the position back there
                        // after the flip.
                        if (requiredLen <= size-lim)
                        {
                            if (trace.debug)
                                trace.debugln(
                                    "InputStream.unpackPacket : " +
                                    "Enough space in buffer to complete packet " +
                                    "<req=" + requiredLen +
                                    ", space=" + (size-lim) + ">");
                            flgPartialPost = true;
                            partialPostBufferMark = posMark;
                            //  Post the next read behind the received data.
                            iobufLast.setPos(lim);
                            iobufLast.setLimit(size);
                        }
                        else
                        {
                            // Compacting is chosen only while the partial packet is small, under
                            // 20 percent of the fragment. For example, with size 8192 the limit is
                            // 1638 bytes; a larger partial packet is left in place and a new
                            // fragment is grafted instead, which avoids copying large amounts of
                            // data.
                            if (lim-posMark < 20*size/100)
                            {
                                iobufLast.compact();
                                flgPartialPost = true;
                                partialPostBufferMark = 0;
                                iobufLast.setLimit(size);
                            }
                            else
                            {
                                if (trace.debug)
                                    trace.debugln(
                                        "InputStream.unpackPacket : " +
                                        "Not enough space in buffer to complete packet");
                                buffer.graft(bufferMgmtContext.quantum);
                                // With a graft the read goes into a fresh fragment, so no position
                                // adjustment is needed after completion and the read counts as a
                                // full post for the sizing statistics.
                                flgPartialPost = false;
                            }
                        }
                    }
                }
                else
                {
                    //  Some other exception.
                    if (trace.debug)
                        trace.debugln("InputStream.unpackPacket : " +
                                      "Received exception during packet unpack - " + ex);
                    // Any other deserialize failure is wrapped so that onReadCompletion reports it
                    // as a stream error and stops reposting.
                    throw new EIOException(ex);
                }
            }
        }

        return packet;
    }

    /**
     * Unpacks any remaining contents of the input buffer to I/O
     * packets and dispatches them.
     *
     * On insufficient data the receive buffer is rewound to the start
     * of the partial packet, so that the next read can complete it.
     * Any other unpack error is thrown as an EIOException.
     */
    private void unpackPacketsAndDispatch() throws EIOException
    {
        IIOPacket packet;
        int       nPackets;

        nPackets = 0;

        if (trace.debug)
            trace.debugln("InputStream.unpackPacketsAndDispatch :  " +
                          "Start (available=" + buffer.remaining() + ")...");

        while ((packet = unpackPacket()) != null)
        {
            if (trace.debug)
                trace.debugln(
                    "InputStream.unpackPacketsAndDispatch : " +
                    "successfully unpacked packet - dispatching...");
            // Fragments that have been fully read are dropped after each packet so the list does
            // not keep growing while data streams in.
            buffer.prune();
            statistics.numPacketsRead++;
            nPackets++;
            if (packetTrace.debug)
                packetTrace.debugln("[IN] " + packet);
            //  Don't dispatch any further packet if failing.
            if (!flgFailing)
            {
                // inDispatch makes a clozeCore call from inside the handler defer its cancel
                // through a DPC instead of cancelling the read directly.
                inDispatch = true;
                try
                {
                    pingManager.handlePacket(null,packet);
                }
                finally
                {
                    inDispatch = false;
                }
            }
        }

        if (trace.debug)
            trace.debugln("InputStream.unpackPacketsAndDispatch : " +
                          "End (#unpacked=" + nPackets +
                          ", available=" + buffer.remaining() + ")");
    }

    /**
     * Read data completion handler -
     * invoked for read packets only.
     *
     * @param  event  Read event from NetworkPort.
     */
    private void onReadCompletion(
        IEvsPortEvent event)
    {
        EIOException ex;
        boolean flgReadCanceled;

        //  read completion event also called
        //  when cancelling reads.

        if (trace.debug)
            trace.debugln("InputStream.onReadCompletion : on read completion...");

        ex            = null;
        flgReadCanceled = false;

        IEvsNetworkPortDataEvent dataEvent =
            (IEvsNetworkPortDataEvent)event;

        // A cancellation status is not an error; it takes the success path below, so any bytes
        // delivered with the cancel are still counted and unpacked before the stream is marked
        // closed.
        if (dataEvent.getStatus() != null &&
            !(dataEvent.getStatus() instanceof EEvsIOCancelledException))
        {
            //  Read failed.
            if (trace.debug)
                trace.debugln("InputStream.onReadCompletion : stream exception - " +
                              dataEvent.getStatus().getMessage());
            //  Create EIOException to simulate streamread exception
            //  of e.g. java.io.IOException
            ex = new EIOException(dataEvent.getStatus());
        }
        else if (dataEvent.getBytesTransferred() == -1)
        {
            if (trace.debug)
                trace.debugln("InputStream.onReadCompletion : end of stream...");
            ex = new EIOException("end of stream");
        }
        else
        {
            //  Read completed or cancelled.
            if (trace.debug)
                trace.debugln("InputStream.onReadCompletion : success/cancel - " +
                              dataEvent.getBytesTransferred());
            statistics.numBytesRead += dataEvent.getBytesTransferred();
            //  Set cancel flag.
            if (dataEvent.getStatus() instanceof EEvsIOCancelledException)
                flgReadCanceled = true;
        }

        //  Only issue a repost if read was not canceled.
        //  If a read was cancelled we are closing the stream.

        //  If no EIOException has happened and we've read at least one byte.
        if (ex == null && dataEvent.getBytesTransferred() > 0)
        {
            //  Make read buffers available for reading.
            buffer.flip();
            //  Handle partial posts.
            if (flgPartialPost)        //  Upon partial post adjust position
            {                          //  to before partial packet.
                if (trace.debug)
                    trace.debugln("InputStream.onReadCompletion :  " +
                                  "partial post - setting pos=" + partialPostBufferMark);
                // A partial post read into the space behind the kept partial packet; after the
                // flip the position is moved back to the start of that packet so it is
                // deserialized again, now with the new bytes. Partial posts are left out of the
                // sizing statistics because they did not read into a full quantum.
                buffer.last().setPos(partialPostBufferMark);
                flgPartialPost = false;
            }
            else                      //  Update buffer sizing statistics
            {                         //  on full post read.
                // Only full posts feed the moving average and the quantum, so both follow reads
                // made into whole fragments.
                bufferMgmtContext.updateBytesReadPerPostMean(
                    dataEvent.getBytesTransferred());
                bufferMgmtContext.updateBufferQuantum(
                    dataEvent.getBytesTransferred());
            }

            try
            {
                unpackPacketsAndDispatch();
            }
            catch (EIOException unpackEx)
            {
                if (trace.debug)
                    trace.debugln("InputStream.onReadCompletion :  " +
                                  "Exception during packet unpack - " + unpackEx);
                ex = unpackEx;
            }
        }

        //  Repost read if no failure occurred.
        if (ex == null && !flgReadCanceled)
        {
            try
            {
                if (trace.debug)
                    trace.debugln(
                        "InputStream.onReadCompletion : " +
                        "Posting read <pos=" + buffer.last().getPos() +
                        ", lim=" + buffer.last().getLimit() +
                        ", size=" + buffer.last().getSize() + ">...");
                statistics.numReadsPosted++;
                port.readPost(buffer.last(),dispatcher,(byte)15,this,null,0);
            }
            catch (EEvsIOPendingException pendingEx)
            {
                //  Should never happen.
                throw new InternalError(
                    "Read post failed - " + pendingEx.getMessage());
            }
            catch (EEvsIOException ioEx)
            {
                //  Simulate stream exception.
                ex = new EIOException(ioEx);
            }
        }

        if (ex != null)
        {
            //  Stream exception.
            //  Report the stream exception to put connection in error state.
            state = STATE_CLOSED;
            pingManager.handlePacket(ex,null);
        }
        else if (flgReadCanceled)
        {
            //  Read cancelled: the stream is now closed.
            if (trace.debug)
                trace.debugln("InputStream.onReadCompletion : Received read cancel event.");
            state = STATE_CLOSED;
            // A cancel started by fail is reported as an error, using the stored exception; if
            // none was given a generic "force fail" exception is created. A cancel started by
            // cloze alone is not reported.
            if (flgFailing)
            {
                if (trace.debug)
                    trace.debugln("InputStream.onReadCompletion : " +
                                  "Cancel caused by force fail. Dispatching " +
                                  "fail notification...");
                EIOException eex;
                if (failException == null)
                    eex = new EIOException("force fail");
                else if (failException instanceof EIOException)
                    eex = (EIOException)failException;
                else
                    eex = new EIOException(failException);
                pingManager.handlePacket(eex,null);
            }
        }
    }

    /**
     * Closes the stream so
     * that no new packets will
     * be received in the input stream.
     * It cancels posted reads.
     * Cloze is nonblocking.
     * @see IEvsDispatcher
     */
    final void clozeCore()
    {
        // A read can be cancelled only from the dispatcher owner thread and not while a packet
        // handler is running, because onReadCompletion is still using the buffer at that point. In
        // every other case the close is posted as a DPC to the owner, and its event comes back to
        // handleEvent, which calls this method again if the stream is still open.
        if (Thread.currentThread() == dispatcher.getOwner() && !inDispatch)
        {
            //  Cancel any posted read.
            if (trace.debug)
                trace.debugln("InputStream.cloze : Cancelling posted read...");
            try
            {
                port.readCancel(buffer.last());
            }
            catch (EEvsIONotPendingException pendingEx)
            {
                if (trace.debug)
                    trace.debugln("InputStream.cloze : Read already cancelled.");
            }
        }
        else
        {
            //  Not on the dispatcher owner thread, or inside a packet handler:
            //  defer the close to the dispatcher owner using a DPC.
            if (trace.debug)
            {
                if (Thread.currentThread() != dispatcher.getOwner())
                    trace.debugln("InputStream.cloze : " +
                                  "Thread not dispatcher owner. Posting DPC to owner...");
                else
                    trace.debugln("InputStream.cloze : " +
                                  "Close invoked from within packet handler. " +
                                  "Deferring close using DPC...");
            }
            EvsDPCPort.create(connection.isThreaded()).
                post(dispatcher,(byte)31,this,null);
        }
    }

    /**
     * Opens the stream.
     *
     * Opens the stream by posting a socket read.
     *
     * @param  dispatcher  Dispatcher for ensuring single-threaded access
     *                     to this stream open.
     *
     * @see IEvsDispatcher
     */
    final void open(IEvsDispatcher dispatcher)
        throws EIOInboundStreamOpenException, EIOException
    {
        if (!isOpen())
        {
            if (trace.debug)
                trace.debugln("InputStream.open : Opening...");

            this.dispatcher = dispatcher;

            try
            {
                if (trace.debug)
                    trace.debugln("InputStream.open : Posting read...");
                statistics.numReadsPosted++;
                // The state becomes open only after the read post succeeds, so a failed post
                // leaves the stream closed and open can be retried; clearing flgFailing here drops
                // any fail request left from the previous session.
                port.readPost(buffer.last(),dispatcher,(byte)15,this,null,0);
                state = STATE_OPEN;
                flgFailing = false;
            }
            catch (EEvsIOPendingException pendingEx)
            {
                //  Should never happen.
                throw new InternalError(
                    "Read post failed - " + pendingEx.getMessage());
            }
            catch (EEvsIOException ex)
            {
                throw new EIOException("Read post failed - " + ex.getMessage());
            }
        }
        else
        {
            if (trace.debug)
                trace.debugln("InputStream.open : Already open.");
            throw new EIOInboundStreamOpenException();
        }
    }

    final boolean isOpen()
    {
        return state != STATE_CLOSED;
    }

    /**
     * Returns the mean bytes read per post and the current buffer quantum.
     */
    final String getStatisticsString()
    {
        String retval = " InputStream{" +
            bufferMgmtContext.bytesReadPerPostMean;

        retval += ",";

        retval += bufferMgmtContext.quantum;

        retval += "}";

        return retval;
    }

    /**
     * Fails the stream.
     *
     * Closes the stream; once the posted read is cancelled the
     * fail exception is reported.
     */
    final void fail(Exception ex) throws EIOInboundStreamClosedException
    {
        // The flag and the exception are stored before cloze so that the cancel completion,
        // possibly on the dispatcher thread, finds them set. cloze throws if the stream is already
        // closed.
        flgFailing = true;
        failException = ex;
        //  Enqueue close to abort any active operations executed
        //  on the queue like packet handlers.
        cloze();
    }

    /**
     * Closes the stream.
     */
    final void cloze() throws EIOInboundStreamClosedException
    {
        if (isOpen())
        {
            if (state == STATE_CLOSING)
            {
                if (trace.debug)
                    trace.debugln("InputStream.cloze : Already closing.");
            }
            else
            {
                if (trace.debug)
                    trace.debugln("InputStream.cloze : Closing...");
                // The state is set to closing before clozeCore, so a second call during an
                // asynchronous cancel only logs and does nothing else. The state becomes closed
                // only in onReadCompletion.
                state = STATE_CLOSING;
                clozeCore();
            }
        }
        else
        {
            if (trace.debug)
                trace.debugln("InputStream.cloze : Already closed");
            throw new EIOInboundStreamClosedException();
        }
    }

    /**
     * Returns the number of bytes that can be read from the input stream without blocking.
     *
     * However, stream thread clients will be unblocked on input packet only and
     * not on availability of a certain number of bytes.
     *
     * @return  The number of bytes, or -1 if the buffer is empty.
     */
    public final int available() throws IOException
    {
        int nAvailable;

        // This method returns -1, not 0, when no bytes are buffered.
        if ((nAvailable = buffer.remaining()) == 0)
            return -1;
        else
            return nAvailable;
    }

    /**
     */
    public final void mark(int readlimit)
    {
        throw new UnsupportedOperationException(
            "Mark operation not supported on input stream");
    }

    /**
     */
    public final boolean markSupported()
    {
        return false;
    }

    /**
     * Returns the next byte from the input stream.
     */
    public final int read() throws IOException
    {
        byte[] buf = new byte[1];
        // The 0xff mask maps the byte to 0..255, so a data byte of -1 cannot be mistaken for end
        // of stream.
        return (read(buf,0,1) > 0 ? (buf[0] & 0xff) : -1 );
    }

    /**
     * Reads a next statechunk of bytes from the input stream.
     */
    public final int read(byte[] b) throws IOException
    {
        return read(b,0,b.length);
    }

    /**
     * Reads the specified statechunk of bytes from the input stream.
     */
    public final int read(
        byte[] buf,int off,int len) throws IOException
    {
        int      readBytes;

        readBytes = buffer.read(buf,off,len);
        // Zero bytes copied, including a call with len 0, is reported as -1 (end of stream), which
        // tells the deserializer that the buffered data has run out.
        if (readBytes > 0)
            return readBytes;
        else
            return -1;
    }

    /**
     */
    public final void reset()
    {
        throw new UnsupportedOperationException(
            "reset not supported on input I/O stream");
    }

    /**
     */
    public final long skip(long n)
    {
        throw new UnsupportedOperationException(
            "skip not supported on input I/O stream");
    }

    /**
     * Closes the stream.
     */
    public final void close() throws IOException
    {
        throw new UnsupportedOperationException(
            "close not supported on input I/O stream");
    }

    // This method implements the IEvsPortEventHandler interface.

    public void  handleEvent(IEvsPortEvent event)
    {
        switch (event.getType())
        {
        case 1:
            // A deferred close may arrive after the stream was already closed by a read error, so
            // it is ignored then.
            if (isOpen())
                clozeCore();
            break;
        case 4:
            onReadCompletion(event);
            break;
        default:
            break;
        }
    }
}
