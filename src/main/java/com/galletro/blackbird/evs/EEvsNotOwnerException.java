/*
 * Raised when the calling thread does not own the object it is acting on.
 */
package com.galletro.blackbird.evs;

public class EEvsNotOwnerException
extends EEvsException
{
  public EEvsNotOwnerException() {
    super("Current thread not owner of object");
  }
}
