/*
 * Defines identifiers for connection add and remove events on a multi-connection, and a payload
 * class for each event. The payload constructors are package-private, so only code in this package
 * builds them, while other code reads their public final fields.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.io.IIOConnection;

public final class IOMultiConnectionEvents
{
  //////////////////////////////////////////////////
  // Event identifiers
  //////////////////////////////////////////////////

  public static final int EVENT_CONNECTION_ADD    = 100;
  public static final int EVENT_CONNECTION_REMOVE = 101;

  //////////////////////////////////////////////////
  // Event data structures
  //////////////////////////////////////////////////

  public static final class ConnectionAddEventData
  {
    public final IIOConnection connection;

    ConnectionAddEventData(IIOConnection connection)
    {
      this.connection = connection;
    }
  }

  public static final class ConnectionRemoveEventData
  {
    public final IIOConnection connection;
    /**
     * The exception behind the removal, carried alongside the removed connection.
     */
    public final com.galletro.blackbird.io.EIOException cause;

    ConnectionRemoveEventData(
      IIOConnection connection, com.galletro.blackbird.io.EIOException cause
    )
    {
      this.connection = connection;
      this.cause = cause;
    }
  }
}
