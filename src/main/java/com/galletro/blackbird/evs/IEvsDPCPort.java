/*
 * Port through which a handler and a data object are posted to a dispatcher at a chosen priority.
 */
package com.galletro.blackbird.evs;

public interface IEvsDPCPort
extends IEvsPort
{
  void post(IEvsDispatcher dispatcher, byte priority,
            IEvsPortEventHandler eventHandler, Object eventData);
}
