package com.bradetec.mtstorage.replication.ftchannel;

public interface IChannelListener {
  /**
   * error may be null when failure reporting is switched off.
   */
  void connectionDropped(String error);
 
  // Used to report replication connection's life cycle events, like
  // connection is lost, connection is acquired, etc
  void reportEvent(String event, boolean failure);
  
  /**
   * Receives the payload only, with the framing prefix already removed.
   */
  void messageReceived(byte[] message);
}
