package com.bradetec.mtstorage.replication.ftchannel;

// Signals a replication failure that retrying will not fix.
public class PermanentException extends Exception {
  /**
   * Wraps a cause so callers can tell it from a retryable IOException.
   */
  public PermanentException(Exception ex) {super(ex);}  
  public PermanentException(String message) {super(message);}  
}
