/*
 * Port that turns post calls into DPC port events scheduled on an EvsDispatcher. Post marks the
 * port hot before scheduling. When the event comes back through handleEvent, it is passed to
 * setColdAndDispatch.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsDPCPort;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPort;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;

public final
class EvsDPCPort
extends EvsPort
implements IEvsDPCPort
{

  private EvsDPCPort(boolean threaded)
  {
    super(IEvsPort.PORT_TYPE_DPC, threaded);
  }

  public static IEvsDPCPort create(boolean threaded)
  {
    return new EvsDPCPort(threaded);
  }

  /**
   * The cast requires an EvsPortEvent, which the events created by post always are.
   */
  final void handleEvent(EvsDispatcherEvent event)
  {
    setColdAndDispatch((EvsPortEvent)event);
  }

  /**
   * With checking on, rejects a null dispatcher or handler and any priority outside 0 to 31.
   * Without it, nothing is validated.
   */
  public final void post(IEvsDispatcher dispatcher, byte priority,
                         IEvsPortEventHandler eventHandler,
                         Object eventObject)
  {
    if (checked) {
      if (dispatcher == null) {
        throw new IllegalArgumentException("null dispatcher");
      }
      if (priority < IEvsPortEvent.MINIMUM_EVENT_PRIORITY ||
          priority > IEvsPortEvent.MAXIMUM_EVENT_PRIORITY)
      {
        throw new IllegalArgumentException("Invalid priority");
      }
      if (eventHandler == null) {
        throw new IllegalArgumentException("null event handler");
      }
    }
    // The casts to EvsDispatcher throw ClassCastException for any other IEvsDispatcher
    // implementation.
    setHot();
    ((EvsDispatcher)dispatcher).scheduleUserEvent(
      EvsDPCPortEvent.create(this, (EvsDispatcher)dispatcher, priority,
        eventHandler, eventObject));
  }
}
