package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.io.EIOException;

/**
 * Events that that can be sent by a multi-network connection.
 */
public final class IOMultiNetworkConnectionEvents {

  /**
   * Event id definitions.
   */
  public static final int EVENT_CONNECTION_CONNECT_FAIL = 300;
  /**
   * IDs 300 to 302 identify multi-network connection events; the payload class matches each ID.
   */
  public static final int EVENT_CONNECTION_UP  = 301;
  public static final int EVENT_CONNECTION_DOWN = 302;


  /**
   * Data returned from a connection up event.
   */
  public static final class ConnectionUpEventData {
    /**
     * Descriptor of the connection that came up.
     */
    public final String descriptor;

    ConnectionUpEventData(String descriptor) {
      this.descriptor = descriptor;
    }
  }

  /**
   * Data returned from a connection down event.
   */
  public static final class ConnectionDownEventData {
    public final String descriptor;
    /**
     * Exception that took the connection down; whether it may be null is up to the sender.
     */
    public final EIOException cause;

    ConnectionDownEventData(String descriptor, EIOException cause) {
      this.descriptor = descriptor;
      this.cause = cause;
    }
  }

  /**
   * Data returned from a connection connect fail event.
   */
  public static final class ConnectionConnectFailEventData {
    public final String descriptor;
    /**
     * Exception from the failed connect attempt.
     */
    public final EIOException cause;

    /**
     * Package-private constructor: only code in this package creates these payloads.
     */
    ConnectionConnectFailEventData(String descriptor, EIOException cause) {
      this.descriptor = descriptor;
      this.cause = cause;
    }
  }

}
