/*
 * Declares the active end of a replication channel: open it against one or more connection
 * descriptors with a listener, send byte ranges over it, and close it.
 */
package com.bradetec.mtstorage.replication.ftchannel;

import java.util.HashMap;

public interface IActiveChannel {

  void open( 
    HashMap[]        connDesc,
    HashMap          parameters,
    IChannelListener listener,
    boolean          retryable,
    boolean          isPrimary,
	boolean          reportConnFailures
  )
  throws 
    java.io.IOException,
    PermanentException;
  
  void doNotReportFailure();
  
  void send(byte[] message, int off, int len)
  throws java.io.IOException;
  
  void close(boolean earlyClose);
}
