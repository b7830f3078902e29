/*
 * Event object that EvsDPCPort.post creates and hands to the dispatcher's scheduleUserEvent. It is
 * built only through the static create factory, because the constructor is private.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsDPCPortEvent;
import com.galletro.blackbird.evs.IEvsPort;
import com.galletro.blackbird.evs.IEvsPortEventHandler;

final
class EvsDPCPortEvent
extends EvsPortEvent
implements IEvsDPCPortEvent
{
  private EvsDPCPortEvent(EvsPort port, EvsDispatcher dispatcher,
                            byte priority, IEvsPortEventHandler eventHandler,
                            Object eventObject)
  {
    // Passes a leading 0 and the DPC port type constant to EvsPortEvent, along with the caller's
    // port, dispatcher, priority, handler and data unchanged.
    super(0,
          IEvsPort.PORT_TYPE_DPC, port, dispatcher,
          priority, eventHandler, eventObject);
  }

  static EvsDPCPortEvent create(EvsPort port, EvsDispatcher dispatcher,
                                  byte priority, IEvsPortEventHandler eventHandler,
                                  Object eventObject)
  {
    return new EvsDPCPortEvent(port, dispatcher, priority, eventHandler,
                                 eventObject);
  }
}
