/*
 * Wraps a network link as an event-driven port: connect, accept, read and write requests are
 * posted with a dispatcher, priority, handler and user data, and each one ends by delivering a
 * completion event to that handler. Each kind of request keeps its state in its own context
 * object. When the link cannot finish a request at once, the context registers a ready event on
 * the link's channel, and the dispatcher later calls handleEvent, which offers the event to the
 * read, write, accept and connect handlers in that order. Connect, accept and read each allow one
 * outstanding post. Writes queue in a pending list and are sent together through one gathered
 * buffer array, and fuse events restart the writer when needed. In threaded mode the post and
 * cancel entry points lock the context they touch.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsException;
import com.galletro.blackbird.evs.EEvsIOCancelledException;
import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsIONotPendingException;
import com.galletro.blackbird.evs.EEvsIOPendingException;
import com.galletro.blackbird.evs.EEvsIOWouldAsyncException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsIOBuf;
import com.galletro.blackbird.evs.IEvsIOBufList;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsNetworkPortStatistics;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.nwlink.ENwLinkException;
import com.galletro.blackbird.nwlink.INwLink;
import com.galletro.blackbird.nwlink.NwLinkFactory;
import com.galletro.blackbird.sys.ESysIoctlException;
import com.galletro.blackbird.sys.ISysIoctl;
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysListElement;
import com.galletro.blackbird.sys.SysStatistics;

import java.nio.ByteBuffer;
import java.text.NumberFormat;

/**
 * The port type comes from the link. When checked is set, the entry points require type 1 for
 * connect, read and write and type 0 for accept, and throw IllegalStateException otherwise.
 */
public final class EvsNetworkPort extends EvsPort implements IEvsNetworkPort, ISysIoctl {
    /**
     * There is one context per operation kind. Each holds the current post plus any ready or fuse
     * event. In threaded mode each context object is also the lock that serializes the post and
     * cancel calls for its operation.
     */
    private final ConnectContext connectContext = new ConnectContext();
    private final AcceptContext acceptContext = new AcceptContext();
    private final ReadContext readContext = new ReadContext();
    private final WriteContext writeContext = new WriteContext();
    /**
     * Every operation ends up calling into this link; an accepted port gets its own link from
     * link.accept().
     */
    private INwLink link;
    /**
     * Holds read and write bit counters that the read and write cores update directly.
     */
    private Statistics statistics;

    // Port type 1 is active, anything else is passive.
    public static IEvsNetworkPort create(int networkPortType, String serverName, boolean threaded) throws EEvsException {
        // Only the value 1 is passed through unchanged, so the link factory ever sees just 1 or 0;
        // for example, a networkPortType of 7 builds a type 0 port.
        return new EvsNetworkPort(networkPortType == 1 ? 1 : 0, serverName, threaded);
    }

    private EvsNetworkPort(int networkPortType, String serverName, boolean threaded) throws EEvsException {
        super(2, threaded);
        try {
            // The factory can fail, and that failure is rethrown as EEvsIOException("link create")
            // with the link error as its cause.
            INwLink link = NwLinkFactory.create(networkPortType, serverName);
            init(link);
        } catch (ENwLinkException e) {
            throw new EEvsIOException("link create", e);
        }
   }

    /**
     * acceptInternal uses this constructor to wrap the link of a newly accepted connection, with
     * the same threading mode as the accepting port.
     */
    private EvsNetworkPort(INwLink link, boolean threaded) {
        super(2, threaded);
        init(link);
    }

    private void init(INwLink link) {
        // The trace level is read from configuration before anything else, so the debug checks in
        // every later method see the configured level.
        trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.evs.nio.nwport.trace");
        this.link = link;
        this.statistics = new Statistics(threaded);

        // The periodic dump starts only for type 1 ports. The configured value is truncated to
        // int, so a setting of 0.5 becomes 0 and no dump is started.
        if (getNetworkPortType() == 1) {
            int statsInterval = (int) SysConfig.getConfigValue(SysConfig.getProperties(),
                                                               "bb.io.rawStatsInterval", 0.0);
            if (statsInterval > 0) {
                statistics.startDump(statsInterval);
            }
        }
    }

    /*
     *  +=====================================================================+
     *  |                        CONNECT-ACCEPT METHODS                       |
     *  +=====================================================================+
     */

    /*
     *  #                        CONNECT-ACCEPT HELPER METHODS
     */
    private boolean connectInternal() throws EEvsIOException {
        // True means the link reports the connection as established. False means it is still in
        // progress, and the caller then either waits for a ready event or reports would-async.
        // Link errors are wrapped as EEvsIOException("link connect").
        try {
            return link.connect();
        } catch (ENwLinkException e) {
            throw new EEvsIOException("link connect", e);
        }
    }

    /**
     * A null status means success. With dispatch set, the event goes straight through
     * connectPostEventHandler, which deactivates the post and hands the event to the user on this
     * call stack. Without it, the event is queued on the post's dispatcher as a user event, and
     * the post stays active until that event is delivered.
     */
    private void connectPostScheduleCompletion(EEvsIOException status, boolean dispatch) {
        if (trace.debug) trace.debugln("Scheduling port connect completion event (immediateDispatch=" + dispatch + ", status=" + status + ")...");
        connectContext.post.prepareCompletionEvent(this, status);
        if (dispatch) connectPostEventHandler(connectContext.post.event);
        else connectContext.post.dispatcher.scheduleUserEvent(connectContext.post.event);
    }

    /**
     * Only the status of the already-built completion event is rewritten; the event stays queued
     * and still reaches the handler, now reporting cancellation.
     */
    private void connectPostCancelCompletion() {
        if (trace.debug) trace.debugln("Cancelling port connect completion event...");
        connectContext.post.cancelCompletionEvent();
    }

    /**
     * The reused ready event is registered against the link's channel on the post's dispatcher,
     * which delivers it back through handleEvent once the channel is ready.
     */
    private void connectPostScheduleReady() {
        if (trace.debug) trace.debugln("Scheduling dispatcher connect ready event...");
        connectContext.prepareReadyEvent();
        connectContext.post.dispatcher.scheduleNetworkEvent(link.getChannel(), connectContext.event);
    }

    /**
     * The ready event is unregistered through the dispatcher stored as its source and then
     * cleared, so that a later cancel or handler call sees no ready event outstanding.
     */
    private void connectPostUnscheduleReady() {
        if (trace.debug) trace.debugln("Unscheduling dispatcher connect ready event...");
        connectContext.event.getSource().unscheduleNetworkEvent(link.getChannel(), connectContext.event);
        connectContext.clearReadyEvent();
    }

    /**
     * The flags have two bits: value 1 delivers the completion immediately instead of queuing it,
     * and value 2 forbids waiting. For example, flags 3 on a connect still in progress produce an
     * inline completion carrying EEvsIOWouldAsyncException. Flags 0 register a ready event
     * instead. A link failure propagates as an exception to the caller.
     */
    private void connectPostInternalCore(int connectFlags) throws EEvsIOException {
        boolean dispatch = (connectFlags & 1) > 0;
        boolean noAsync = (connectFlags & 2) > 0;
        if (connectInternal()) {
            if (trace.debug) trace.debugln("Connect succeeded.");
            connectPostScheduleCompletion(null, dispatch);
        } else {
            if (noAsync) {
                if (trace.debug) trace.debugln("Connect pending...user requested no async operation.");
                connectPostScheduleCompletion(new EEvsIOWouldAsyncException("connect post"), dispatch);
            } else {
                if (trace.debug) trace.debugln("Connect pending...user requested async operation.");
                connectPostScheduleReady();
            }
        }
    }

    /**
     * Returns true only for this port's connect completion or connect ready event, so handleEvent
     * can try the other operations otherwise. A ready event retries the connect with flag 1, so
     * that a success or failure is delivered inline in the same dispatch.
     */
    private boolean connectPostEventHandler(EvsDispatcherEvent event) {
        if (event == connectContext.post.event || event == connectContext.event) {
            if (event == connectContext.post.event) {
                if (checked && 0 != event.getClazz()) throw new InternalError("connect completion event is not a USER event");
                if (trace.debug) trace.debugln("Received connect completion event. Dispatching...");
                // Deactivating before the dispatch lets the user's handler post a new connect from
                // inside the callback without getting EEvsIOPendingException.
                connectContext.post.deactivate();
                setColdAndDispatch((EvsPortEvent) event);
            } else {
                if (checked && 3 != event.getClazz()) throw new InternalError("connect ready event is not a CONNECT_READY event");
                if (trace.debug) trace.debugln("Received connect ready event. Completing connection...");
                try {
                    // The ready event is cleared before the retry so that, if the connect is still
                    // pending, connectPostScheduleReady can register a fresh one.
                    connectContext.clearReadyEvent();
                    connectPostInternalCore(1);
                } catch (EEvsIOException x) {
                    if (trace.debug) trace.debugln("Connect failed.");
                    // A failure on the retry has no caller to throw to, because this runs from the
                    // dispatcher, so it becomes a failure completion delivered immediately.
                    connectPostScheduleCompletion(x, true);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only one connect may be outstanding; a second post throws EEvsIOPendingException without
     * touching state. setHot comes first. On a failure, the activation is undone and setCold is
     * called before the exception is rethrown, so the post can be retried.
     */
    private void connectPostInternal(EvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler,
                                     Object data, int connectFlags) throws EEvsIOPendingException, EEvsIOException {
        if (!connectContext.post.active) {
            try {
                setHot();
                connectContext.post.activate(dispatcher, priority, handler, data);
                connectPostInternalCore(connectFlags);
            } catch (EEvsIOException x) {
                connectContext.post.deactivate();
                setCold();
                throw x;
            }
        } else {
            throw new EEvsIOPendingException("connect post");
        }
    }

    /**
     * Exactly one of the completion event or the ready event must exist while a connect is active,
     * and this decides what to cancel. With a completion, the event is relabelled as cancelled.
     * With a ready event, it is unregistered and a cancelled completion is queued instead.
     */
    private void connectCancelInternalCore() {
        if (connectContext.post.event != null) {
            if (trace.debug) trace.debugln("Completion event set on connect cancel.");
            if (checked && connectContext.event != null) throw new InternalError("both completion AND ready event set on connect cancel");
            // A connect that already succeeded is closed before its completion is cancelled.
            //
            if (((EvsNetworkPortPortEvent)connectContext.post.event).getStatus() == null) {
                if (trace.debug) trace.debugln("Closing connection....");
                try {
                    closeInternal();
                } catch (EEvsIOException x) {
                    // connectCancel declares only EEvsIONotPendingException, so a close failure
                    // surfaces as an unchecked RuntimeException.
                    throw new RuntimeException("Failure on closing during connect cancel - " + x);
                }
            }
            connectPostCancelCompletion();
        } else {
            if (connectContext.event != null) {
                if (trace.debug) trace.debugln("Ready event set on connect cancel.");
                if (checked && connectContext.post.event != null) throw new InternalError("both completion AND ready event set on connect cancel");
                connectPostUnscheduleReady();
                // The cancelled completion is queued rather than dispatched inline, so the user's
                // handler runs later from the dispatcher and not inside the caller's cancel.
                connectPostScheduleCompletion(new EEvsIOCancelledException("connect"), false);
            } else {
                // Safeguard against programming errors.
                //
                throw new InternalError("one of completion and ready event must be set on connect cancel");
            }
        }
    }

    /**
     * Cancel is only valid while a connect post is active; after its completion has been
     * delivered, the post is inactive and cancel throws EEvsIONotPendingException.
     */
    private void connectCancelInternal() throws EEvsIONotPendingException {
        if (connectContext.post.active) {
            if (checked && connectContext.post.dispatcher.getOwner() != Thread.currentThread()) throw new RuntimeException("calling thread is not dispatcher owner");
            connectCancelInternalCore();
        } else {
            throw new EEvsIONotPendingException("connect cancel");
        }
    }

    /**
     * A null result from the link means that no connection is waiting. A non-null link is wrapped
     * in a new port with the same threading mode.
     */
    private EvsNetworkPort acceptInternal() throws EEvsIOException {
        try {
            INwLink link = this.link.accept();
            return (link == null ? null : new EvsNetworkPort(link, isThreaded()));
        } catch (ENwLinkException e) {
            throw new EEvsIOException("link accept", e);
        }
    }

    /**
     * Same as the connect version, but the completion event also carries the accepted port, which
     * is null on failure or would-async.
     */
    private void acceptPostScheduleCompletion(IEvsNetworkPort port, EEvsIOException status, boolean dispatch) {
        if (trace.debug) trace.debugln("Scheduling port accept completion event (immediateDispatch=" + dispatch + ", status=" + status + ", port=" + port + ")...");
        acceptContext.post.prepareCompletionEvent(port, status);
        if (dispatch) acceptPostEventHandler(acceptContext.post.event);
        else acceptContext.post.dispatcher.scheduleUserEvent(acceptContext.post.event);
    }

    private void acceptPostCancelCompletion() {
        if (trace.debug) trace.debugln("Cancelling port accept completion event...");
        acceptContext.post.cancelCompletionEvent();
    }

    /**
     * The accept ready event is registered on the link's server channel, while connect, read and
     * write use the connection channel.
     */
    private void acceptPostScheduleReady() {
        if (trace.debug) trace.debugln("Scheduling dispatcher accept ready event...");
        acceptContext.prepareReadyEvent();
        acceptContext.post.dispatcher.scheduleNetworkEvent(link.getServerChannel(), acceptContext.event);
    }
    private void acceptPostUnscheduleReady() {
        if (trace.debug) trace.debugln("Unscheduling dispatcher accept ready event...");
        acceptContext.event.getSource().unscheduleNetworkEvent(link.getServerChannel(), acceptContext.event);
        acceptContext.clearReadyEvent();
    }

    /**
     * Same flag bits as the connect core: value 1 delivers inline and value 2 forbids waiting. On
     * would-async the completion carries a null port.
     */
    private void acceptPostInternalCore(int acceptFlags) throws EEvsIOException {
        boolean dispatch = (acceptFlags & 1) > 0;
        boolean noAsync = (acceptFlags & 2) > 0;
        EvsNetworkPort port;
        if ((port = acceptInternal()) != null) {
            if (trace.debug) trace.debugln("Accept succeeded.");
            acceptPostScheduleCompletion(port, null, dispatch);
        } else {
            if (noAsync) {
                if (trace.debug) trace.debugln("Accept pending...user requested no async operation.");
                acceptPostScheduleCompletion(port, new EEvsIOWouldAsyncException("accept post"), dispatch);
            } else {
                if (trace.debug) trace.debugln("Accept pending...user requested async operation.");
                acceptPostScheduleReady();
            }
        }
    }

    /**
     * Returns true only for this port's accept completion or accept ready event. A ready event
     * retries the accept with flag 1, so the result is delivered inline during the same dispatch.
     */
    private boolean acceptPostEventHandler(EvsDispatcherEvent event) {
        if (event == acceptContext.post.event || event == acceptContext.event) {
            if (event == acceptContext.post.event) {
                if (checked && 0 != event.getClazz()) throw new InternalError("accept completion event is not a USER event");
                if (trace.debug) trace.debugln("Received accept completion event. Dispatching...");
                // Deactivating before the dispatch allows the handler to post the next accept
                // immediately from inside its callback.
                acceptContext.post.deactivate();
                setColdAndDispatch((EvsPortEvent) event);
            } else {
                if (checked && 2 != event.getClazz()) throw new InternalError("accept ready event is not a ACCEPT_READY event");
                if (trace.debug) trace.debugln("Received accept ready event. Completing accept...");
                try {
                    acceptContext.clearReadyEvent();
                    acceptPostInternalCore(1);
                } catch (EEvsIOException x) {
                    if (trace.debug) trace.debugln("Accept failed.");
                    // A failure on the retry is delivered as an immediate completion with a null
                    // port, since no caller is there to catch it.
                    acceptPostScheduleCompletion(null, x, true);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only one accept may be outstanding. On an exception, the post is deactivated and setCold
     * runs before the rethrow, leaving the port ready for another acceptPost.
     */
    private void acceptPostInternal(EvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler,
                                    Object data, int acceptFlags) throws EEvsIOPendingException, EEvsIOException {
        if (!acceptContext.post.active) {
            try {
                setHot();
                acceptContext.post.activate(dispatcher, priority, handler, data);
                acceptPostInternalCore(acceptFlags);
            } catch (EEvsIOException x) {
                acceptContext.post.deactivate();
                setCold();
                throw x;
            }
        } else {
            throw new EEvsIOPendingException("accept post");
        }
    }

    /**
     * With a completion already built, a successfully accepted port is closed first, and then the
     * status is set to cancelled; cancelCompletionEvent also clears the port. With only a ready
     * event, that event is unregistered and a cancelled completion with a null port is queued.
     */
    private void acceptCancelInternalCore() {
        if (acceptContext.post.event != null) {
            if (trace.debug) trace.debugln("Completion event set on accept cancel.");
            if (checked && acceptContext.event != null) throw new InternalError("both completion AND ready event set on accept cancel");
            // A port that was already accepted is closed before the completion is cancelled.
            //
            if (((EvsNetworkPortPortEvent)acceptContext.post.event).getStatus() == null) {
                if (trace.debug) trace.debugln("Closing accepted port...");
                try {
                    ((EvsNetworkPortPortEvent)acceptContext.post.event).getNetworkPort().close();
                } catch (EEvsIOException x) {
                    // acceptCancel declares only EEvsIONotPendingException, so a failure to close
                    // the accepted port is raised unchecked.
                    throw new RuntimeException("Failure on closing accepted port during accept cancel - " + x);
                }
            }
            acceptPostCancelCompletion();
        } else {
            if (acceptContext.event != null) {
                if (trace.debug) trace.debugln("Ready event set on accept cancel.");
                if (checked && acceptContext.post.event != null) throw new InternalError("both completion AND ready event set on accept cancel");
                acceptPostUnscheduleReady();
                acceptPostScheduleCompletion(null, new EEvsIOCancelledException("accept"), false);
            } else {
                // Safeguard against programming errors.
                //
                throw new InternalError("one of completion and ready event must be set on accept cancel");
            }
        }
    }

    /**
     * Cancel is only valid while an accept post is active; otherwise it throws
     * EEvsIONotPendingException.
     */
    private void acceptCancelInternal() throws EEvsIONotPendingException {
        if (acceptContext.post.active) {
            if (checked && acceptContext.post.dispatcher.getOwner() != Thread.currentThread()) throw new RuntimeException("calling thread is not dispatcher owner");
            acceptCancelInternalCore();
        } else {
            throw new EEvsIONotPendingException("accept cancel");
        }
    }

    /*
     *  #                       CONNECT-ACCEPT INTERFACES
     */
    public final void connectPost(IEvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler, Object data,
                                  int connectFlags) throws EEvsIOPendingException, EEvsIOException {
        // These checks run only when checked is set. The priority range 0 to 31 matches the 32
        // per-priority buckets of the write complete list. The caller must be the dispatcher's
        // owner thread, because completions and ready events are delivered on that dispatcher.
        if (checked) {
            if (dispatcher == null) throw new IllegalArgumentException("null dispatcher");
            if (priority < 0 || priority > 31) throw new IllegalArgumentException("invalid priority");
            if (handler == null) throw new IllegalArgumentException("null event handler");
            if (dispatcher.getOwner() != Thread.currentThread()) throw new IllegalArgumentException("calling thread is not dispatcher owner");
            if (getNetworkPortType() != 1) throw new IllegalStateException("This method cannot be invoked on a passive port");
        }
        // The cast requires the dispatcher to be an EvsDispatcher, since the scheduling calls used
        // later exist only on that type.
        EvsDispatcher dispatcherCast = (EvsDispatcher) dispatcher;
        // In threaded mode, locking connectContext serializes this post against connectCancel on
        // other threads.
        if (isThreaded()) {
            synchronized(connectContext) { connectPostInternal(dispatcherCast, priority, handler, data, connectFlags); }
        } else {
            connectPostInternal(dispatcherCast, priority, handler, data, connectFlags);
        }
    }

    /**
     * Cancel takes the same connectContext lock as connectPost, so a cancel cannot interleave with
     * a post that is half set up.
     */
    public final void connectCancel() throws EEvsIONotPendingException {
        if (checked) {
            if (getNetworkPortType() != 1) throw new IllegalStateException("This method cannot be invoked on a passive port");
        }
        if (isThreaded()) {
            synchronized(connectContext) { connectCancelInternal(); }
        } else {
            connectCancelInternal();
        }
    }

    public final void acceptPost(IEvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler, Object data,
                                 int acceptFlags) throws EEvsIOPendingException, EEvsIOException {
        // These are the same checks as connectPost, except that accept requires a type 0 port.
        if (checked) {
            if (dispatcher == null) throw new IllegalArgumentException("null dispatcher");
            if (priority < 0 || priority > 31) throw new IllegalArgumentException("invalid priority");
            if (handler == null) throw new IllegalArgumentException("null event handler");
            if (dispatcher.getOwner() != Thread.currentThread()) throw new IllegalArgumentException("calling thread is not dispatcher owner");
            if (getNetworkPortType() != 0) throw new IllegalStateException("This method cannot be invoked on an active port");
        }
        EvsDispatcher dispatcherCast = (EvsDispatcher) dispatcher;
        // Locking acceptContext serializes the post with acceptCancel in threaded mode.
        if (isThreaded()) {
            synchronized(acceptContext) { acceptPostInternal(dispatcherCast, priority, handler, data, acceptFlags); }
        } else {
            acceptPostInternal(dispatcherCast, priority, handler, data, acceptFlags);
        }
    }

    /**
     * Cancel shares the acceptContext lock with acceptPost.
     */
    public final void acceptCancel() throws EEvsIONotPendingException {
        if (checked) {
            if (getNetworkPortType() != 0) throw new IllegalStateException("This method cannot be invoked on an active port");
        }
        if (isThreaded()) {
            synchronized(acceptContext) { acceptCancelInternal(); }
        } else {
            acceptCancelInternal();
        }
    }


    /*
     *  +=====================================================================+
     *  |                            IO METHODS                               |
     *  +=====================================================================+
     */

    /*
     *  #                             IO HELPER METHODS
     */
    private int readInternal() throws EEvsIOException {
        // The read lands in the ByteBuffer of the buffer attached to the active read post. The
        // link's count is returned as is, and link errors are wrapped as EEvsIOException("link
        // read").
        try {
            return link.read(readContext.post.iobuf.getBuffer());
        } catch (ENwLinkException e) {
            throw new EEvsIOException("link read", e);
        }
    }

    /**
     * The completion records the byte count and status on a data event for the posted buffer. With
     * dispatch set it is delivered inline through readPostEventHandler; otherwise it is queued as
     * a user event.
     */
    private void readPostScheduleCompletion(int bytesRead, EEvsIOException status, boolean dispatch) {
        if (trace.debug) trace.debugln("Scheduling port read completion event (immediateDispatch=" + dispatch + ", status=" + status + ", bytesRead=" + bytesRead + ")...");
        readContext.post.prepareCompletionEvent(bytesRead, status);
        if (dispatch) readPostEventHandler(readContext.post.event);
        else readContext.post.dispatcher.scheduleUserEvent(readContext.post.event);
    }

    /**
     * Only the status of the built completion is replaced with a cancellation; the byte count
     * already set stays on the event.
     */
    private void readPostCancelCompletion() {
        if (trace.debug) trace.debugln("Cancelling port read completion event...");
        readContext.post.cancelCompletionEvent();
    }

    /**
     * The read ready event is registered on the link channel, and the read is retried when that
     * event arrives.
     */
    private void readPostScheduleReady() {
        if (trace.debug) trace.debugln("Scheduling port read ready event...");
        readContext.prepareReadyEvent();
        readContext.post.dispatcher.scheduleNetworkEvent(link.getChannel(), readContext.event);
    }

    /**
     * The event is unregistered through its source dispatcher and then cleared, so the read
     * context no longer reports a ready event.
     */
    private void readPostUnscheduleReady() {
        if (trace.debug) trace.debugln("Unscheduling dispatcher read ready event...");
        readContext.event.getSource().unscheduleNetworkEvent(link.getChannel(), readContext.event);
        readContext.clearReadyEvent();
    }

     private void readPostInternalCore(int readFlags) throws EEvsIOException {
         boolean dispatch = (readFlags & 1) > 0;
         boolean noAsync = (readFlags & 2) > 0;
         // 0 bytes means would block.
         //
         int bytesRead;
         // Any nonzero count completes the post, including a negative value from the link, which
         // completes with a null status. Only positive counts feed the statistics; for example,
         // 100 bytes add 800 bits to numBitsRead.
         if ((bytesRead = readInternal()) != 0) {
             if (trace.debug) trace.debugln("Read complete (count=" + bytesRead + ").");
             // Capture statistics.
             //
             if (bytesRead > 0) statistics.numBitsRead += (bytesRead * 8);
             readPostScheduleCompletion(bytesRead, null, dispatch);
         } else {
             if (noAsync) {
                 if (trace.debug) trace.debugln("Read pending...user requested no async operation");
                 // With waiting forbidden, the would-async completion reports 0 bytes, because
                 // this branch is only reached when the read returned 0.
                 readPostScheduleCompletion(bytesRead, new EEvsIOWouldAsyncException("read post"), dispatch);
             } else {
                 if (trace.debug) trace.debugln("Read pending...user requested async operation");
                 readPostScheduleReady();
             }
         }
     }

     /**
      * Returns true only for this port's read completion or read ready event. A ready event clears
      * itself and retries with flag 1, so the data or error is delivered in the same dispatch.
      */
     private boolean readPostEventHandler(EvsDispatcherEvent event) {
         if (event == readContext.post.event || event == readContext.event) {
             if (event == readContext.post.event) {
                 if (checked && 0 != event.getClazz()) throw new InternalError("read completion event is not a USER event");
                 if (trace.debug) trace.debugln("Received read completion event. Dispatching...");
                 // The post is deactivated before the dispatch, so the handler can post the next
                 // read on the same port from inside its callback.
                 readContext.post.deactivate();
                 setColdAndDispatch((EvsPortEvent) event);
             } else {
                 if (checked && 4 != event.getClazz()) throw new InternalError("read ready event is not a READ_READY event");
                 if (trace.debug) trace.debugln("Received read ready event. Completing read...");
                 try {
                     readContext.clearReadyEvent();
                     readPostInternalCore(1);
                 } catch (EEvsIOException x) {
                     if (trace.debug) trace.debugln("Read failed.");
                     // A retry failure completes the read immediately with 0 bytes and the link
                     // error as its status.
                     readPostScheduleCompletion(0, x, true);
                 }
             }
             return true;
         }
         return false;
     }

     /**
      * Only one read may be outstanding per port. On an exception, the activation and the hot
      * state are undone before the rethrow, leaving no buffer attached.
      */
     private void readPostInternal(EvsIOBuf iobuf, EvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler,
                                        Object data, int readFlags) throws EEvsIOPendingException, EEvsIOException {
        if (!readContext.post.active) {
            try {
                setHot();
                readContext.post.activate(iobuf, dispatcher, priority, handler, data);
                readPostInternalCore(readFlags);
            } catch (EEvsIOException x) {
                readContext.post.deactivate();
                setCold();
                throw x;
            }
        } else {
            throw new EEvsIOPendingException("read post");
        }
    }

    /**
     * With a completion already built, only its status changes to cancelled; unlike connect and
     * accept, nothing needs closing. With only a ready event, that event is unregistered and a
     * cancelled completion with 0 bytes is queued.
     */
    private void readCancelInternalCore() {
        if (readContext.post.event != null) {
            if (trace.debug) trace.debugln("Completion event set on read cancel.");
            if (checked && readContext.event != null) throw new InternalError("both completion AND ready event set on read cancel");
            readPostCancelCompletion();
        } else {
            if (readContext.event != null) {
                if (trace.debug) trace.debugln("Ready event set on read cancel.");
                if (checked && readContext.post.event != null) throw new InternalError("both completion AND ready event set on read cancel");
                readPostUnscheduleReady();
                readPostScheduleCompletion(0, new EEvsIOCancelledException("read"), false);
            } else {
                // Safeguard against programming errors.
                //
                throw new InternalError("one of completion and ready event must be set on connect cancel");
            }
        }
    }

    /**
     * Cancel matches only when the active read uses this very buffer, compared by reference. Any
     * other buffer, or no active read, throws EEvsIONotPendingException.
     */
    private void readCancelInternal(EvsIOBuf iobuf) throws EEvsIONotPendingException {
        if (readContext.post.active && readContext.post.iobuf == iobuf) {
            if (checked && readContext.post.dispatcher.getOwner() != Thread.currentThread()) throw new RuntimeException("calling thread is not dispatcher owner");
            readCancelInternalCore();
        } else {
            throw new EEvsIONotPendingException("read cancel");
        }
    }

    /**
     * Writes whatever the gathered buffer array covers in a single link call and returns the
     * link's byte count; link errors are wrapped as EEvsIOException("link write").
     */
    private long writeInternal() throws EEvsIOException {
        try {
            return link.write(writeContext.bufferArray);
        } catch (ENwLinkException e) {
            throw new EEvsIOException("link write", e);
        }
    }

    /**
     * The post goes into the complete list, in the bucket for its priority, before it is
     * dispatched or queued. This lets writePostEventHandlerCore match the completion event by
     * identity and lets writeCancel find a completed but undelivered post.
     */
    private void writePostScheduleCompletion(WritePost post, EEvsIOException status, boolean dispatch) {
        if (trace.debug) trace.debugln("Scheduling port write completion event (status=" + status + ", post=" + post + ", bytesWritten=" + post.bytesWritten + ")...");
        post.prepareCompletionEvent(status);
        writeContext.completeList.add(post);
        if (dispatch) writePostEventHandler(post.event);
        else post.dispatcher.scheduleUserEvent(post.event);
    }

    /**
     * The completion event keeps its byte count; only its status becomes a cancellation.
     */
    private void writePostCancelCompletion(WritePost post) {
        if (trace.debug) trace.debugln("Cancelling port write completion event (post=" + post + ")...");
        post.cancelCompletionEvent();
    }

    /**
     * Only one write ready event exists at a time, held in writeContext.event. It is scheduled on
     * the head post's dispatcher and marked critical through setCritical(true).
     */
    private void writePostScheduleReady(WritePost post) {
        if (trace.debug) trace.debugln("Scheduling port write ready event on post=" + post + "to " + post.dispatcher.getOwner() + "...");
        writeContext.prepareReadyEvent(post, true);
        post.dispatcher.scheduleNetworkEvent(link.getChannel(), writeContext.event);
    }

    private void writePostUnscheduleReady() {
        if (trace.debug) trace.debugln("Unscheduling port write ready event...");
        writeContext.event.getSource().unscheduleNetworkEvent(link.getChannel(), writeContext.event);
        writeContext.clearReadyEvent();
    }

    /**
     * A fuse is a fresh user-class event on the given post's dispatcher. When it comes back
     * through writePostEventHandlerCore, the write core runs again for whatever is pending.
     */
    private void writePostScheduleFuse(WritePost post) {
        if (trace.debug) trace.debugln("Scheduling port write fuse event on post=" + post + "to " + post.dispatcher.getOwner() + "...");
        writeContext.prepareFuse(post);
        post.dispatcher.scheduleUserEvent(writeContext.fuse);
    }

    /**
     * Each pending post, taken from the head each time, is removed and given a queued completion
     * carrying the failure status, until the pending list is empty.
     */
    private void writePostPendingFail(EEvsIOException status) {
        if (trace.debug) trace.debugln("Scheduling port write failure completion events for all pending posts...");
        for (WritePost post; (post = (WritePost) writeContext.pendingList.list.getNext()) != null;) {
            if (trace.debug) trace.debugln("Scheduled write failure completion for post " + post);
            // Since this call may be from the core, make sure data structures are
            // correct before we schedule completion to the user. Otherwise, after
            // the user completion event is dispatched, we allow re-entrancy from
            // the user into the stack (via write post for another I/O buffer list)
            // with possibly inconsistent canonical data structures. That is why we
            // remove the post the from pending list prior to scheduling the
            // completion event.
            //
            writeContext.pendingList.remove(post);
            writePostScheduleCompletion(post, status, false);
        }
    }

    /**
     * Resetting the buffer array makes the next core run rebuild it from the posts that are still
     * pending. The return value is the new head post, or null once the pending list is empty.
     */
    private WritePost writePostDone(WritePost post, int bytesWritten, EEvsIOException status, boolean dispatch) {
        writeContext.bufferArray.reset();
        post.incrementBytesWritten(bytesWritten);
        // Since this call may be from the core, make sure data structures are correct before we schedule
        // completion to the user. Otherwise, after the user completion event is dispatched, we allow re-entrancy
        // from the user into the stack (via writePost for another I/O buffer list) with possibly inconsistent
        // canonical data structures. That is why we remove the post the from pending list prior to scheduling
        // the completion event.
        //
        writeContext.pendingList.remove(post);
        writePostScheduleCompletion(post, status, dispatch);
        return (WritePost) writeContext.pendingList.list.getNext();
    }

    /**
     * Builds one buffer array over every buffer of every pending post, writes as much as the link
     * accepts, and then spends the written count across the posts in list order. Fully covered
     * posts complete. If the count runs out partway through a later post, a fuse is scheduled for
     * it. If even the head is not covered, a ready event is registered, or with waiting forbidden
     * the head completes as would-async.
     */
    private void writePostInternalCore(int writeFlags) throws EEvsIOException {
        boolean dispatch = (writeFlags & 1) > 0;
        boolean noAsync = (writeFlags & 2) > 0;
        if (!writeContext.pendingList.isEmpty()) {
            try {
                WritePost post;
                // These checks require the caller to own the head post's dispatcher, and, with
                // waiting forbidden, exactly one pending post, so that the would-async completion
                // touches only that post.
                if (checked && ((WritePost) writeContext.pendingList.list.getNext()).dispatcher.getOwner() != Thread.currentThread()) throw new RuntimeException("calling thread is not dispatcher owner");
                if (checked && noAsync && writeContext.pendingList.list.getListSize() > 1) throw new InternalError("write post driver invoked with no async flag and more than one write post in pending list!");
                // The array survives a partial write and is reused, since the buffers' positions
                // are left for the link to advance. It is rebuilt only after writePostDone, a
                // cancel or a failure has reset it.
                if (!writeContext.bufferArray.isSet()) {
                    if (trace.debug) trace.debugln("Preparing write buffer array...");
                    writeContext.bufferArray.set(writeContext.pendingList);
                } else {
                    if (trace.debug) trace.debugln("Write buffer array currently set...");
                }
                // This run consumes whatever ready or fuse event triggered it; a new one is
                // scheduled below if data is still left.
                writeContext.clearReadyEvent();
                writeContext.clearFuse();
                if (trace.debug) trace.debugln("Writing data (count=" + writeContext.bufferArray.bytesPending + ")...");
                int bytesWritten = (int) writeInternal();
                if (trace.debug) trace.debugln("Written data (count=" + bytesWritten + ")...");

                // Collect some statistics here.
                statistics.numBitsWritten = statistics.numBitsWritten + (bytesWritten * 8);

                // Adjust bytes pending on the buffer list.
                writeContext.bufferArray.decrementBytesPending(bytesWritten);
                /* Three possible scenarios:
                 * 1. No write post complete.
                 * 2. At least one write post complete.
                 * 3. All write posts complete.
                 * Scenario 2 and 3 can be merged into one step.
                 */
                post = (WritePost) writeContext.pendingList.list.getNext();
                // Example: with head A needing 100 bytes, next post B needing 50, and 120 bytes
                // written, A completes and 20 bytes carry over. 20 is less than 50, so the loop
                // stops at B, a fuse is scheduled for B, and the last step credits B with 20.
                if (post.bytesRemaining() <= bytesWritten) {
                    if (trace.debug) trace.debugln("Atleast one write post is complete. Scheduling completion events...");
                    // Complete every post fully covered by the bytes written; writePostDone resets the write
                    // buffer array.
                    //
                    for (;
                         post != null && (
                                 bytesWritten > 0 ||
                                 (post.isInitialized() && post.bytesRemaining() == 0)
                         );
                         bytesWritten -= post.bytesRemaining()

                         , post = writePostDone(post, post.bytesRemaining(), null, dispatch)
                    ) {
                        if (trace.debug) trace.debugln("post.bytesRemaining= " + post.bytesRemaining() + " bytesWritten=" + bytesWritten);
                        if (bytesWritten < post.bytesRemaining()) break;
                    }
                    if (post != null) {
                        // Write not complete.
                        writePostScheduleFuse(post);
                    }
                } else {
                    // The head is not finished. With waiting forbidden it completes now with its
                    // partial count and a would-async status. Otherwise a ready event waits for
                    // the channel, and the last step credits the head with the partial count.
                    if (noAsync) {
                        post = writePostDone(post, bytesWritten, new EEvsIOWouldAsyncException("write post"), dispatch);
                    } else {
                        writePostScheduleReady(post);
                    }
                }
                // Whatever is left of the written count belongs to the post that is now at the
                // head. In the first example that is B with 20 bytes; if the head alone got 30 of
                // its 100 bytes, it is credited with 30.
                if (post != null) post.incrementBytesWritten(bytesWritten);
            } catch (EEvsIOException x) {
                // We reset the writeContext.bufferArray ONLY if we have an exception because under normal
                // operation, writePostDone() will reset it.
                //
                writeContext.bufferArray.reset();
                throw x;
            }
        } else {
            // The core ran with nothing pending, so only a marker is printed to stdout and nothing
            // is written.
            System.out.print("%");
        }
    }

    /**
     * Result 0 means the event is not a write event, 1 means a ready or fuse event was consumed,
     * and 2 means a write completion was found and removed from the complete list. The fuse is
     * matched by identity before the class test, because it shares class 0 with completion events.
     * A failure in the resumed write fails every pending post.
     */
    private int writePostEventHandlerCore(EvsDispatcherEvent event) {
        int result = 0;
        int type = event.getClazz();
        if (event == writeContext.event || event == writeContext.fuse) {
            if (0 == type) {
                if (trace.debug) trace.debugln("Received write fuse event. Resuming write...");
            } else {
                if (trace.debug) trace.debugln("Received write ready event. Resuming write...");
            }
            try {
                writePostInternalCore(0);
            } catch (EEvsIOException x) {
                if (trace.debug) trace.debugln("Write failed.");
                writePostPendingFail(x);
            }
            result = 1;
        } else {
            if (0 == type && writeContext.completeList.remove(event)) {
                if (trace.debug) trace.debugln("Received write completion event. Dispatching...");
                result = 2;
            }
        }
        return result;
    }

    /**
     * This takes the writeContext lock in threaded mode. A completion is dispatched after the
     * synchronized block, so the user's handler runs without that lock held and can post another
     * write.
     */
    private boolean writePostEventHandler(EvsDispatcherEvent event) {
        int writePostEventResult;
        if (isThreaded()) {
            synchronized(writeContext) { writePostEventResult = writePostEventHandlerCore(event); }
        } else {
            writePostEventResult = writePostEventHandlerCore(event);
        }

        if (writePostEventResult == 2) {
            if (trace.debug) trace.debugln("Received write completion event. Dispatching...");
            setColdAndDispatch((EvsPortEvent) event);
        }
        return writePostEventResult > 0;
    }

    /**
     * Several writes may be outstanding. Only a post that finds the pending list empty drives the
     * write at once; later posts are picked up by a following run of the core. A queued post with
     * waiting forbidden is refused with EEvsIOWouldAsyncException and removed. Any other failure
     * removes this post and fails every post still pending.
     */
    private void writePostInternal(EvsIOBufList iobufList, EvsDispatcher dispatcher, byte priority,
                                   IEvsPortEventHandler handler, Object data, int writeFlags)
            throws EEvsIOException {
        WritePost post = null;
        try {
            setHot();
            post = new WritePost(iobufList, dispatcher, priority, handler, data);
            boolean isEmpty = writeContext.pendingList.isEmpty();
            writeContext.pendingList.add(post);
            if (isEmpty) {
                writePostInternalCore(writeFlags);
            } else {
                if ((writeFlags & 2) > 0) throw new EEvsIOWouldAsyncException("write post");
            }
        } catch (EEvsIOException x) {
            if (post != null) writeContext.pendingList.remove(post);
            if (!(x instanceof EEvsIOWouldAsyncException)) writePostPendingFail(x);
            setCold();
            throw x;
        }
    }

    /**
     * Finds the post for this buffer list, by reference, in the pending list first and then in the
     * complete list. The buffer array is always reset because it spans every pending post. When
     * the removed post was first in the list, its ready event is dropped and a fuse is scheduled
     * for the next post so that writing resumes. Returns whether a post was found.
     */
    private boolean writeCancelInternalCore(EvsIOBufList iobufList) {
        WritePost post = null;
        // Markers printed to stdout describing the steps taken by the cancel.
        String flags = "";
        if ((post = writeContext.pendingList.lookup(iobufList)) != null) {
            if (trace.debug) trace.debugln("post=" + post + ") present in pending list on write cancel. Removing event..");
            flags += "*";
            if (checked && post.dispatcher.getOwner() != Thread.currentThread()) throw new RuntimeException("calling thread is not dispatcher owner");
            boolean removingTail = (post == writeContext.pendingList.list.getNext()) ? true : false;
            writeContext.pendingList.remove(post);
            writeContext.bufferArray.reset();
            if (removingTail) {
                if (writeContext.event != null) flags += "<";
                if (writeContext.event != null) writePostUnscheduleReady();
                if (!writeContext.pendingList.isEmpty()) flags += ">";
                if (!writeContext.pendingList.isEmpty()) writePostScheduleFuse((WritePost) writeContext.pendingList.list.getNext());
            }
            // The cancelled post's completion is queued rather than dispatched, so the user hears
            // of it from the dispatcher loop, not inside writeCancel.
            writePostScheduleCompletion(post, new EEvsIOCancelledException("write"), false);
            System.out.print(flags);
        } else {
            if ((post = writeContext.completeList.lookup(iobufList)) != null) {
                System.out.print("x");
                if (trace.debug) trace.debugln("post=" + post + ") present in completion list on write cancel.");
                // The completion is already queued, so only its status is switched to cancelled.
                writePostCancelCompletion(post);
            }
        }
        return (post != null);
    }

    /**
     * A buffer list that is in neither list, for example one whose completion was already
     * delivered, is reported as not pending.
     */
    private void writeCancelInternal(EvsIOBufList iobufList) throws EEvsIONotPendingException {
        if (!writeCancelInternalCore(iobufList)) throw new EEvsIONotPendingException("write cancel");
    }

    public final void writePost(IEvsIOBufList iobufList, IEvsDispatcher dispatcher, byte priority,
                                      IEvsPortEventHandler handler, Object data, int writeFlags)
            throws EEvsIOWouldAsyncException, EEvsIOException {
        // These checks apply only when checked is set and mirror readPost, with a buffer list in
        // place of a single buffer.
        if (checked) {
            if (iobufList == null) throw new IllegalArgumentException("null I/O buffer list");
            if (dispatcher == null) throw new IllegalArgumentException("null dispatcher");
            if (priority < 0 || priority > 31) throw new IllegalArgumentException("invalid priority");
            if (handler == null) throw new IllegalArgumentException("null event handler");
            if (dispatcher.getOwner() != Thread.currentThread()) throw new IllegalArgumentException("calling thread is not dispatcher owner");
            if (getNetworkPortType() != 1) throw new IllegalStateException("This method cannot be invoked on a passive port");
        }
        // The post runs under the writeContext lock in threaded mode, the same lock the write
        // event handler and writeCancel take.
        if (isThreaded()) {
            synchronized(writeContext) {
                writePostInternal((EvsIOBufList) iobufList, (EvsDispatcher) dispatcher, priority, handler, data,
                                  writeFlags);
            }
        } else {
            writePostInternal((EvsIOBufList) iobufList, (EvsDispatcher) dispatcher, priority, handler, data,
                              writeFlags);
        }
    }

    /**
     * Cancel shares the writeContext lock with writePost and the write event handler.
     */
    public final void writeCancel(IEvsIOBufList iobufList) throws EEvsIONotPendingException {
        if (checked) {
            if (getNetworkPortType() != 1) throw new IllegalStateException("This method cannot be invoked on a passive port");
        }
        if (isThreaded()) synchronized(writeContext) { writeCancelInternal((EvsIOBufList) iobufList); }
        else writeCancelInternal((EvsIOBufList) iobufList);
    }

    private void closeInternal() throws EEvsIOException {
        try {
            // The link is closed before the statistics dump is stopped.
            link.close();
            statistics.stopDump();
        } catch (ENwLinkException e) {
            throw new EEvsIOException("link close", e);
        }
    }

    /*
     *  #                       IO INTERFACES
     */
    public final void readPost(IEvsIOBuf ibuf, IEvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler,
                               Object data, int readFlags) throws EEvsIOPendingException, EEvsIOException {
        // When checked is set, reading requires a type 1 port, an owning-thread dispatcher and a
        // priority from 0 to 31.
        if (checked) {
            if (ibuf == null) throw new IllegalArgumentException("null I/O buffer");
            if (dispatcher == null) throw new IllegalArgumentException("null dispatcher");
            if (priority < 0 || priority > 31) throw new IllegalArgumentException("invalid priority");
            if (handler == null) throw new IllegalArgumentException("null event handler");
            if (dispatcher.getOwner() != Thread.currentThread()) throw new IllegalArgumentException("calling thread is not dispatcher owner");
            if (getNetworkPortType() != 1) throw new IllegalStateException("This method cannot be invoked on a passive port");
        }
        // The post runs under the readContext lock in threaded mode, the same lock readCancel
        // takes.
        if (isThreaded()) {
            synchronized(readContext) { readPostInternal((EvsIOBuf) ibuf, (EvsDispatcher) dispatcher, priority, handler, data, readFlags); }
        } else {
            readPostInternal((EvsIOBuf) ibuf, (EvsDispatcher) dispatcher, priority, handler, data, readFlags);
        }
    }

    public final void readCancel(IEvsIOBuf ibuf) throws EEvsIONotPendingException {
        if (checked) {
            if (getNetworkPortType() != 1) throw new IllegalStateException("This method cannot be invoked on a passive port");
        }
        // Cancel shares the readContext lock with readPost.
        if (isThreaded()) synchronized(readContext) {
            readCancelInternal((EvsIOBuf) ibuf);
        } else {
            readCancelInternal((EvsIOBuf) ibuf);
        }
    }

    public final void close() throws EEvsIOPendingException, EEvsIOException {
        // Close is refused while any connect, accept or read post is active, or while the write
        // context still holds pending posts, undelivered completions or a ready event.
        if (!connectContext.post.active && !acceptContext.post.active && !readContext.post.active &&
                !writeContext.isBusy()) {
            closeInternal();
        } else {
            throw new EEvsIOPendingException("close");
        }
    }

    /*
     *  +=====================================================================+
     *  |                            CORE METHODS                             |
     *  +=====================================================================+
     */
    @Override
    final void handleEvent(EvsDispatcherEvent event) {
        // Each handler claims only its own events, and the first one to claim an event stops the
        // chain. An event no handler claims prints a marker to stdout. When checked is set, such
        // an event must be a class 0 user event.
        if (!readPostEventHandler(event) && !writePostEventHandler(event) && !acceptPostEventHandler(event) &&
                !connectPostEventHandler(event)) {
            // Print something notify the user.
            //
            System.out.print("#");
            if (trace.debug) trace.debugln("Received orphaned event.");
            if (checked && 0 != event.getClazz()) throw new InternalError("Received invalid orphaned event");
        }
    }

    /*
     *  +=====================================================================+
     *  |                           ATTRIBUTES METHODS                        |
     *  +=====================================================================+
     */
    public final IEvsNetworkPortStatistics getStatistics() {
        // The same Statistics instance serves as the live counters and as the interface view
        // returned to callers.
        return statistics;
    }

    public final int getNetworkPortType() {
        // Only link types 1 and 0 are valid; any other value is treated as an internal error.
        if (link.getType() == 1) return 1;
        else if (link.getType() == 0) return 0;
        else throw new InternalError("Internal error : Port type is invalid");
    }

    /*
     *  +=====================================================================+
     *  |                          CONTEXT DATA STRUCTURES                        |
     *  +=====================================================================+
     */
    private class Context {
        /**
         * event holds the current ready event, or null when none is registered. fuse holds the
         * pending write fuse, or null. Cancel and the handlers test both for null to learn the
         * operation's state.
         */
        EvsDispatcherEvent event;
        EvsDispatcherEvent fuse;
        // Reused for every ready event of this context.
        private EvsDispatcherEvent storedEvent;

        Context() {
            // The stored event starts with class 0, no dispatcher and priority 15, and
            // prepareReadyEvent re-initializes it on every use.
            storedEvent = EvsDispatcherEvent.create(0, null, EvsNetworkPort.this, (byte) 15);
        }

        /**
         * The same event object is reinitialized on every use. Its attachment is kept only when it
         * goes back to the same dispatcher as last time; otherwise null is passed.
         */
        final void prepareReadyEvent(int clazz, EvsDispatcher dispatcher, byte priority) {
            event = storedEvent;
            event.init(clazz, dispatcher, EvsNetworkPort.this, priority, (event.getSource() == dispatcher) ?
                    event.getAttachment() : null);
        }

        final void clearReadyEvent() {
            event = null;
        }

        final void prepareFuse(EvsDispatcher dispatcher, byte priority) {
            // Unlike the ready event, a new fuse event is created each time.
            fuse = EvsDispatcherEvent.create(0, dispatcher, EvsNetworkPort.this, priority);
        }

        final void clearFuse() {
            fuse = null;
        }
    }

    private class ConnectContext extends ConnectAcceptContext {
        ConnectContext() {
            super(true);
        }
    }

    private class AcceptContext extends ConnectAcceptContext {
        AcceptContext() {
            super(false);
        }
    }

    /**
     * Connect and accept share this context shape. isConnect selects both the post type and the
     * ready event class: 3 for connect, 2 for accept.
     */
    private class ConnectAcceptContext extends Context {
        boolean isConnect;
        ConnectAcceptPost post;

        ConnectAcceptContext(boolean isConnect) {
            this.isConnect = isConnect;
            if (isConnect) {
                post = new ConnectPost();
            } else {
                post = new AcceptPost();
            }
        }

        final void prepareReadyEvent() {
            // Ready events use priority 31, the largest value the public checks allow.
            super.prepareReadyEvent(isConnect ? 3 : 2, post.dispatcher, (byte) 31);
        }
    }

    private class ReadContext extends Context {
        ReadPost post;

        ReadContext() {
            post = new ReadPost();
        }

        /**
         * Read ready events use class 4 and priority 31.
         */
        final void prepareReadyEvent() {
            super.prepareReadyEvent(4, post.dispatcher, (byte) 31);
        }
    }

    private class WriteContext extends Context {
        /**
         * pendingList holds posts still being written, in post order. completeList holds posts
         * whose completion has been built but not yet delivered. bufferArray is the gathered view
         * the link writes from.
         */
        PendingList pendingList;
        CompleteList completeList;
        BufferArray bufferArray;

        WriteContext() {
            pendingList = new PendingList();
            completeList = new CompleteList();
            bufferArray = new BufferArray();
        }

        final boolean isBusy() {
            // A registered write ready event also counts as busy, so close waits for it as well as
            // for both lists.
            return (!pendingList.isEmpty() || !completeList.isEmpty() || event != null);
        }

        final void prepareReadyEvent(WritePost post, boolean critical) {
            // Write ready events use class 5 and priority 31 and are marked critical.
            super.prepareReadyEvent(5, post.dispatcher, (byte) 31);
            event.setCritical(critical);
        }

        final void prepareFuse(WritePost post) {
            // The fuse goes to the given post's dispatcher at priority 31.
            super.prepareFuse(post.dispatcher, (byte) 31);
        }

        private class PendingList {
            EvsListHead list;
            /* Maintains a count of the number of buffers for all the I/O buffer
             * lists currently in the post list. Each time an post gets added
             * to or removed from the list, this should be updated.
             */
            int bufferCount;

            PendingList() {
                list = EvsListHead.create();
            }

            /**
             * Posts are appended, so writes go out in post order. bufferCount grows by the number
             * of buffers in the post's list; for example, lists of 2 and 3 buffers give 5, the
             * array size that BufferArray.set allocates.
             */
            final void add(WritePost post) {
                if (trace.debug) trace.debugln("Adding post " + post + " to write context pending list");
                list.append(post);
                bufferCount += post.iobufList.getBufferList().getListSize();
            }

            final void remove(WritePost post) {
                if (trace.debug) trace.debugln("Removing post " + post + " from write context pending list");
                // The buffer count is reduced before the post is unlinked, keeping bufferCount
                // equal to the buffers of the posts still listed.
                bufferCount -= post.iobufList.getBufferList().getListSize();
                post.remove();
            }

            final WritePost lookup(EvsIOBufList iobufList) {
                SysListElement post = list;
                while ((post = post.getNext()) != null) if (iobufList == ((WritePost) post).iobufList) return (WritePost) post;
                return null;
            }

            final boolean isEmpty() {
                return list.getListSize() == 0;
            }
        }

        private class CompleteList {
            /**
             * There are 32 list heads, one per priority 0 to 31, indexed by the post's priority.
             */
            EvsListHead[] list;

            CompleteList() {
                list = new EvsListHead[32];
                for (int i = 0; i < list.length; i++) list[i] = EvsListHead.create();
            }

            final void add(WritePost post) {
                // The bucket is chosen by the post's priority, and the completion event is created
                // with that same priority.
                list[post.priority].append(post);
            }

            final void remove(WritePost post) {
                post.remove();
            }

            /**
             * Only the bucket matching the event's priority is searched. post ends as null when
             * the scan runs off the end, so the return value tells whether a match was removed.
             */
            final boolean remove(EvsDispatcherEvent event) {
                SysListElement post;
                for (post =  list[event.getPriority()]; (post = post.getNext()) != null;) {
                    if (event == ((WritePost) post).event) {
                        post.remove();
                        break;
                    }
                }
                return (post != null);
            }

            /**
             * All 32 buckets are scanned because only the buffer list is known here, not its
             * priority.
             */
            final WritePost lookup(EvsIOBufList iobufList) {
                SysListElement post;
                for (int iim = 0; iim < list.length; iim++) {
                    post = list[iim];
                    while ((post = post.getNext()) != null) if (iobufList == ((WritePost) post).iobufList) return (WritePost) post;
                }
                return null;
            }

            final boolean isEmpty() {
                int iim = 0;
                // The loop stops at the first non-empty bucket, so the result is true only when
                // the index reaches the end of all 32.
                for (; iim < list.length && list[iim].getListSize() <= 0; iim++);
                return iim == list.length;
            }
        }

        private class BufferArray extends INwLink.WriteBufferArray {
            /**
             * The number of bytes in the array not yet written; writePostInternalCore lowers it
             * after each link write.
             */
            int bytesPending;

            final boolean isSet() {
                return array != null;
            }

            /**
             * The array is sized from bufferCount and filled with the ByteBuffers of every pending
             * post in order. Posts that are not yet initialized get their total from the readable
             * bytes of their buffers. Posts that are already initialized keep their earlier total,
             * so bytes credited to them before still count against it.
             */
            final void set(PendingList pendingList) {
                // We either Set or Reset.
                //
                if (checked && array != null) throw new InternalError("Array initialize when non-null");
                int arrayIndex = 0;
                array = new ByteBuffer[pendingList.bufferCount];
                offset = 0;
                bytesPending = 0;
                SysListElement post = pendingList.list;
                while ((post = post.getNext()) != null) {
                    boolean postInit = (((WritePost) post).bytesTotal == -1);
                    // Incrementing by 0 turns -1 into 0, so a post with an empty buffer list
                    // becomes an initialized zero-length post.
                    if (postInit) ((WritePost) post).incrementBytesTotal(0);
                    if (trace.debug) trace.debugln("Setting array - post=" + post);
                    SysListElement iobuf = ((WritePost) post).iobufList.getBufferList();
                    while ((iobuf = iobuf.getNext()) != null) {
                        // Only the bytes between position and limit count; for example, position
                        // 10 and limit 60 give 50 bytes.
                        int dataLen = ((EvsIOBuf) iobuf).getLimit() - ((EvsIOBuf) iobuf).getPos();
                        array[arrayIndex++] = ((EvsIOBuf) iobuf).getBuffer();
                        bytesPending = bytesPending + dataLen;
                        if (postInit) ((WritePost) post).incrementBytesTotal(dataLen);
                    }
                }
            }

            final void decrementBytesPending(int bytesWritten) {
                bytesPending = bytesPending - bytesWritten;
            }

            final void reset() {
                // A null array makes isSet false, so the next core run rebuilds the array from the
                // pending list.
                array = null;
                offset = 0;
                bytesPending = 0;
            }
        }
    }


    /*
     *  +=====================================================================+
     *  |                             POST OBJECTS                            |
     *  +=====================================================================+
     */
    private abstract class Post extends EvsListElement {
        /**
         * active guards the single outstanding connect, accept or read post. WritePost activates
         * itself in its constructor. Posts extend EvsListElement so that write posts can be linked
         * into the pending and complete lists.
         */
        boolean active;
        EvsDispatcher dispatcher;
        byte priority;
        IEvsPortEventHandler handler;
        EvsDispatcherEvent event;
        Object data;

        /**
         * Clearing event marks that no completion has been built yet; the cancel logic relies on
         * this to tell a ready-event state from a completion state.
         */
        final void activate(EvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler, Object data) {
            active = true;
            this.dispatcher = dispatcher;
            this.priority = priority;
            this.handler = handler;
            this.data = data;
            this.event = null;
        }

        /**
         * Clears every reference the post holds so that the next activation starts fresh.
         */
        void deactivate() {
            active = false;
            dispatcher = null;
            handler = null;
            data = null;
            event = null;
            priority = 0;
        }

        abstract void prepareCompletionEvent();
    }

    private class ConnectAcceptPost extends Post {
        boolean isConnect;

        ConnectAcceptPost(boolean isConnect) {
            this.isConnect = isConnect;
        }

        /**
         * The completion uses port event type 2 for connect and 3 for accept, and carries the
         * post's dispatcher, priority, handler and data.
         */
        final void prepareCompletionEvent() {
            event = EvsNetworkPortPortEvent.create(isConnect ? 2 : 3,
                                                   EvsNetworkPort.this, dispatcher, priority, handler, data);
        }

        /**
         * For a connect the port passed is this port itself. For an accept it is the newly
         * accepted port, or null when the accept failed or would wait.
         */
        final void prepareCompletionEvent(IEvsNetworkPort port, EEvsIOException status) {
            prepareCompletionEvent();
            ((EvsNetworkPortPortEvent)event).setNetworkPort(port);
            ((EvsNetworkPortPortEvent)event).setStatus(status);
        }

        /**
         * The event that is already built is relabelled rather than replaced, so the copy queued
         * on the dispatcher reports the cancellation.
         */
        final void cancelCompletionEvent() {
            ((EvsNetworkPortPortEvent)event).setStatus(new EEvsIOCancelledException(isConnect ? "connect" : "accept"));
            // A cancelled accept hands out no port.
            //
            if (!isConnect) ((EvsNetworkPortPortEvent)event).setNetworkPort(null);
        }
    }

    private class ConnectPost extends ConnectAcceptPost {
        ConnectPost() {
            super(true);
        }
    }

    private class AcceptPost extends ConnectAcceptPost {
        AcceptPost() {
            super(false);
        }
    }

    private class ReadPost extends Post {
        /**
         * The buffer the active read fills; readCancel compares against it to find the post.
         */
        EvsIOBuf iobuf;

        final void activate(EvsIOBuf iobuf, EvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler, Object data) {
            super.activate(dispatcher, priority, handler, data);
            this.iobuf = iobuf;
        }

        /**
         * Also drops the buffer, so that a later readCancel with the old buffer is reported as not
         * pending.
         */
        void deactivate() {
            super.deactivate();
            this.iobuf = null;
        }

        final void prepareCompletionEvent() {
            // Read completions are data events of type 4 that carry the posted buffer.
            event = EvsNetworkPortDataEvent.create(4, EvsNetworkPort.this, dispatcher, priority, iobuf, handler, data);
        }

        final void prepareCompletionEvent(int bytesRead, EEvsIOException status) {
            prepareCompletionEvent();
            ((EvsNetworkPortDataEvent)event).setBytesTransferred(bytesRead);
            ((EvsNetworkPortDataEvent)event).setStatus(status);
        }

        void cancelCompletionEvent() {
            ((EvsNetworkPortDataEvent)event).setStatus(new EEvsIOCancelledException("read"));
        }
    }

    /**
     * bytesTotal stays -1 until BufferArray.set first covers the post. bytesWritten accumulates
     * across partial writes.
     */
    private class WritePost extends Post {
        EvsIOBufList iobufList;
        int bytesTotal;
        int bytesWritten;

        WritePost(EvsIOBufList iobufList, EvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler, Object data) {
            super.activate(dispatcher, priority, handler, data);
            this.iobufList = iobufList;
            this.bytesTotal = -1;
        }

        final boolean isInitialized() {
            return (bytesTotal != - 1);
        }

        final int bytesRemaining() {
            // Example: a total of 150 with 40 written leaves 110. Asking before the total is known
            // is an internal error.
            if (bytesTotal == -1) throw new InternalError("Bytes remaining called for an uninitialized write post!");
            return bytesTotal - bytesWritten;
        }

        final void incrementBytesTotal(int dataLen) {
            // The first increment replaces the -1 marker with 0, so the total only sums real
            // lengths.
            if (bytesTotal == -1) bytesTotal = 0;
            bytesTotal = bytesTotal + dataLen;
            if (trace.debug) trace.debugln("Post " + this + " bytes total incremented to " + bytesTotal);
        }

        final void resetBytesWritten() {
            bytesWritten = 0;
            if (trace.debug) trace.debugln("Post " + this + " bytes written reset");
        }

        final void incrementBytesWritten(int dataLen) {
            bytesWritten = bytesWritten + dataLen;
            if (trace.debug) trace.debugln("Post " + this + " bytes written incremented to " + bytesWritten);
        }

        final void prepareCompletionEvent() {
            // Write completions are data events of type 5 that carry the whole buffer list.
            event = EvsNetworkPortDataEvent.create(5, EvsNetworkPort.this, dispatcher, priority, iobufList, handler, data);
        }

        final void prepareCompletionEvent(EEvsIOException status) {
            prepareCompletionEvent();
            ((EvsNetworkPortDataEvent)event).setBytesTransferred(bytesWritten);
            ((EvsNetworkPortDataEvent)event).setStatus(status);
        }

        final void cancelCompletionEvent() {
            ((EvsNetworkPortDataEvent)event).setStatus(new EEvsIOCancelledException("write"));
        }
    }


    /*
     *  +=====================================================================+
     *  |                             STATISTICS                            |
     *  +=====================================================================+
     */
    private class Statistics extends SysStatistics implements IEvsNetworkPortStatistics {
        /**
         * Figures are formatted with at most two fraction digits.
         */
        private NumberFormat format = NumberFormat.getInstance();
        private long startTime;
        private long deltaStartTime;
        private long numBitsWrittenLast;
        private long numBitsReadLast;
        long numBitsWritten;
        long numBitsRead;

        private Statistics(boolean threaded) {
            format.setMaximumFractionDigits(2);
        }

        /**
         * Both the start time and the last-dump time begin now, and the counters at this moment
         * become the baseline for the first interval.
         */
        protected final void init() {
            deltaStartTime = startTime = System.currentTimeMillis();
            numBitsWrittenLast = numBitsWritten;
            numBitsReadLast =  numBitsRead;
        }

        /**
         * Every figure uses long integer division, so the "M" values are whole multiples of
         * 1024*1024 bits. For example, 20971520 bits written over 10000 ms gives 20M since start
         * and a rate of 20971520*1000/10000/1048576 = 2M per second.
         */
        protected final void dump() {
            long endTime = System.currentTimeMillis();
            long numBitsWrittenNow = numBitsWritten;
            long numBitsReadNow = numBitsRead;
            long epsilonT = (endTime - startTime);
            long deltaT = (endTime - deltaStartTime);
            String numBitsWrittenSinceStart = format.format(numBitsWrittenNow/(1024*1024)) + "M";
            String numBitsWrittenSinceLast = format.format((numBitsWrittenNow - numBitsWrittenLast)/(1024*1024) ) + "M";
            String writeMbpsSinceStart = format.format(((numBitsWrittenNow * 1000)/ epsilonT)/(1024*1024)) + "M";
            String writeMbpsSinceLast = format.format((((numBitsWrittenNow - numBitsWrittenLast) * 1000)/deltaT)/(1024*1024)) + "M";
            String numBitsReadSinceStart = format.format(numBitsReadNow/(1024*1024)) + "M";
            String numBitsReadSinceLast = format.format((numBitsReadNow - numBitsReadLast)/(1024*1024) ) + "M";
            String readMbpsSinceStart = format.format(((numBitsReadNow * 1000)/ epsilonT)/(1024*1024)) + "M";
            String readMbpsSinceLast = format.format((((numBitsReadNow - numBitsReadLast) * 1000)/deltaT)/(1024*1024)) + "M";

            // The baselines move forward, so the next "since last" figures cover only the next
            // interval.
            deltaStartTime = endTime;
            numBitsWrittenLast = numBitsWrittenNow;
            numBitsReadLast = numBitsReadNow;

            String stats = "[" +  EvsNetworkPort.this + " STATS] DT=" + deltaT + "\n";
            stats += " Read{" + numBitsReadSinceStart + "(" + numBitsReadSinceLast + ") " + readMbpsSinceStart + "(" + readMbpsSinceLast + ")}";
            stats += " Write{" + numBitsWrittenSinceStart + "(" + numBitsWrittenSinceLast + ") " + writeMbpsSinceStart + "(" + writeMbpsSinceLast + ")}\n";

            // The report is written through the port's trace, which prints it with level -1.
            EvsNetworkPort.this.trace.out(stats, -1);
        }
    }


    /*
     *  +=====================================================================+
     *  |                           IOCTL METHODS                             |
     *  +=====================================================================+
     */
    /*
     *  #                          IOCTL HELPER METHODS
     */
    private Object ioctlInternal(String command, Object arg) throws ESysIoctlException, EEvsIOException {
        // Commands are forwarded only when the link itself supports ioctl. ESysIoctlException
        // passes through unchanged, while any other exception is wrapped as
        // EEvsIOException("ioctl").
        if (link instanceof ISysIoctl) {
            try {
                return ((ISysIoctl)link).ioctl(command, arg);
            } catch (ESysIoctlException x) {
                throw x;
            } catch (Exception x) {
                throw new EEvsIOException("ioctl", x);
            }
        } else {
            throw new ESysIoctlException("command not supported");
        }
    }

    /*
     *  #                          IOCTL INTERFACE
     */
    public final Object ioctl(String command, Object arg) throws ESysIoctlException, EEvsIOException {
        // In threaded mode ioctl locks the port object itself, not one of the operation contexts.
        if (threaded) {
            synchronized(this) { return ioctlInternal(command, arg); }
        } else {
            return ioctlInternal(command, arg);
        }
    }
}
