package com.galletro.blackbird.pdu;

/**
   Thrown when attempting to build a packet after making bad assumptions
   about its format and/or content.
**/
public class EPDUPacketFormatException
  extends
    RuntimeException
  {
  /**
   * Unchecked, unlike EPDUException, so callers need not declare it.
   */
  public EPDUPacketFormatException(String message)
    { super(message); }
  }
