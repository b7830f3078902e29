package com.galletro.blackbird.pdu;

/**
   The base class for all exceptions thrown within the PDU package.
**/
public class EPDUException
  extends
    Exception
  {
  /**
   * Carries only a message; subclasses build the text from the offending value.
   */
  public EPDUException(String message)
    { super(message); }
  }
