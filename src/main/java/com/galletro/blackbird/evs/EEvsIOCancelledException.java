/*
 * Reports that an I/O operation was cancelled, naming the operation involved.
 */
package com.galletro.blackbird.evs;

public class EEvsIOCancelledException
extends EEvsIOException
{
  public EEvsIOCancelledException(String whatFailed) {
    super(whatFailed, "I/O operation cancelled");
  }

}
