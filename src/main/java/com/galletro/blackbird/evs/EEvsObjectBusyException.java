/*
 * Raised when an object is busy, using a fixed message.
 */
package com.galletro.blackbird.evs;

public class EEvsObjectBusyException
extends EEvsException
{
  public EEvsObjectBusyException() {
    super("Object is busy");
  }
}
