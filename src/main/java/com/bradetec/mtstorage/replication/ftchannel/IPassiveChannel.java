/*
 * Declares the passive end of a replication channel: after open, accept returns an IActiveChannel
 * that reports to the given listener, and interruptAccept and close stop it.
 */
package com.bradetec.mtstorage.replication.ftchannel;

import java.util.HashMap;

public interface IPassiveChannel {
  
  void open(
    HashMap[] connDesc,
    HashMap   parameters,    
    boolean   isPrimary,
    boolean   reportConnFailures,
    boolean   retryable
  ) 
  throws
    java.io.IOException;
  
  void doNotReportFailure();
    
  IActiveChannel accept(IChannelListener listener) 
  throws 
    java.io.IOException;
    
  void interruptAccept();
  
  void close();
  
  void accepted();
  
}
