/*
 * Timer port started against a dispatcher with a priority, timeout, handler and data object. It
 * can then be reset with a new long timeout or stopped.
 */
package com.galletro.blackbird.evs;

public interface IEvsTimerPort
extends IEvsPort
{
  void start(IEvsDispatcher dispatcher, byte priority, int timeout,
             IEvsPortEventHandler eventHandler, Object eventObject)
    throws EEvsObjectHotException;
  void reset(long timeout);
  void stop();
}
