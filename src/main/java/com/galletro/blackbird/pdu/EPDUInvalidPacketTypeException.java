package com.galletro.blackbird.pdu;

/**
   Thrown when attempting to create or transmit an invalid packet type.
**/
public class EPDUInvalidPacketTypeException
  extends
    EPDUException
  {
  /**
   * The message embeds the rejected type number, e.g. "Invalid packet type [16]".
   */
  public EPDUInvalidPacketTypeException(short type)
    { super("Invalid packet type [" + type + "]"); }
  }
