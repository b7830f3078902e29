/*
 * Runs a ping/pong state machine over one network connection. When started with a positive
 * interval and a packet manager, the request/reply timer drives the cycle: send a ping request,
 * wait for a reply, then wait for the next request time. Incoming packets pass through
 * handlePacket, which consumes ping requests and replies and forwards everything else to the
 * connection. Start, stop, received packets and both timer expiries all go through
 * handlePingEvent, which switches on the current state and the event. Requests and replies are
 * written without blocking, and a short flush timer keeps flushing until the data is out. Any I/O
 * failure, including a missing reply, stops both timers and fails the connection.
 */
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;
import com.galletro.blackbird.evs.nio.EvsTimerPort;
import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOConnectionFailedException;
import com.galletro.blackbird.io.EIOConnectionNotConnectedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.sys.SysConfig;

// Think of this as ping-pong manager. This object plays ping to send ping
// requests and does the pong part to respond to ping requests.

final class IONetworkConnectionPingManager extends IOObject
{
  //////////////////////////////////////////////////
  // State machine states and events
  //////////////////////////////////////////////////

  private static final int STATE_STOPPED                = 0;
  /**
   * Pinging is active and the next request goes out when the request/reply timer expires.
   */
  private static final int STATE_REQUEST_TIMER_EXPIRY_WAIT   = 1;
  /**
   * A request has been sent, so the next request/reply timer expiry counts as a reply timeout.
   */
  private static final int STATE_REPLY_TIMER_EXPIRY_WAIT     = 2;

  /**
   * Events for handlePingEvent: the data is the dispatcher for START, the received packet for
   * PACKET_RCVD, and null for the others.
   */
  private static final int STATE_EVENT_START            = 0;
  private static final int STATE_EVENT_RR_TIMER_EXPIRED = 1;
  private static final int STATE_EVENT_FLUSH_TIMER_EXPIRED = 2;
  private static final int STATE_EVENT_PACKET_RCVD      = 3;
  private static final int STATE_EVENT_STOP             = 4;

  //////////////////////////////////////////////////
  // Private members
  //////////////////////////////////////////////////

  private final IONetworkConnection connection;
  /**
   * May be null, in which case startPingProcess never leaves STOPPED and handlePacket forwards
   * every packet untouched.
   */
  private final IIONetworkConnectionPingPacketManager pingPacketManager;
  /**
   * Scaled by 1000 before it reaches the timer, so 30 becomes 30000. A value of zero or less
   * disables sending requests.
   */
  private final int interval;
  private final IEvsTimerPort rrTimer;
  /**
   * Retries flushes that did not complete; it is used in every state, including STOPPED, because
   * replies can be sent while this end is not pinging.
   */
  private final IEvsTimerPort flushTimer;

  private IONetworkConnectionInputStream inputStream;
  /**
   * Set only by bind; write and flush delegate to it, so bind must come before either call.
   */
  private IONetworkConnectionOutputStream outputStream;
  /**
   * Saved at START and reused by startFlushTimer.
   */
  private IEvsDispatcher dispatcher;

  private int state;
  /**
   * Post-incremented in sendRequest, so the first request carries 1 and the next carries 2.
   */
  private int sequenceNum;

  //////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////

  IONetworkConnectionPingManager(
    IONetworkConnection connection,
    IIONetworkConnectionPingPacketManager pingPacketManager,
    int interval,
    boolean threaded
  )
  {
    super(threaded);
    this.connection = connection;
    this.pingPacketManager = pingPacketManager;
    this.interval = interval;
    state = STATE_STOPPED;
    sequenceNum = 1;
    rrTimer = EvsTimerPort.create(true);
    flushTimer = EvsTimerPort.create(true);
    // Applied after the two trace properties that the IOObject constructor reads.
    trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.io.ping.trace");
  }

  //////////////////////////////////////////////////
  // Ping state machine
  //////////////////////////////////////////////////

  private void startPingProcess(IEvsDispatcher dispatcher)
  {
    // A non-positive interval or a missing packet manager leaves the state at STOPPED, so incoming
    // ping requests are still answered but no requests are sent. The dispatcher is saved even when
    // ping is disabled, because startFlushTimer reuses it for the replies.
    this.dispatcher = dispatcher;
    if((interval > 0) && (pingPacketManager != null)) {
      trace.outln("Starting ping (interval=" + interval + ").", 4);
      try {
        rrTimer.start(
          dispatcher,
          (byte) 15,
          interval * 1000,
          new RRTimerEventHandler(),
          null
        );
        // The state changes only after the timer has started, so a failed start leaves the manager
        // STOPPED.
        state = STATE_REQUEST_TIMER_EXPIRY_WAIT;
      } catch (EEvsObjectHotException e) {
        throw new InternalError(
          "Exception encountered while starting request/reply timer " +
            "[" + e.getMessage() + "]"
        );
      }
    } else {
      trace.outln(
        "Ping is disabled (interval=" + interval + "). Not starting.",
        4
      );
    }
  }

  // Writes the packet (if any) and flushes; returns whether the flush completed.
  private boolean send(IIOPacket packet) throws EIOException
  {
    // The context records whether the flush finished, and send returns that flag; false means data
    // is still pending.
    IIOConnection.SyncNonBlockingFlushContext context =
      new IIOConnection.SyncNonBlockingFlushContext();
    if(packet != null) {
      connection.write(packet, context, 2);
    }
    // Flushes even when the packet is null, so send(null) just pushes out pending data; the flush
    // timer relies on this.
    connection.flush(context);
    return context.complete;
  }

  private void startFlushTimer()
  {
    try {
      // Runs with a period of 100, much shorter than the ping interval. An EEvsObjectHotException
      // from start is swallowed, so callers get no sign of whether this start took effect.
      flushTimer.start(
        dispatcher,
        (byte) 15,
        100,
        new FlushTimerEventHandler(),
        null
      );
    } catch (EEvsObjectHotException ignored) {
      ;
    }
  }

  private void sendRequest() throws EIOException
  {
    trace.outln("Sending ping request [sno=" +sequenceNum + "].", 4);
    if(!send(pingPacketManager.createPingRequest(sequenceNum++))) {
      // When the flush is incomplete, the flush timer keeps calling send(null) until it reports
      // completion and then stops itself.
      startFlushTimer();
    }
  }

  private void processRequest(IIOPacket packet) throws EIOException
  {
    trace.outln(
      "Received ping request [sno=" +
      pingPacketManager.getPingRequestSno(packet) +
      "]. Sending reply.",
      4
    );
    if(!send(pingPacketManager.createPingReply(packet))) {
      startFlushTimer();
    }
  }

  private void stopPingProcess()
  {
    trace.outln("Stopping ping.", 4);
    // Stops the flush timer too, so any pending flush retry is dropped.
    rrTimer.stop();
    flushTimer.stop();
    state = STATE_STOPPED;
  }

  // Runs the ping state machine for one event. Returns true if the event's
  // packet was consumed by the ping manager.
  private boolean handlePingEvent(int event, Object data)
  {
    // Captured before the switch so trace and error messages show the state the event arrived in,
    // even if a case changes it.
    int s = state;
    boolean handled = false;

    if(trace.debug) {
      trace.debugln(
        "Ping State Machine " +
        "[State=" + s + " Event=" + event + " Data=" + data + "]..."
      );
    }
    try {
      switch(state) {
        case STATE_STOPPED:
          switch(event) {
            case STATE_EVENT_START:
              // A start while already pinging has no case in the other states and raises
              // InternalError.
              startPingProcess((IEvsDispatcher)data);
              break;

            case STATE_EVENT_PACKET_RCVD:
              IIOPacket packet = (IIOPacket)data;
              // The other end may have started pinging first. In that case
              // (1) process the request and send the reply, and
              // (2) don't start the ping process at this end.
              if(pingPacketManager.isPingRequest(packet)) {
                processRequest(packet);
                handled = true;
              }
              break;

            // The flush timer can still be running here after replies were sent while ping was
            // disabled.
            case STATE_EVENT_FLUSH_TIMER_EXPIRED:
              if(send(null)) {
                flushTimer.stop();
              }
              break;

            case STATE_EVENT_STOP:
              // Only the flush timer can be running in this state, because the request/reply timer
              // is never started when staying STOPPED.
              flushTimer.stop();
              break;

            default:
              throw new InternalError(
                "Illegal event for current ping state. " +
                "[State=" + s + " event=" + event + "]"
              );
          }
          break;

        case STATE_REQUEST_TIMER_EXPIRY_WAIT:
          switch(event) {
            case STATE_EVENT_RR_TIMER_EXPIRED:
              // If sendRequest throws, the state stays unchanged and the catch below stops ping
              // and fails the connection.
              sendRequest();
              state = STATE_REPLY_TIMER_EXPIRY_WAIT;
              break;

            case STATE_EVENT_FLUSH_TIMER_EXPIRED:
              if(send(null)) {
                flushTimer.stop();
              }
              break;

            case STATE_EVENT_PACKET_RCVD:
              IIOPacket packet = (IIOPacket)data;
              if(pingPacketManager.isPingRequest(packet)) {
                processRequest(packet);
                handled = true;
              }
              else if(pingPacketManager.isPingReply(packet)) {
                trace.outln(
                  "Received spurious ping reply. Ignoring.",
                  4
                );
                handled = true;
              }
              // Every received packet, ping or not, passes the current time to the request/reply
              // timer's reset.
              rrTimer.reset(System.currentTimeMillis());
              break;

            case STATE_EVENT_STOP:
              stopPingProcess();
              break;

            default:
              throw new InternalError(
                "Illegal event for current ping state. " +
                "[State=" + s + " event=" + event + "]"
              );
          }
          break;

        case STATE_REPLY_TIMER_EXPIRY_WAIT:
          switch(event) {
            case STATE_EVENT_RR_TIMER_EXPIRED:
              trace.outln("Timed out in waiting for ping reply.", 4);
              // The thrown exception is caught below, which stops ping and fails the connection.
              throw new EIOException("timed out in waiting for ping reply");

            case STATE_EVENT_FLUSH_TIMER_EXPIRED:
              if(send(null)) {
                flushTimer.stop();
              }
              break;

            case STATE_EVENT_PACKET_RCVD:
              IIOPacket packet = (IIOPacket)data;
              if(pingPacketManager.isPingRequest(packet)) {
                processRequest(packet);
                handled = true;
              }
              else if(pingPacketManager.isPingReply(packet)) {
                trace.outln(
                  "Received expected ping reply.", 4
                );
                // Returning to this state makes the next timer expiry send the next request.
                state = STATE_REQUEST_TIMER_EXPIRY_WAIT;
                handled = true;
              }
              rrTimer.reset(System.currentTimeMillis());
              break;

            case STATE_EVENT_STOP:
              stopPingProcess();
              break;

            default:
              throw new InternalError(
                "Illegal event for current ping state. " +
                "[State=" + s + " event=" + event + "]"
              );
          }
          break;

        default:
          throw new InternalError ("Illegal ping state. [State=" + s + "]");
      }
    } catch (EIOException e) {
      // On ping failure, first stop pinging, then fail the connection.
      stopPingProcess();
      try {
        // The cause is wrapped, for example as "ping failure <timed out in waiting for ping
        // reply>".
        connection.fail(new EIOException("ping failure <" + e.getMessage() + ">"));
      } catch (EIOConnectionNotConnectedException iie) {
        // A connection that reports not connected or closed at this point is treated as an
        // internal error.
        throw new InternalError(
          "Connection reported as 'not connected' when " +
          "failing connection on ping failure!"
        );
      } catch (EIOConnectionFailedException iie) {
        // A connection that has already failed, or whose inbound stream is closed, needs nothing
        // more.
        ;
      } catch (EIOConnectionClosedException iie) {
        throw new InternalError(
          "Connection reported 'closed' when " +
          "failing connection on ping failure!"
        );
      } catch (EIOInboundStreamClosedException iie) {
        ;
      } catch (EIOException iie) {
        // Any other EIOException is only traced, at level 2.
        trace.outln(
          "Failed to fail connection on ping failure [" +
          iie.getMessage() + "]",
          2
        );
      }
    }
    // Returns true only when a ping request or reply was consumed; all non-packet events return
    // false.
    return handled;
  }

  //////////////////////////////////////////////////
  // Package accessibles
  //////////////////////////////////////////////////

  final void bind(
    IONetworkConnectionInputStream inputStream,
    IONetworkConnectionOutputStream outputStream
  )
  {
    this.inputStream = inputStream;
    this.outputStream = outputStream;
  }

  final IIONetworkConnectionPingPacketManager getPingPacketManager()
  {
    return pingPacketManager;
  }

  final void start(IEvsDispatcher dispatcher)
  {
    // Dispatched even when ping is disabled, so the dispatcher is still recorded for sending
    // replies.
    handlePingEvent(STATE_EVENT_START, dispatcher);
  }

  final boolean write(
    IIOPacket packet, IIOConnection.FlushContext context, int mode
  ) throws EIOException
  {
    return outputStream.write(packet, context, mode);
  }

  final void flush(IIOConnection.FlushContext context) throws EIOException
  {
    outputStream.flush(context);
  }

  final void handlePacket(EIOException exception, IIOPacket packet)
  {
    boolean forward = true;

    // The catch below takes only Exception, so an InternalError from an illegal state or event
    // still reaches the caller.
    try {
      if(exception == null) {
        // note - ping packet manager can be null
        forward = ((pingPacketManager == null) ?
          true : !handlePingEvent(STATE_EVENT_PACKET_RCVD, packet)
        );
      } else {
        // An error from the stream stops ping, and the exception is still forwarded because
        // forward stays true.
        handlePingEvent(STATE_EVENT_STOP, null);
      }
    } catch (Exception ignored) {
    }
    if(forward) {
      connection.handlePacket(exception, packet);
    }
  }

  final void stop()
  {
    handlePingEvent(STATE_EVENT_STOP, null);
  }

  //////////////////////////////////////////////////
  // Private inner classes
  //////////////////////////////////////////////////

  private final class RRTimerEventHandler implements IEvsPortEventHandler
  {
    public void handleEvent(IEvsPortEvent event)
    {
      // Each request/reply timer expiry becomes one state machine event, either sending a request
      // or timing out.
      handlePingEvent(STATE_EVENT_RR_TIMER_EXPIRED, null);
    }
  }

  private final class FlushTimerEventHandler implements IEvsPortEventHandler
  {
    public void handleEvent(IEvsPortEvent event)
    {
      handlePingEvent(STATE_EVENT_FLUSH_TIMER_EXPIRED, null);
    }
  }
}
