/*
 * Callback that receives a port event; it is the handler passed to the port post and start
 * methods.
 */
package com.galletro.blackbird.evs;

public interface IEvsPortEventHandler
{
  void handleEvent(IEvsPortEvent event);
}
