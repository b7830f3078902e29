/*
 * Raised when an object is hot, using a fixed message.
 */
package com.galletro.blackbird.evs;

public class EEvsObjectHotException
extends EEvsException
{
  public EEvsObjectHotException() {
    super("Object is hot");
  }
}
