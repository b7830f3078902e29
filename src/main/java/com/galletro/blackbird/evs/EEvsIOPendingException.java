/*
 * Reports that an I/O operation is still pending, naming the operation involved.
 */
package com.galletro.blackbird.evs;

public class EEvsIOPendingException
extends EEvsIOException
{
  public EEvsIOPendingException(String whatFailed) {
    super(whatFailed, "I/O operation still pending");
  }
}
