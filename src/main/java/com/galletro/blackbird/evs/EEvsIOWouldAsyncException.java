/*
 * Reports that an operation would have had to finish in the background, which the caller
 * prohibited.
 */
package com.galletro.blackbird.evs;

public class EEvsIOWouldAsyncException
extends EEvsIOException
{
  public EEvsIOWouldAsyncException(String whatFailed) {
    super(whatFailed,
          "I/O operation needed to complete in the background " +
          "but user prohibited it");
  }
}
