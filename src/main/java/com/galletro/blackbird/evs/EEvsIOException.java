/*
 * I/O failure that records which operation failed, together with either the causing exception or a
 * plain reason message.
 */
package com.galletro.blackbird.evs;

public class EEvsIOException
extends EEvsException
{
  private String whatFailed;
  private Exception exception;

  public EEvsIOException(String whatFailed, Exception e) {
    super(e);
    this.exception = e;
    this.whatFailed = whatFailed;
  }

  public EEvsIOException(String whatFailed, String reason) {
    super(reason);
    this.whatFailed = whatFailed;
  }
}
