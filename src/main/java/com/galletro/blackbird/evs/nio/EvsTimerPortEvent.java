/*
 * Timer-class port event with type 0, created by EvsTimerPort on each start. It publishes
 * getElapsedTime, the dispatch time minus the schedule time; the timer heap sets the schedule time
 * to when the timer was last armed.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPortEvent;

final class EvsTimerPortEvent extends EvsPortEvent implements IEvsTimerPortEvent {

    private EvsTimerPortEvent(EvsPort sink, EvsDispatcher source, byte priority, IEvsPortEventHandler handler, Object data) {
        super(EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_TIMER, 0, sink, source, priority, handler,
                data);
    }

    static EvsTimerPortEvent create(EvsPort sink, EvsDispatcher source, byte priority, IEvsPortEventHandler handler, Object data) {
        return new EvsTimerPortEvent(sink, source, priority, handler, data);
    }

    // Public interface below

    @Override
    public final int getElapsedTime() {
        return super.getElapsedTime();
    }
}
