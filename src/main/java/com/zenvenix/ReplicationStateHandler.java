package com.zenvenix;

/**
 * The ReplicationStateHandler class receives replication state changes and
 * messages. ObjectStore notifies the application of replication state changes with the <code>newState()</code> method,
 * provides information about a shutdown state with the <code>shutdownState</code> method and reports
 * information using the <code>newMessage()</code> method. The default implementation of ReplicationStateHandler
 * prints messages to System.out; applications can override the methods.
 */
public abstract class ReplicationStateHandler {
  
  /** Integer value constant for an active state. */
  static public final short ACTIVE = 1;

  /** Integer value constant for synchronizing active state. */
  static public final short SYNCHRONIZING_ACTIVE = 2;

  /** Integer value constant for a standby state. */
  static public final short STANDBY = 3;

  /** Integer value constant for a synchronizing standby state. */
  static public final short SYNCHRONIZING_STANDBY = 4;

  /** Integer value constant for a deep synchronizing standby state. */
  static public final short DEEP_SYNCHRONIZING_STANDBY = 5;

  /** Integer value constant for a shutdown state. */
  static public final short SHUTDOWN = 6;

  /** Callback method for a new replication state. <br>
      The default implementation of this method prints the new state to System.out.
      @param state  the value of the new state */
  public void newState(short state) {
    // The state is printed by name; values outside 1 to 6 print as unknown.
    System.out.println("New state " + stateToString(state));
  }

  /** Callback method for the shutdown state. <br>
      The default implementation of this method prints the cause to System.out
      and the stack trace of the exception (if any).
      @param msg      diagnostic message
      @param ex       Exception object (if any) */
  public void shutdownState(String msg,Exception ex) {
    
    // A null message is printed as "unknown" instead of the word null.
    if (msg == null)
      msg = "unknown";
    System.out.println("Shutdown state. Cause: " + msg);
    // The stack trace goes to System.err through printStackTrace, not to System.out.
    if (ex != null)
      ex.printStackTrace();
  }

  /** Callback method for informational and warning messages. <br>
      The default implementation of this method prints the message to System.out */
  public void newMessage(String msg,boolean warning) {
    
    // Null messages are dropped without output.
    if (msg != null)
      System.out.println("Replication message: " + msg + (warning ? "(Warning)" : "(info)"));
  }

  /** Converts a replication state value (a short) into a user level string. */
  public static String 
  stateToString(short state) {
    
    switch (state) {
      case ACTIVE: return "ACTIVE";
      case SYNCHRONIZING_ACTIVE: return "SYNCHRONIZING ACTIVE";
      case STANDBY: return "STANDBY";
      case SYNCHRONIZING_STANDBY: return "SYNCHRONIZING STANDBY";
      case DEEP_SYNCHRONIZING_STANDBY: return "DEEP SYNCHRONIZING STANDBY";
      case SHUTDOWN: return "SHUTDOWN";
      // Any value outside the six constants maps to this text instead of throwing.
      default: return "UNKNOWN REPLICATION STATE";
    }
  }
} // ReplicationStateHandler
