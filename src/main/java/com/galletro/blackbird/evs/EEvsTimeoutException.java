/*
 * Raised when a wait or dispatch runs out of time.
 */
package com.galletro.blackbird.evs;

public class EEvsTimeoutException
extends EEvsException
{
  public EEvsTimeoutException() {
    super("Timed out");
  }
}
