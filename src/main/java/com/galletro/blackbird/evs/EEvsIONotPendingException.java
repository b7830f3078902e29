/*
 * Reports that no I/O operation of the requested kind is pending.
 */
package com.galletro.blackbird.evs;

public class EEvsIONotPendingException
extends EEvsIOException
{
  public EEvsIONotPendingException(String whatFailed) {
    super(whatFailed, "I/O operation not pending");
  }
}
