/*
 * Keeps one Interest per selectable channel, tying the channel's SelectionKey on a single Selector
 * to at most one dispatcher event per event class. Classes 2, 3, 4 and 5 map to accept, connect,
 * read and write. addInterest registers the channel on first use, ORs in the op bit, stores the
 * event and attaches the Interest to it. removeInterest clears the bit and, once no ops remain,
 * queues the Interest for closing. flushCloseQueue later drops queued entries from the table and
 * cancels their keys; an addInterest before that flush takes the entry back off the queue.
 */
package com.galletro.blackbird.evs.nio;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;

final class EvsChannelInterestHeap
extends EvsObject
{
  /**
   * Every channel is registered with this one selector, so every key made here belongs to it.
   */
  private Selector selector;
  /**
   * Holds open and pending-close interests; entries are removed only by flushCloseQueue.
   */
  private InterestTable interestTable;
  /**
   * Interests whose key has no ops left, waiting for flushCloseQueue to cancel that key.
   */
  private EvsListHead interestCloseQ;

  private EvsChannelInterestHeap(Selector selector)
  {
    this.selector = selector;
    this.interestTable = new InterestTable();
    this.interestCloseQ = EvsListHead.create();
  }

  static EvsChannelInterestHeap create(Selector selector)
  {
    return new EvsChannelInterestHeap(selector);
  }

  /**
   * Records one event on its channel's Interest: class 2 sets OP_ACCEPT, 3 sets OP_CONNECT, 4 sets
   * OP_READ and 5 sets OP_WRITE. With checking on, a second event of a class already recorded
   * throws RuntimeException. With checking off, the OR leaves the bit unchanged and the stored
   * event is replaced.
   */
  final void addInterest(SelectableChannel channel, EvsDispatcherEvent event)
  {
    if (checked) {
      if (channel == null) {
        throw new IllegalArgumentException("Null channel");
      }
      if (event == null) {
        throw new IllegalArgumentException("Null event");
      }
      if (2 != event.getClazz() &&
          3 != event.getClazz() &&
          4 != event.getClazz() &&
          5 != event.getClazz())
      {
        throw new IllegalArgumentException("Invalid event class");
      }
    }

    //
    // See if the provided interest object exists
    //

    Interest interest;
    // The Interest is looked up first in the event's attachment, left by an earlier addInterest,
    // and then in the table. Only if both miss is a new closed Interest created, and it is not yet
    // in the table.
    if ((interest = (Interest)event.getAttachment()) == null) {
      if ((interest = (Interest)interestTable.table.get(channel)) == null) {
        interest = new Interest(channel);
      }
    }
    // An event reused with another channel would carry that channel's Interest as its attachment,
    // which this check rejects.
    if (checked && interest.getChannel() != channel) {
      throw new IllegalArgumentException("Provided event is associated with " +
        "a different channel");
    }

    //
    // If necessary, create a selection key for the interest entry.  Assign the
    // key to the interest.
    //

    if (interest.key == null) {

      // A null key is expected only for a closed Interest: either a new one, or one whose key
      // flushCloseQueue cancelled.
      if (checked && interest.state != Interest.STATE_CLOSED) {
        throw new InternalError("Internal error : Interest key is null for " +
          "non-closed interest!");
      }

      //
      // Channel registration can fail; any failure is reported as a runtime
      // exception.
      //

      try {
        // The channel is registered with an empty op set and the Interest as the key attachment,
        // and the op bit is added below. Registration throws for a channel still in blocking mode,
        // and that failure is reported as a RuntimeException.
        interest.key = channel.register(selector, 0, interest);
      }
      catch (Exception e) {
        throw new RuntimeException("Failed to register channel with selector " +
          "(Exception = " + e + ")");
      }

    }

    //
    // Add the specified event according to the class
    //

    switch (event.getClazz()) {

      // Each case ORs its bit into the key's current ops and then fills the matching slot. For
      // example, ops 1 (READ) plus WRITE (4) gives 5.
      case 2 :
        if (checked && interest.acceptEvent != null) {
          throw new RuntimeException("ACCEPT interest already recorded");
        }
        try {
          // interestOps throws if the key was cancelled or if the channel does not support the op,
          // for example ACCEPT on a socket channel.
          interest.key.interestOps(interest.key.interestOps() |
            SelectionKey.OP_ACCEPT);
        }
        catch (Exception e) {
          throw new RuntimeException("Failed to add ACCEPT interest in " +
            "selection key (Exception = " + e + ")");
        }
        interest.acceptEvent = event;
        break;

      case 3 :
        if (checked && interest.connectEvent != null) {
          throw new RuntimeException("CONNECT interest already recorded");
        }
        try {
          interest.key.interestOps(interest.key.interestOps() |
            SelectionKey.OP_CONNECT);
        }
        catch (Exception e) {
          throw new RuntimeException("Failed to add CONNECT interest in " +
            "selection key (Exception = " + e + ")");
        }
        interest.connectEvent = event;
        break;

      case 4 :
        if (checked && interest.readEvent != null) {
          throw new RuntimeException("READ interest already recorded");
        }
        try {
          interest.key.interestOps(interest.key.interestOps() |
            SelectionKey.OP_READ);
        }
        catch (Exception e) {
          throw new RuntimeException("Failed to add READ interest in " +
            "selection key (Exception = " + e + ")");
        }
        interest.readEvent = event;
        break;

      case 5 :
        if (checked && interest.writeEvent != null) {
          throw new RuntimeException("WRITE interest already recorded");
        }
        try {
          interest.key.interestOps(interest.key.interestOps() |
            SelectionKey.OP_WRITE);
        }
        catch (Exception e) {
          throw new RuntimeException("Failed to add WRITE interest in " +
            "selection key (Exception = " + e + ")");
        }
        interest.writeEvent = event;
        break;

      default :
        // Reached only with checking off, because the checked path rejects every other class
        // earlier.
        throw new Error("Invalid dispatcher event class - " + event.getClazz());
    }

    //
    // A closed interest is inserted into the interest table; an interest that
    // was pending close is taken back off the close queue.
    //

    if (interest.state == Interest.STATE_CLOSED) {
      // A closed Interest enters the table only here, after its key and first op are in place.
      interestTable.table.put(interest.channel, interest);
    }
    else if (interest.state == Interest.STATE_PENDING_CLOSE) {
      // A re-add before the flush takes the Interest off the close queue, so flushCloseQueue will
      // not cancel the key that is back in use.
      interest.remove();
    }

    // The attachment lets later removeInterest and addInterest calls find this Interest without a
    // table lookup.
    event.setAttachment(interest);
    interest.state = Interest.STATE_OPEN;
  }

  /**
   * Counts both open and pending-close interests, because entries leave the table only in
   * flushCloseQueue.
   */
  final int getSize()
  {
    return interestTable.table.size();
  }

  final int getCloseQueueSize()
  {
    return interestCloseQ.getListSize();
  }

  /**
   * Returns true only if the event is the one stored for its class on the Interest attached to it.
   * An event never added, or already removed, changes nothing and returns false. The channel
   * argument is used only for the null check, and the event keeps its attachment.
   */
  final boolean removeInterest(SelectableChannel channel, EvsDispatcherEvent event)
  {
    boolean evAdjust = false;  // indicates if an adjustment was made to the event interest set

    //
    // Verify certain arguments when checked is enabled.
    //

    if (checked) {
      if (channel == null) {
        throw new IllegalArgumentException("Null channel");
      }
      if (event == null) {
        throw new IllegalArgumentException("Null event");
      }
      if (2 != event.getClazz() &&
          3 != event.getClazz() &&
          4 != event.getClazz() &&
          5 != event.getClazz())
      {
        throw new IllegalArgumentException("Invalid event class");
      }
    }

    //
    // Obtain event interest data and verify that the event being removed is in
    // fact one mapped to the selection key associated with the channel.  If
    // this is the case, turn off the associated interest bit in the selection
    // key.  Note that if its not found, no key interest is updated on the
    // selection key and no event adjustment is reported.
    //

    Interest interest;
    // An event with no attachment was never added, so it falls through to return false.
    if ((interest = (Interest)event.getAttachment()) != null) {
      switch (event.getClazz()) {

        case 2 :
          if (interest.acceptEvent == event) {
            try {
              // interestOps throws CancelledKeyException if the key was cancelled elsewhere, for
              // example by closing the channel; this is reported as a RuntimeException.
              interest.key.interestOps(interest.key.interestOps() &
                ~SelectionKey.OP_ACCEPT);
            }
            catch (Exception e) {
              throw new RuntimeException("Failed to remove ACCEPT interest in " +
                "selection key (Exception = " + e + ")");
            }
            interest.acceptEvent = null;
            evAdjust = true;
          }
          break;

        case 3 :
          if (interest.connectEvent == event) {
            try {
              interest.key.interestOps(interest.key.interestOps() &
                ~SelectionKey.OP_CONNECT);
            }
            catch (Exception e) {
              throw new RuntimeException("Failed to remove CONNECT interest in " +
                "selection key (Exception = " + e + ")");
            }
            interest.connectEvent = null;
            evAdjust = true;
          }
          break;

        case 4 :
          if (interest.readEvent == event) {
            try {
              interest.key.interestOps(interest.key.interestOps() &
                ~SelectionKey.OP_READ);
            }
            catch (Exception e) {
              throw new RuntimeException("Failed to remove READ interest in " +
                "selection key (Exception = " + e + ")");
            }
            interest.readEvent = null;
            evAdjust = true;
          }
          break;
      
        case 5 :
          if (interest.writeEvent == event) {
            try {
              // ANDing with the complement clears only this bit. For example, ops 5 (READ|WRITE)
              // without WRITE (4) leaves 1.
              interest.key.interestOps(interest.key.interestOps() &
                ~SelectionKey.OP_WRITE);
            }
            catch (Exception e) {
              throw new RuntimeException("Failed to remove WRITE interest in " +
                "selection key (Exception = " + e + ")");
            }
            interest.writeEvent = null;
            evAdjust = true;
          }
          break;

        default :
          throw new Error("Invalid dispatcher event class - " + event.getClazz());
      }

      //
      // If an adjustment was made and the selection key is now void of
      // interest operation requests, the channel interest object is queued
      // onto the interest close queue, where its selection key is later
      // cancelled by flushCloseQueue.
      //

      if (evAdjust) {
        // Zero ops means every slot is now empty. The key stays registered so that an addInterest
        // before the flush can reuse it.
        if (interest.key.interestOps() == 0) {
          if (checked && (interest.acceptEvent != null ||
            interest.connectEvent != null || interest.readEvent != null ||
            interest.writeEvent != null))
          {
            throw new InternalError("Internal error - interestOps is zero " +
              "while one or more events are scheduled");
          }
          // This can happen only once per open period, since with ops at zero every slot is null
          // and later removes make no adjustment. The Interest stays in the table while queued,
          // which flushCloseQueue relies on.
          interestCloseQ.append(interest);
          interest.state = Interest.STATE_PENDING_CLOSE;
        }

        //
        // Return true if a modification was made to the event interest set.
        //

        return true;
      }
    }

    //
    // Return false if no modification was made to the event interest set.
    //

    return false;
  }

  /**
   * Drains the close queue, throwing InternalError whatever the checked flag is set to. The table
   * removal sits inside the condition and, by short-circuit, runs only for entries that are
   * pending close; it fails the check if it does not return this same Interest. Each entry is then
   * marked closed, unlinked and has its key cancelled and dropped, so a later addInterest
   * registers the channel anew.
   */
  final void flushCloseQueue()
  {
    Interest interest;

    while ((interest = (Interest)interestCloseQ.getNext()) != null) {
      if (interest.state != Interest.STATE_PENDING_CLOSE ||
          interestTable.table.remove(interest.channel) != interest)
      {
        throw new InternalError("Internal error : Interest close queue and " +
          "interest table out of sync!");
      }
      interest.state = Interest.STATE_CLOSED;
      interest.remove();
      // Until the selector's next selection deregisters the cancelled key, registering the same
      // channel with it again throws CancelledKeyException, which addInterest reports as a
      // RuntimeException.
      interest.key.cancel();
      interest.key = null;
    }
  }

  /**
   * Per-channel record, also a list element for the close queue, tying the channel, its key and
   * one event slot per op together. Its state moves from closed to open on add, from open to
   * pending close when the last op is removed, and then to closed on flush or back to open on a
   * re-add.
   */
  class Interest
  extends EvsListElement
  {
    private int state;
    private SelectableChannel channel;
    /**
     * Null before addInterest registers the channel and again after flushCloseQueue cancels the
     * key.
     */
    private SelectionKey key;
    private EvsDispatcherEvent acceptEvent;
    private EvsDispatcherEvent connectEvent;
    private EvsDispatcherEvent readEvent;
    private EvsDispatcherEvent writeEvent;

    static final int STATE_CLOSED = 0;
    static final int STATE_OPEN = 1;
    static final int STATE_PENDING_CLOSE = 2;

    private Interest(SelectableChannel channel)
    {
      this.channel = channel;
      this.state = STATE_CLOSED;
    }

    int getState()
    {
      return state;
    }

    SelectableChannel getChannel()
    {
      return channel;
    }

    /**
     * With checking on, verifies that the stored event and the key's OP_ACCEPT bit agree: a stored
     * event needs the bit set, and no event means no bit. A mismatch throws InternalError.
     */
    EvsDispatcherEvent getAcceptEvent()
    {
      if (checked &&
         ((acceptEvent != null && (key == null || (key.interestOps() & SelectionKey.OP_ACCEPT) == 0)) ||
         (acceptEvent == null && key != null && (key.interestOps() & SelectionKey.OP_ACCEPT) != 0)))
      {
        throw new InternalError("Internal error - interestOps is out of sync with stored events");
      }
      return acceptEvent;
    }

    boolean isAcceptReady()
    {
      // The short-circuit reads the key only when an event is stored; isAcceptable reports the
      // ready set from the last selection.
      return getAcceptEvent() != null && key.isAcceptable();
    }

    EvsDispatcherEvent getConnectEvent()
    {
      // Same consistency check as for accept, applied to OP_CONNECT.
      if (checked &&
         ((connectEvent != null && (key == null || (key.interestOps() & SelectionKey.OP_CONNECT) == 0)) ||
         (connectEvent == null && key != null && (key.interestOps() & SelectionKey.OP_CONNECT) != 0)))
      {
        throw new InternalError("Internal error - interestOps is out of sync with stored events");
      }
      return connectEvent;
    }

    boolean isConnectReady()
    {
      return getConnectEvent() != null && key.isConnectable();
    }

    EvsDispatcherEvent getReadEvent()
    {
      // Same consistency check as for accept, applied to OP_READ.
      if (checked &&
         ((readEvent != null && (key == null || (key.interestOps() & SelectionKey.OP_READ) == 0)) ||
         (readEvent == null && key != null && (key.interestOps() & SelectionKey.OP_READ) != 0)))
      {
        throw new InternalError("Internal error - interestOps is out of sync with stored events");
      }
      return readEvent;
    }

    boolean isReadReady()
    {
      return getReadEvent() != null && key.isReadable();
    }

    EvsDispatcherEvent getWriteEvent()
    {
      // Same consistency check as for accept, applied to OP_WRITE.
      if (checked &&
         ((writeEvent != null && (key == null || (key.interestOps() & SelectionKey.OP_WRITE) == 0)) ||
         (writeEvent == null && key != null && (key.interestOps() & SelectionKey.OP_WRITE) != 0)))
      {
        throw new InternalError("Internal error - interestOps is out of sync with stored events");
      }
      return writeEvent;
    }

    boolean isWriteReady()
    {
      return getWriteEvent() != null && key.isWritable();
    }
  }

  /**
   * Wraps a raw HashMap from SelectableChannel to Interest, so callers cast on get.
   */
  private class InterestTable
  {
    HashMap table;
 
    InterestTable()
    {
      this.table = new HashMap();
    }
  }
}
