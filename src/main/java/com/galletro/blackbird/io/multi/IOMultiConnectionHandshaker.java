/*
 * Drives the handshake for a multi-connection as an event-driven state machine running on an EVS
 * dispatcher. The constructor installs its own packet handler, keeps the one it replaced, and
 * posts a START event. The connecting side (request data given) sends a request and waits for a
 * reply. The accepting side waits for a request, passes it to the optional request processor and
 * answers it. Packets, connection errors and timer expiry all feed handshake(), which sends both
 * success and failure into one NOTIFY step; that step stops the timer, restores the saved packet
 * handler and calls the completion handler. doSynchronousHandshake wraps this with a private
 * dispatcher and loops until completion, returning the status, request data and packets read.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.evs.EEvsException;
import com.galletro.blackbird.evs.EEvsNotOwnerException;
import com.galletro.blackbird.evs.EEvsTimeoutException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;
import com.galletro.blackbird.evs.nio.EvsDPCPort;
import com.galletro.blackbird.evs.nio.EvsDispatcher;
import com.galletro.blackbird.evs.nio.EvsTimerPort;
import com.galletro.blackbird.io.EIOConnectionFailedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.sys.SysListElement;
import com.galletro.blackbird.sys.SysListHead;

/**
 * Handshakes on a multiple-connection.
 */
public final class IOMultiConnectionHandshaker
    extends IOMultiObject
{

    /**
     * Handshake request data.
     */
    public static final class HandshakeRequestData
    {

        /**
         * Connection ID of the connection that requests the multi-connection.
         */
        public final String id;

        /**
         * Constructor.
         * @param id connection ID.
         */
        private HandshakeRequestData(String id)
        {
            this.id = id;
        }

        /**
         * Creates a handshake request data.
         * @param id connection ID.
         * @return newly created handshake request data.
         */
        public static HandshakeRequestData create(String id)
        {
            // Factory for callers on the connecting side; the accepting side builds its instance
            // in processRequest from the id read out of the request packet.
            return new HandshakeRequestData(id);
        }

        //--------------------------------------------------------------------
        // java.lang.Object
        //--------------------------------------------------------------------

        /**
         * Returns a string representation of the handshake request data.
         * @return string representation.
         */
        public final String toString()
        {
            return "<id=" + id + ">";
        }

    }

    /**
     * EVS port event handler for asynchronous start event.
     */
    private final class StartEventHandler
        implements IEvsPortEventHandler
    {

        // Inherited from IEvsPortEventHandler.
        public final void handleEvent(IEvsPortEvent event)
        {
            // Runs from the dispatcher after the constructor posts it, and supplies the first
            // event on either side's path.
            handshake(EVENT_START, null);
        }

    }

    /**
     * EVS port event handler for handling timer-timeout.
     */
    private final class TimeoutEventHandler
        implements IEvsPortEventHandler
    {

        // Inherited from IEvsPortEventHandler.
        public final void handleEvent(IEvsPortEvent event)
        {
            // Fires when the timer started in STATE_ACCEPTED or STATE_CONNECTED expires; in the
            // two waiting states this fails the handshake with a timeout exception.
            handshake(EVENT_TIMEOUT, null);
        }

    }

    /**
     * Packet handler associated with the connection for reading connect requests
     * or replies.
     */
    private final class PacketHandler
        implements IIOConnectionPacketHandler
    {

        /**
         * Constructor.
         */
        PacketHandler()
        {
        }

        //--------------------------------------------------------------------
        // Inherited from IIOConnectionPacketHandler
        //--------------------------------------------------------------------

        // See superclass definition.
        public final void handlePacket(EIOException status, IIOPacket packet)
        {
            // A null status means a packet was read; otherwise the connection reported an error,
            // and EVENT_CONN_DOWN rethrows that exception so the handshake fails with it.
            if (status == null)
            {
                handshake(EVENT_PACKET, packet);
            }
            else
            {
                handshake(EVENT_CONN_DOWN, status);
            }
        }

    }

    // Multi-connection I/O handshaker data.
    private final IIOConnection connection;
    private final IEvsDispatcher dispatcher;
    private final IIOMultiConnectionPacketManager packetManager;
    private final IIOMultiConnectionHandshakeRequestProcessor requestProcessor;
    private final IIOMultiConnectionHandshakeCompletionHandler completionHandler;
    /**
     * Handler the connection had before PacketHandler was installed; the NOTIFY step puts it back
     * so later packets go to it again.
     */
    private final IIOConnectionPacketHandler preHandshakePacketHandler;
    private final IEvsTimerPort timer;
    /**
     * Seconds scaled by 1000 in the constructor, e.g. 30 gives 30000, the value passed to
     * timer.start; inputs above 2147483 overflow the int.
     */
    private final int timeout;
    /**
     * Null on the accepting side until a valid request arrives; its value at construction also
     * selects the starting state.
     */
    private HandshakeRequestData requestData;
    /**
     * Index into stateStr; it is set only in the constructor and in handshake().
     */
    private int state;

    // Events.
    private static final int EVENT_START = 0;
    private static final int EVENT_PACKET = 1;
    private static final int EVENT_CONN_DOWN = 2;
    private static final int EVENT_TIMEOUT = 3;
    private static final int EVENT_NOTIFY = 4;
    /**
     * Indexed by the EVENT_ codes for trace and error text, so its order must match their values 0
     * to 4.
     */
    private static final String[] eventStr =
        {
        "START",
        "PACKET",
        "CONN_DOWN",
        "TIMEOUT",
        "NOTIFY"
        };

    // States.
    private static final int STATE_ACCEPTED = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_WAIT_FOR_REQUEST = 2;
    private static final int STATE_WAIT_FOR_REPLY = 3;
    private static final int STATE_DONE = 4;
    private static final int STATE_NOTIFIED = 5;
    /**
     * Indexed by the STATE_ codes, so its order must match their values 0 to 5.
     */
    private static final String[] stateStr =
        {
        "ACCEPTED",
        "CONNECTED",
        "WAIT_REQUEST",
        "WAIT_REPLY",
        "DONE",
        "NOTIFIED"
        };

    /**
     * Constructor.
     */
    private IOMultiConnectionHandshaker(
        IIOConnection connection,
        IEvsDispatcher dispatcher,
        HandshakeRequestData requestData,
        int timeoutSeconds,
        IIOMultiConnectionPacketManager packetManager,
        IIOMultiConnectionHandshakeRequestProcessor requestProcessor,
        IIOMultiConnectionHandshakeCompletionHandler completionHandler)
        throws EIOException
    {
        // Initialize sub-objects.
        this.connection = connection;
        this.dispatcher = dispatcher;
        this.packetManager = packetManager;
        this.requestProcessor = requestProcessor;
        this.completionHandler = completionHandler;
        // Reads the inherited threaded flag; this class relies on the implicit no-argument
        // IOMultiObject constructor, so the flag keeps whatever value the superclass gives it.
        timer = EvsTimerPort.create(threaded);

        // Initialize fields.
        this.timeout = timeoutSeconds * 1000;
        this.requestData = requestData;
        // Null request data marks the accepting side, which starts in STATE_ACCEPTED and waits for
        // a request; non-null data marks the connecting side, which starts in STATE_CONNECTED and
        // sends one.
        state = requestData == null ? STATE_ACCEPTED : STATE_CONNECTED;
        // Installed before START is handled; the handler it replaces is kept so the NOTIFY step
        // can restore it.
        preHandshakePacketHandler =
            this.connection.setPacketHandler(new PacketHandler());
        // START reaches handshake() through the dispatcher via StartEventHandler rather than by a
        // direct call here, so the state machine's first step does not run inside the constructor.
        EvsDPCPort.create(threaded).post(
            dispatcher,
            (byte) 31,
            new StartEventHandler(),
            null);
    }

    /**
     * Sends a connect request to the connection peer. Write failures are ignored.
     */
    private void sendRequest()
        throws Exception
    {
        // Create the packet and write it to the connection.
        IIOPacket packet = packetManager.createHandshakeRequest(requestData.id);
        // A failed write is dropped here; with no reply coming back, the handshake then ends
        // through the timer's TIMEOUT event or a connection-down report.
        try
        {
            connection.write(packet, null, 5);
        }
        catch (Exception e)
        {
            // Ignore!
        }
    }

    /**
     * Processes the specified request packet and sends down a handshake reply to the
     * connection peer.
     */
    private void processRequest(IIOPacket requestPacket)
        throws Exception
    {
        // Check if the packet is a connect request packet. If it is, then reply accordingly. If
        // not, then throw an exception.
        if (packetManager.isHandshakeRequest(requestPacket))
        {
            // Extract request data.
            requestData =
                new HandshakeRequestData(
                    packetManager.getHandshakeRequestId(requestPacket));

            // Invoke application request processor to process the request packet.
            boolean status = true;
            // requestData is already set from the packet's id before the processor runs, so
            // getHandshakeRequestData reports it even when the request is rejected; with no
            // processor these defaults produce a success reply with no description.
            String replyDesc = null;
            Exception failure = null;
            if (requestProcessor != null)
            {
                try
                {
                    // The processor's return value becomes the reply description; if it throws,
                    // the reply carries status false and the exception message, e.g. a processor
                    // rejecting with "unknown id" makes the peer see a failed reply with that
                    // text.
                    replyDesc = requestProcessor.processRequest(connection, requestPacket);
                }
                catch (Exception e)
                {
                    status = false;
                    replyDesc = e.getMessage();
                    failure = e;
                }
            }

            // Create connect reply packet and send it down the connection.
            IIOPacket replyPacket = packetManager.createHandshakeReply(status, replyDesc);
            // The reply is written before the processor's exception is rethrown so the peer learns
            // of the rejection; write failures are ignored here too.
            try
            {
                connection.write(replyPacket, null, 5);
            }
            catch (Exception e)
            {
                // Ignore!
            }
            // Rethrowing sends control to the catch in handshake(), so the local completion
            // handler receives the processor's exception.
            if (failure != null)
            {
                throw failure;
            }
        }
        else
        {
            // A packet that is not a request gets no reply; this exception ends the handshake as a
            // failure.
            throw new Exception("connect request packet " + requestPacket + " is invalid");
        }
    }

    /**
     * Processes the specified reply packet. Returns null if the handshake was
     * successful, or else an exception describing the error.
     */
    private Exception processReply(IIOPacket replyPacket)
        throws Exception
    {
        // Check if the packet is a connect reply packet. If not, then throw an exception.
        if (packetManager.isHandshakeReply(replyPacket))
        {
            // Extract reply data.
            boolean status = packetManager.getHandshakeReplyStatus(replyPacket);
            // A negative reply is returned rather than thrown, so it reaches NOTIFY as the
            // completion status without the "Handshake error" trace; only a packet that is not a
            // reply takes the throwing path.
            if (status)
            {
                return null;
            }
            else
            {
                return new Exception(packetManager.getHandshakeReplyDesc(replyPacket));
            }
        }
        else
        {
            throw new Exception("connect reply packet " + replyPacket + " is invalid");
        }
    }

    /**
     * Handshake state machine.
     */
    private void handshake(int event, Object eventData)
    {
        // Every exception from any state ends up in the catch at the end, including the
        // connection-down and timeout exceptions thrown on purpose below; that catch forces
        // STATE_DONE and notifies with the exception.
        try
        {
            // Debug.
            if (trace.debug)
            {
                trace.debugln(
                    "Handshake state machine [" +
                    stateStr[state] +
                    "," +
                    eventStr[event] +
                    "]");
            }

            // Dispatch.
            switch(state)
            {

                // STATE_ACCEPTED.
                case STATE_ACCEPTED:
                    switch(event)
                    {

                        // EVENT_START.
                        case EVENT_START:

                            // Start the timer and switch to wait-for-request state.
                            timer.start(
                                dispatcher,
                                (byte) 15,
                                timeout,
                                new TimeoutEventHandler(),
                                null);
                            // The accepting side sends nothing; it waits for the peer's request
                            // while the timer runs.
                            state = STATE_WAIT_FOR_REQUEST;
                            break;

                        // Default.
                        default:
                            // Unexpected events become exceptions, which the final catch turns
                            // into a failed completion; the other states' default branches work
                            // the same way.
                            throw new RuntimeException(
                                "Invalid event [" +
                                eventStr[event] +
                                "] for state [" +
                                stateStr[state] +
                                "]");
                    }
                    break;

                // STATE_CONNECTED.
                case STATE_CONNECTED:
                    switch(event)
                    {

                        // EVENT_START.
                        case EVENT_START:

                            // Send the connect request, start the timer and switch to
                            // wait-for-reply state.
                            sendRequest();
                            // The timer is started after the request write; because sendRequest
                            // swallows write errors, this line is reached even when the write
                            // failed.
                            timer.start(
                                dispatcher,
                                (byte) 15,
                                timeout,
                                new TimeoutEventHandler(),
                                null);
                            state = STATE_WAIT_FOR_REPLY;
                            break;

                        // Default.
                        default:
                            throw new RuntimeException(
                                "Invalid event [" +
                                eventStr[event] +
                                "] for state [" +
                                stateStr[state] +
                                "]");
                    }
                    break;

                // STATE_WAIT_FOR_REQUEST.
                case STATE_WAIT_FOR_REQUEST:
                    switch(event)
                    {

                        // EVENT_PACKET
                        case EVENT_PACKET:
                            // A non-request packet or a processor rejection throws here, skipping
                            // the state change and taking the failure path.
                            processRequest((IIOPacket) eventData);
                            // STATE_DONE must be set before the recursive call because only that
                            // state accepts EVENT_NOTIFY.
                            state = STATE_DONE;
                            // The accepting side notifies with null status here; a request the
                            // application processor rejected throws from processRequest instead.
                            handshake(EVENT_NOTIFY, null);
                            break;

                        // EVENT_CONN_DOWN.
                        case EVENT_CONN_DOWN:
                            // The exception delivered by PacketHandler is rethrown so the common
                            // catch reports it as the completion status.
                            throw (EIOException) eventData;

                        // EVENT_TIMEOUT.
                        case EVENT_TIMEOUT:
                            throw new EIOException(
                                "Timed out in waiting for handshake request");

                        // Default.
                        default:
                            throw new RuntimeException(
                                "Invalid event [" +
                                eventStr[event] +
                                "] for state [" +
                                stateStr[state] +
                                "]");
                    }
                    break;

                // STATE_WAIT_FOR_REPLY.
                case STATE_WAIT_FOR_REPLY:
                    switch(event)
                    {

                        // EVENT_PACKET.
                        case EVENT_PACKET:
                            // status is null for an accepted reply, or an exception carrying the
                            // peer's description for a rejected one; either way it goes to NOTIFY.
                            Exception status = processReply((IIOPacket) eventData);
                            state = STATE_DONE;
                            handshake(EVENT_NOTIFY, status);
                            break;

                        // EVENT_CONN_DOWN.
                        case EVENT_CONN_DOWN:
                            throw (EIOException) eventData;

                        // EVENT_TIMEOUT.
                        case EVENT_TIMEOUT:
                            throw new EIOException(
                                "Timed out in waiting for handshake reply");

                        // Default.
                        default:
                            throw new RuntimeException(
                                "Invalid event [" +
                                eventStr[event] +
                                "] for state [" +
                                stateStr[state] +
                                "]");
                    }
                    break;

                // STATE_DONE.
                case STATE_DONE:
                    switch(event)
                    {

                        // EVENT_NOTIFY.
                        case EVENT_NOTIFY:
                            // Failures inside NOTIFY are only traced, never rethrown; reaching the
                            // outer catch would call NOTIFY again.
                            try
                            {

                                // Stop the timer and restore pre-handshake packet handler.
                                timer.stop();
                                try
                                {
                                    // Restores the handler saved in the constructor;
                                    // EIOConnectionFailedException from this call is ignored so
                                    // the completion handler is still called.
                                    connection.setPacketHandler(preHandshakePacketHandler);
                                }
                                catch (EIOConnectionFailedException e)
                                {
                                    // Ignore!
                                }

                                // Notify the completion handler.
                                if (completionHandler != null)
                                {
                                    // Only Exception instances are passed on; null (success) or
                                    // any other object yields a null status.
                                    if (eventData instanceof Exception)
                                    {
                                        completionHandler.onHandshakeComplete(
                                            connection,
                                            (Exception) eventData);
                                    }
                                    else
                                    {
                                        completionHandler.onHandshakeComplete(
                                            connection,
                                            null);
                                    }
                                }
                                // Reached only if the handler returns normally; if it throws, the
                                // inner catch traces it and the state stays STATE_DONE.
                                state = STATE_NOTIFIED;
                            }
                            catch (Exception e)
                            {
                                trace.outln(
                                    "Received exception [" +
                                    e.getMessage() +
                                    "] in processing EVENT_NOTIFY during multi-connection handshake",
                                    2);
                            }
                            break;

                        // Default.
                        default:
                            throw new RuntimeException(
                                "Invalid event [" +
                                eventStr[event] +
                                "] for state [" +
                                stateStr[state] +
                                "]");
                    }
                    break;

                // STATE_NOTIFIED.
                case STATE_NOTIFIED:
                    switch(event)
                    {

                        // Default.
                        default:
                            // No event is accepted after notification: any event here throws, and
                            // the outer catch then resets to STATE_DONE and calls NOTIFY again
                            // with that exception.
                            throw new RuntimeException(
                                "Invalid event [" +
                                eventStr[event] +
                                "] for state [" +
                                stateStr[state] +
                                "]");
                    }

                // Default.
                default:
                    throw new RuntimeException("Invalid state [" + state + "]");
            }
        }
        catch (Exception e)
        {
            trace.outln(
                "Handshake error [" + connection + ", " + e.getMessage() + "]",
                1);
            // Forcing STATE_DONE from whichever state failed lets the NOTIFY case clean up and
            // report e; e.g. a TIMEOUT in STATE_WAIT_FOR_REPLY ends here with the "Timed out in
            // waiting for handshake reply" exception.
            state = STATE_DONE;
            handshake(EVENT_NOTIFY, e);
        }
    }

    /**
     * Creates a multi-connection I/O handshaker.
     */
    public static IOMultiConnectionHandshaker create(
        IIOConnection connection,
        IEvsDispatcher dispatcher,
        HandshakeRequestData requestData,
        int timeoutSeconds,
        IIOMultiConnectionPacketManager packetManager,
        IIOMultiConnectionHandshakeRequestProcessor requestProcessor,
        IIOMultiConnectionHandshakeCompletionHandler completionHandler)
        throws EIOException
    {
        // Construction alone starts the handshake, since the constructor posts the START event.
        return new IOMultiConnectionHandshaker(
            connection,
            dispatcher,
                        requestData,
            timeoutSeconds,
            packetManager,
            requestProcessor,
            completionHandler);
    }

    /**
     * Returns the handshake request data given or accepted during the handshake.
     * The handshake request data object remains valid after the handshake completes.
     * @return handshake request data or null if the handshake has not yet completed yet.
     */
    public final HandshakeRequestData getHandshakeRequestData()
    {
        // Returns the field as it stands: the caller's data on the connecting side from
        // construction on, and on the accepting side null until a request packet has been
        // recognised.
        return requestData;
    }


    // Utility methods.
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Handshake completion data.
     */
    public static final class HandshakeCompletionData
    {

        /**
         * Handshake completion status.
         */
        public final Exception status;

        /**
         * Handshake request data.
         */
        public final HandshakeRequestData requestData;

        /**
         * List of packets read till completion when handshake was done synchronously.
         */
        public final SysListHead packetList;

        /**
         * Constructor.
         * @param status exception or null for successful completion.
         * @param requestData request data.
         * @param packetList list of packets.
         */
        HandshakeCompletionData(
            Exception status,
            HandshakeRequestData requestData,
            SysListHead packetList)
        {
            this.status       = status;
            this.requestData = requestData;
            this.packetList   = packetList;
        }

        //--------------------------------------------------------------------
        // Inherited from java.lang.Object.
        //--------------------------------------------------------------------

        // See class definition.
        public final String toString()
        {
            // packetCount comes from the list's size; doSynchronousHandshake passes its
            // Handshaker's packetList every time it builds this object.
            return "[" +
                (status == null ? "ok" : status.getMessage()) +
                ", " +
                requestData +
                ", " +
                "packetCount=" +
                packetList.getListSize() +
                "]";
        }

    }

    /**
     * Performs handshaking on a multi-connection synchronous.
     */
    public static HandshakeCompletionData doSynchronousHandshake(
        IIOConnection connection,
        HandshakeRequestData requestData,
        int timeout,
        final IIOMultiConnectionHandshakeRequestProcessor requestProcessor,
        final IIOMultiConnectionPacketManager packetManager)
    {
        // Handshaker class.
        final class Handshaker
            extends IOMultiObject
            implements
                IIOMultiConnectionHandshakeCompletionHandler,
                IIOConnectionPacketHandler
        {
        // Data.
            private boolean done;
            /**
             * done is set by onHandshakeComplete and ends the dispatch loop; status holds the
             * completion status or a later read error.
             */
            private Exception status;
            /**
             * Collects each packet passed to handlePacket with a null status; the caller receives
             * it in the completion data.
             */
            private SysListHead packetList = SysListHead.create(null);

            // HandshakeCompletionData doHandshake().
            HandshakeCompletionData doHandshake()
            {
                IEvsDispatcher dispatcher = null;
                IOMultiConnectionHandshaker handshaker = null;
                try
                {
                    try
                    {
                        // Create a dispatcher and start reading on the multi-connection.
                        try
                        {
                            // A newly created dispatcher serves only this handshake, so a "not
                            // owner" error from it is treated below as impossible.
                            dispatcher = EvsDispatcher.create(null, false, null);
                        }
                        catch (Exception e)
                        {
                            throw new EIOException(e);
                        }
                        // Reads are started with this object as packet handler before the
                        // handshaker is created; the handshaker's constructor then installs its
                        // own handler on the connection.
                        connection.read(dispatcher, this);

                        // Create handshaker.
                        handshaker =
                            IOMultiConnectionHandshaker.create(
                                connection,
                                dispatcher,
                                requestData,
                                timeout,
                                packetManager,
                                requestProcessor,
                                this);

                        // Run the dispatcher.
                        while (!done)
                        {
                            // dispatch(-1) waits with no time limit, as the EEvsTimeoutException
                            // handling below relies on; the loop runs until onHandshakeComplete
                            // sets done.
                            dispatcher.dispatch(-1);
                        }
                    }
                    catch (EEvsTimeoutException e)
                    {
                        throw new InternalError(
                            "Received timeout exception from dispatcher when " +
                            "inifinite timeout specified!");
                    }
                    catch (EEvsNotOwnerException e)
                    {
                        throw new InternalError(
                            "Received 'not owner' exception from dispatcher when " +
                            "just created dispatcher!");
                    }
                    catch (EEvsException e)
                    {
                        // Dispatcher or connection errors end the handshake early; request data
                        // comes from the handshaker if it was built, and the finally block still
                        // shuts down the stream and the dispatcher.
                        return new HandshakeCompletionData(
                            new EIOException(e),
                            (handshaker == null ?
                                 null : handshaker.getHandshakeRequestData()),
                            packetList);
                    }
                    catch (EIOException e)
                    {
                        return new HandshakeCompletionData(
                            e,
                            (handshaker == null ?
                                 null : handshaker.getHandshakeRequestData()),
                            packetList);
                    }
                }
                finally
                {
                    // Close dispatcher and stop inbound stream.
                    try
                    {
                        // Stops reading, then keeps dispatching until the connection reports its
                        // inbound stream closed, so the dispatcher stays live while the stream
                        // shuts down and is closed only afterwards.
                        if (connection.isInboundStreamOpen())
                        {
                            connection.read(null, null);
                            while (connection.isInboundStreamOpen())
                            {
                                dispatcher.dispatch(-1);
                            }
                        }
                    }
                    catch (EIOInboundStreamClosedException e)
                    {
                        // Ignore!
                    }
                    catch (Exception e)
                    {
                        trace.outln(
                            "Failure in closing connection inbound stream " +
                            "after handshake completion [" +
                            e.getMessage() +
                            "]. Ignoring.",
                            2);
                    }
                    try
                    {
                        // Closed last, after the inbound-stream loop that still needs it.
                        dispatcher.close();
                    }
                    catch (Exception e)
                    {
                        trace.outln(
                            "Failure in closing dispatcher after handshake completion [" +
                            e.getMessage() +
                            "]. Ignoring.",
                            2);
                    }
                }

                // Return.
                return
                    new HandshakeCompletionData(
                        status,
                        handshaker.getHandshakeRequestData(),
                        packetList);
            }

            //----------------------------------------------------------------
            // IIOMultiConnectionHandshakeCompletionHandler.
            //----------------------------------------------------------------

            // Inherited from superclass.
            public final void onHandshakeComplete(
                    IIOConnection connection, Exception status)
            {
                // Setting done lets the loop in doHandshake exit once the current dispatch call
                // returns.
                done = true;
                this.status = status;
            }

            //----------------------------------------------------------------
            // IIOConnectionPacketHandler.
            //----------------------------------------------------------------

            // Inherited from superclass.
            public final void handlePacket(EIOException status, IIOPacket packet)
            {
                if (trace.debug)
                {
                    trace.debugln(
                        "SyncHandshaker: Received packet [status=" +
                        (status == null ? "null" : status.getMessage()) +
                        " packet=" +
                        packet +
                        "]");
                }
                if (status == null)
                {
                    // Packets must be SysListElement instances, because they are cast to that type
                    // before being appended.
                    packetList.append((SysListElement) packet);
                }
                else
                {
                    // A read error overwrites status, so an error arriving after
                    // onHandshakeComplete replaces the completion status that doHandshake returns.
                    this.status = status;
                }
            }

        }

        // Perform handshake and return.
        return new Handshaker().doHandshake();
    }

}
