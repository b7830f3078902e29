package com.bradetec.mtstorage.replication.ftchannel;

public interface ChannelConstants {
	
  /** The key value for the host name of the current machine in the TCP 
  *  protocol including the TCP & XCVM_EVS
   */
   static final String HOST = "HOST";
   /**
    * Key for the local host value, as distinct from HOST, inside a connection descriptor map.
    */
   static final String MY_HOST = "MY_HOST";

  /** The key value for the port of the current machine in the TCP 
   *  protocol including the TCP & XCVM_EVS
   */
   static final String PORT = "PORT";
  
  /** 
   * The protocol used for connection between active and passive nodes
   */
  static final String PROTOCOL = "PROTOCOL";
  
  /**
   * Key for an address entry in a connection descriptor map.
   */
  static final String ADDR = "ADDR";
  
  /**
   * Key for a connection's weight; descriptors are ordered by it when a channel opens.
   */
  static final String WEIGHT = "WEIGHT";
  
  /** The default host */
  public static final String DFLT_HOST = "localhost";
}
