package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.sys.SysConfig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * This connector thread attempts to connect connections scheduled to be
 * connected from IOMultiNetworkConnectionActive classes. IOMultiNetworkConnections
 * attempting a connection will use the services of this class.
 * <p>
 * Multi-connections attempting a connection will register with the connector
 * and then schedule a connection to be made. When there is nothing left to
 * connect a multi-connection de-registers with the connector.
 * <p>
 * The connector thread is lazy in attempting the connections:
 * <ul>
 *     <li> it is only started (lazily) when the first multi-connection registers
 *     <li> it is only stopped (lazily) when the last multi-connection de-registers
 *     <li> it is only waked (lazily) on every 1 second.
 * </ul>
 * Thus thread start/stop quite infrequently and only does some limited work
 * every 1 second. It'll never busy wait.
 */
final class IOMultiNetworkConnectionActiveConnector extends IOObject
implements Runnable {

  /**
   * Set of registered multi-connections. If a multi-connection is registered
   * with the connector it means it has at least one connection that it would
   * like the connector to establish (somehow).
   * <p>
   * The set MUST be locked BEFORE the schedule list.
   */
  private HashSet registeredMultiConnections = new HashSet();

  /**
   * Schedule list of objects containing a multi-connection, a connection and
   * a countdown till the next connect attempt. The connector will shuffle
   * around this list updating the countdown on each element and then attempting
   * a connect.
   * <p>
   * The set MUST be locked AFTER the registered multi-connections.
   */
  private LinkedHashSet scheduleList = new LinkedHashSet();

  /**
   * Singleton reference. There can be only one instance of this class or else
   * unpredictable results.
   */
  private static IOMultiNetworkConnectionActiveConnector instance = null;

  /**
   * Reference to the running thread.
   */
  private Thread thread = null;

  /**
   * Flag indicating the thread is running.
   */
  private volatile boolean flgRunning;

  /**
   * The schedule element class holds the details of the next connection
   * to be made for a multi-connection: the connection descriptor, a pointer
   * to the next Connection instance to be connected and the reconnct period
   * in seconds.
   */
  private final class ScheduleListElement {
    final IOMultiNetworkConnectionActive multiConnection;
    final IOMultiNetworkConnectionActive.Connection connection;
    final int reconnectInterval;
    int countdown;
    boolean suspended;

    /**
     * Constructs a new ScheduleListElement instance.
     * @param       multiConnection     multiConnection
     * @param       connection          connection
     * @param       reconnectInterval   reconnect interval
     */
    ScheduleListElement(IOMultiNetworkConnectionActive multiConnection,
                        IOMultiNetworkConnectionActive.Connection connection,
                        int reconnectInterval) {
      this.multiConnection = multiConnection;
      this.connection = connection;
      this.reconnectInterval = reconnectInterval;
      // The first attempt comes after reconnectInterval one-second ticks, e.g. 5 gives a first try
      // about 5 seconds after scheduling, not at once.
      this.countdown = reconnectInterval;
      suspended = false;
    }

    /**
     * A schedule element maps to a connection instance (which is one to one).
     * @return      string representaion (from connection)
     */
    public final String toString() {
      return connection.toString();
    }

    /**
     * A schedule element maps to a connection instance (which is one to one).
     * @return      true if same elements, false otherwise
     */
    public final boolean equals(Object o) {
      // Equality is identity of the connection only, so scheduling the same connection again while
      // it is listed leaves the existing element and its countdown untouched. The cast throws
      // ClassCastException for any other type.
      return ((ScheduleListElement)o).connection == this.connection;
    }

    /**
     * A schedule element maps to a connection instance (which is one to one).
     * @return      hash code (from connection instance)
     */
    public final int hashCode() {
      // Must agree with equals: both rest on the connection alone.
      return connection.hashCode();
    }

  }


  /**
   * Constructor (singleton).
   */
  private IOMultiNetworkConnectionActiveConnector() {
    // Trace level comes from the bb.io.multi.trace property, read once when the singleton is
    // built.
    trace.updateLevelFromProperty(SysConfig.getProperties(), 
                                    "bb.io.multi.trace");
  }


  /**
   * Start the thread.
   */
  private void start() { 
    if (thread == null) {
      thread = new Thread(this, "Connector");
      // A daemon thread does not keep the JVM alive on exit.
      thread.setDaemon(true);  // shutdown threads on server exit
      thread.start();
      // make sure we don't return until we're ready to go
      synchronized (this) {
        // Blocks until run() has set flgRunning and notified; interrupts are swallowed so the
        // caller never returns before the thread is live.
        while (flgRunning != true) {
          try {
            wait();
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }

  /**
   * Stop the thread.
   */
  private void stop() { 
    if (thread != null) {
      // Clear the flag before interrupting so the loop sees false whether it wakes from sleep or
      // finishes a pass.
      flgRunning = false;
      thread.interrupt();
      // Interrupts of the caller are ignored until the connector thread has exited, so a later
      // start() never overlaps an old thread.
      while (true) {
        try {
          thread.join();
        } catch (InterruptedException ie) {
          continue;  // keep trying to make sure it exits
        }
        break;
      }
      thread = null;
    }
  }


  /**
   * Get reference to the singleton.
   * @return      reference
   */
  static IOMultiNetworkConnectionActiveConnector getInstance() {
    // Not synchronized: two threads calling here at once on first use could each build an
    // instance.
    if (instance == null) {
      instance = new IOMultiNetworkConnectionActiveConnector();
    }
    return instance;
  }


  /**
   * Register a new multiConnection.
   * @param       multiConnection     multiConnection
   */
  final void register(IOMultiNetworkConnectionActive multiConnection) {
    if (trace.debug) {
      trace.debugln(multiConnection + " is registering...");
    }

    // start() runs while holding this lock, so a concurrent unregister cannot stop the thread
    // between the empty check and the add.
    synchronized (registeredMultiConnections) {
      if (registeredMultiConnections.isEmpty()) {
        trace.outln("Starting connector thread...", 4);
        start();
      }
      registeredMultiConnections.add(multiConnection);
    }
  }

  /**
   * Add a new schedule for a connection. The next connection to be made by
   * that connection will be scheduled to be connected some time in the
   * future.
   * @param       multiConnection     multiConnection
   * @param       connection          connection
   * @param       reconnectInterval   reconnect interval in seconds
   * @throw       InternalError       the specified multi-connection is not
   *                                  registered.
   */
  final void schedule(IOMultiNetworkConnectionActive multiConnection,
                      IOMultiNetworkConnectionActive.Connection connection,
                      int reconnectInterval) {

    // Lock order is registeredMultiConnections then scheduleList, matching unregister; taking them
    // the other way round could deadlock.
    synchronized (registeredMultiConnections) {
      trace.outln("Scheduling reconnect (retry="+reconnectInterval+" seconds) "+
                  "for "+connection+"...", 4);

      // Only registered multi-connections may schedule, which keeps the thread running while any
      // element is in the list.
      if (!registeredMultiConnections.contains(multiConnection)) {
        throw new InternalError("Request to schedule a reconnect by an "+
                                "unregistsred multi-connection");
      }

      synchronized (scheduleList) {
        // Duplicates by connection are dropped by the set (see equals).
        scheduleList.add (new ScheduleListElement(multiConnection, 
                                                  connection, 
                                                  reconnectInterval));
      }
    }
  }

  /**
   * Send an event to the connector so that any connection attempts on 
   * behalf of connections belonging to the specified multi-connection are
   * temporarily suspended.
   * @param       multiConnection     multiConnection
   */
  final void suspend(IOMultiNetworkConnectionActive
                 multiConnection) {
    if (trace.debug) {
      trace.debugln(multiConnection + " is suspending...");
    }

    // Only the schedule list lock is taken; suspension affects elements already listed, and
    // anything scheduled afterwards starts unsuspended.
    synchronized (scheduleList) {
      Iterator ln = scheduleList.iterator();
      while (ln.hasNext()) {
        ScheduleListElement slElem = (ScheduleListElement)ln.next();
        if (slElem.multiConnection == multiConnection) {
          if (trace.debug) {
            trace.debugln("Suspending " + slElem + " in schedule list");
          }
          // A suspended element's countdown is frozen, not reset, and continues from where it
          // stopped on resume.
          slElem.suspended = true;
        }
      }
    }
  }

  /**
   * Send an event to the connector so that any connection attempts on 
   * behalf of connections belonging to the specified multi-connection are
   * resumed/re-activated.
   * @param       multiConnection     multiConnection
   * @see         suspend
   */
  final void resume(IOMultiNetworkConnectionActive
                 multiConnection) {
    if (trace.debug) {
      trace.debugln(multiConnection + " is resuming...");
    }

    synchronized (scheduleList) {
      Iterator ln = scheduleList.iterator();
      while (ln.hasNext()) {
        ScheduleListElement slElem = (ScheduleListElement)ln.next();
        if (slElem.multiConnection == multiConnection) {
          if (trace.debug) {
            trace.debugln("Resuming " + slElem + " in schedule list");
          }
          slElem.suspended = false;
        }
      }
    }
  }

  /**
   * Unregister a multi-connection. This is probably called cause the MC
   * has nothing left to schedule at some time in the future.
   * @param       multiConnection     multiConnection
   */
  final void unregister(IOMultiNetworkConnectionActive
                 multiConnection) {
    if (trace.debug) {
      trace.debugln(multiConnection + " is deregistering...");
    }

    // Holding the registration lock throughout keeps schedule() from adding elements for this
    // multi-connection mid-removal.
    synchronized (registeredMultiConnections) {

      // remove if still in elements from schedule list
      synchronized (scheduleList) {
        Iterator ln = scheduleList.iterator();
        while (ln.hasNext()) {
          ScheduleListElement slElem = (ScheduleListElement)ln.next();
          if (slElem.multiConnection == multiConnection) {
            if (trace.debug) {
              trace.debugln("Removing " + slElem + " from schedule list");
            }
            // Removal through the iterator avoids ConcurrentModificationException on the
            // LinkedHashSet.
            ln.remove();
          }
        }
      }

      // deregister
      if (registeredMultiConnections.remove(multiConnection) &&
          registeredMultiConnections.isEmpty()) {
        trace.outln("Stopping connector thread...", 4);
        // stop() joins the thread while both registration locks are held; run() only takes
        // scheduleList, so the join cannot wait on this caller.
        stop();  // last mc unregistered.
      }
    }
  }


  /**
   * The main entry point into the thread of control.
   */
  public final void run() {

    // Pairs with the wait in start(); setting the flag under the monitor prevents a lost wakeup.
    synchronized (this) {
      flgRunning = true;
      notify();
    }

    // every 1000ms we take a lock on scheduleList and iterate through it
    // updating the counters of every entry. 
    //   o if the counter reaches zero we attempt to connect the next entry
    //     and (if successful) add that entry to the multi-connection and 
    //     then remove it from the schedule list.
    //   o if the connect fails we set the counter again to the reconnect
    //     interval.
    while (flgRunning) {
      try {
        // Ticks are roughly one second; the time spent iterating adds to each period, so
        // countdowns are approximate.
        Thread.currentThread().sleep(1000);

        // schedule() and unregister() block on this lock while a connect attempt is running.
        synchronized (scheduleList) {
          Iterator ln = scheduleList.iterator();
          while (ln.hasNext()) {
            ScheduleListElement slElem = (ScheduleListElement)ln.next();
            if (!slElem.suspended) {
              // Decrement then test for exactly zero: an interval of 0 or less goes negative and
              // never fires.
              slElem.countdown--;
              if (trace.debug) {
                trace.debugln("Element "+slElem+" reconnect countdown="+ 
                              slElem.countdown);
              }

              if (slElem.countdown == 0) {
                try {
                  slElem.connection.connect();
                  try {
                    // Only reached if connect() did not throw.
                    slElem.multiConnection.add(slElem.connection.descriptor, 
                                               slElem.connection.ioConnection);
                  } catch (Exception e) {
                    trace.outln("Failed to add connected connection "+
                                slElem.connection + " to multi-connection "+
                                slElem.multiConnection + " - ["+
                                e.getMessage()+ "]. Closing connection.", 4);

                    try {
                      slElem.connection.close();
                    } catch (Exception e1) {
                      trace.outln("Failed to close connected "+
                                  "connection after failed attempt "+
                                  "to add to multi-connection ["+
                                  e1.getMessage()+ "]", 2);
                    }
                  }
                  // Reached on a successful connect even if add failed and the connection was
                  // closed; the element is dropped and not retried.
                  ln.remove();  // got connected - don't do again
                } catch (Exception e) {
                  // schedule the next attempt
                  slElem.countdown = slElem.reconnectInterval;
                }
              }
            } else {
              if (trace.debug) {
                trace.debugln("Element "+slElem+" is suspended. Moving "+
                              "onto next one...");
              }
            }
          }
        }

      } catch (InterruptedException e) {
        // value for flgRunning should determine the next action.
      }
    }

  }

}
