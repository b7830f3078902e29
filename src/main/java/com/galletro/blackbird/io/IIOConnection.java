/*
 * Defines the contract shared by connection types: lifecycle calls (connect, accept, fail, close)
 * with their state queries, inbound delivery either by a blocking receive or by a
 * dispatcher-driven read into a packet handler, and outbound write plus flush. Each operation
 * declares the EIOException subtypes it may raise when the connection is in the wrong state for
 * it. Write and flush take a FlushContext whose concrete subclass selects one of three flush
 * modes. Reset clears a context's per-flush state so the same object can be passed again.
 */
package com.galletro.blackbird.io;

import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.sys.SysListHead;

/**
 * The base for all network and non-network IIO communication channels.
 *
 *
 */
public interface IIOConnection
{
    /**
     * Each flag is a distinct bit (1, 2, 4), so they combine with the | operator in the int flags
     * argument of write. For example, IOFLAG_PACKET_ABDICATE | IOFLAG_FLUSH_FORCE gives 5.
     */
    public final static int IOFLAG_PACKET_ABDICATE = 1;
    public final static int IOFLAG_FLUSH_SUPPRESS = 2;
    public final static int IOFLAG_FLUSH_FORCE = 4;

    public boolean isThreaded();
    public IIOConnectionStatistics getStatistics();
    public void connect()
        throws EIOConnectionAlreadyConnectedException,
               EIOConnectionClosedException, EIOException;
    public boolean isConnected()
        throws EIOConnectionClosedException, EIOException;
    public IIOConnection accept(int allowableTime)
        throws 
                EIOConnectionClosedException,
                EIOTimeoutException,
                EIOException;
    /**
     * Returns packets as a SysListHead rather than one at a time. It may throw
     * EIOInboundStreamOpenException, which ties this call to the inbound stream's state.
     */
    public SysListHead receive(int allowableTime)
        throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOTimeoutException,
                EIOInboundStreamOpenException,
                EIOException;
    /**
     * Unlike receive, read does not return packets. The dispatcher and handler are supplied here,
     * and setPacketHandler swaps the handler, returning the previous one.
     */
    public void read(IEvsDispatcher dispatcher,
            IIOConnectionPacketHandler handler)
        throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOInboundStreamOpenException,
                EIOInboundStreamClosedException,
                EIOException;
    public IIOConnectionPacketHandler setPacketHandler(
            IIOConnectionPacketHandler packetHandler)
        throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOInboundStreamClosedException,
                EIOException;
    public boolean write(IIOPacket packet, FlushContext context, int flags)
        throws EIOConnectionNotConnectedException, 
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOFlushPendingException,
                EIOException;
    public void flush(FlushContext context)
        throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOFlushPendingException,
                EIOException;
    public boolean isInboundStreamOpen()
        throws EIOConnectionClosedException, EIOException;
    public int getOutboundStreamBufferSize()
        throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException,
                EIOConnectionFailedException,
                EIOException;
    public void fail(Exception cause)
        throws EIOConnectionNotConnectedException,
                EIOConnectionClosedException, EIOConnectionFailedException,
                EIOInboundStreamClosedException, EIOException;
    public void close()
        throws EIOInboundStreamOpenException,
                EIOFlushPendingException,
                EIOException;
    public boolean isClosed()
        throws EIOException;
    public boolean isFailed()
        throws EIOConnectionClosedException, EIOException;

    /**
     * The flushMode value is final and set by each subclass's constructor, so an implementation
     * can switch on the mode number instead of testing the concrete type.
     */
    public abstract static class FlushContext
    {
        public final static int FLUSH_MODE_SYNC_BLOCKING = 0;
        public final static int FLUSH_MODE_SYNC_NON_BLOCKING = 1;
        public final static int FLUSH_MODE_ASYNC = 2;

        public final int flushMode;

        /**
         * The constructor is package-private, so code outside this package cannot add new flush
         * modes by subclassing. Outside callers can only use the nested subclasses below.
         */
        FlushContext(int flushMode)
        {
            this.flushMode = flushMode;
        }

        public abstract void reset();
    }

    public final static class SyncBlockingFlushContext
    extends FlushContext
    {
        /**
         * This is a public mutable result flag. reset sets it back to false so a reused context
         * does not report an earlier flush as complete.
         */
        public boolean complete;

        public SyncBlockingFlushContext()
        {
            super(FLUSH_MODE_SYNC_BLOCKING);
        }

        public final void reset()
        {
            this.complete = false;
        }

        public final String toString()
        {
            return("[complete="+complete+"]");
        }
    }

    public final static class SyncNonBlockingFlushContext
    extends FlushContext
    {
        /**
         * This follows the same rule as the blocking context: the flag is public, and reset
         * returns it to false before reuse.
         */
        public boolean complete;

        public SyncNonBlockingFlushContext()
        {
            super(FLUSH_MODE_SYNC_NON_BLOCKING);
        }

        public final void reset()
        {
            this.complete = false;
        }

        public final String toString()
        {
            return("[complete="+complete+"]");
        }
    }

    public final static class AsyncFlushContext
    extends FlushContext
    {
        /**
         * The dispatcher and completion handler are targets set through init. The remaining fields
         * hold per-flush results that reset clears.
         */
        public IEvsDispatcher dispatcher;
        public IIOConnectionFlushCompletionHandler completionHandler;
        public boolean inProgress;
        public boolean syncCompletion;
        /**
         * A null status means the flush succeeded, which is how toString renders it as ok.
         * Otherwise it holds the failure.
         */
        public EIOException status;

        public AsyncFlushContext(IEvsDispatcher dispatcher,
                IIOConnectionFlushCompletionHandler completionHandler)
        {
            super(FLUSH_MODE_ASYNC);

            // The constructor delegates to init, so construction and later re-targeting assign the
            // two fields in the same way.
            init(dispatcher, completionHandler);
        }

        public final void init(IEvsDispatcher dispatcher,
                IIOConnectionFlushCompletionHandler completionHandler)
        {
            this.dispatcher = dispatcher;
            this.completionHandler = completionHandler;
        }

        /**
         * This overload replaces only the dispatcher and leaves the current completion handler in
         * place. It suits moving a reused context to another dispatcher.
         */
        public final void init(IEvsDispatcher dispatcher)
        {
            this.dispatcher = dispatcher;
        }

        /**
         * Only the per-flush results are cleared. The dispatcher and completionHandler survive, so
         * a reset context can be issued again without calling init.
         */
        public final void reset()
        {
            this.inProgress = false;
            this.syncCompletion = false;
            this.status = null;
        }

        public final String toString()
        {
            // A null status prints as ok; otherwise the exception's message is shown, for example
            // [inProgress=false, syncCompletion=true, status=ok].
            return("[inProgress="+inProgress+
                    ", syncCompletion="+syncCompletion+
                    ", status="+(this.status == null ? "ok" :
                        this.status.getMessage())+"]");
        }
    }
}
