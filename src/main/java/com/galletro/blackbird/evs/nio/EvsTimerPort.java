/*
 * Runs a single timer for a user through a dispatcher: start creates a timer event, marks the port
 * hot and asks the dispatcher to schedule it; reset rearms it at now plus its interval; stop
 * unschedules it, drops it and marks the port cold. The event field is the port's only state, and
 * a port holding an event is hot. Delivery through handleEvent neither cools the port nor clears
 * the event, so a fired timer stays attached until stop, and starting again first needs stop.
 * Threaded ports serialize these calls on the port's monitor.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;

public final class EvsTimerPort extends EvsPort implements IEvsTimerPort {

    /**
     * Non-null from start until stop; while set, the port reports hot.
     */
    private EvsDispatcherEvent event;

    private EvsTimerPort(boolean threaded) {
        // Timer ports use type 0.
        super(0, threaded);
    }


    private void startInternal(EvsDispatcher dispatcher, byte priority, int interval, IEvsPortEventHandler eventHandler, Object data)
            throws EEvsObjectHotException {
        // A second start while an event exists throws EEvsObjectHotException rather than replacing
        // the running timer.
        if (event == null) {
            if (!isHot()) {
                // Heat is raised before scheduling, so the port already reads hot if the
                // dispatcher delivers the event.
                setHot();
                dispatcher
                        .scheduleTimerEvent(interval, event = EvsTimerPortEvent.create(this, dispatcher, priority, eventHandler, data));
            } else {
                throw new InternalError("Internal error - " + "Port shows to be hot when it should not be!");
            }
        } else {
            throw new EEvsObjectHotException();
        }
    }

    private void resetInternal(long now) {
        // No-op when the port was never started or has been stopped.
        if (event != null) {
            if (!isHot()) {
                throw new InternalError("Internal error - " + "Port shows to be cold when it should not be!");
            }
            // With checks on, only the dispatcher's owner thread may reset or stop, matching the
            // owner check in start.
            if (checked && event.getSource().getOwner() != Thread.currentThread()) {
                throw new RuntimeException("calling thread is not " + "dispatcher owner");
            }
            event.getSource().resetTimerEvent(event, now);
        }
    }

    private void stopInternal() {
        if (event != null) {
            if (!isHot()) {
                throw new InternalError("Internal error - " + "Port shows to be cold when it should not be!");
            }
            if (checked && event.getSource().getOwner() != Thread.currentThread()) {
                throw new RuntimeException("calling thread is not " + "dispatcher owner");
            }
            event.getSource().unscheduleTimerEvent(event);
            // Clearing the event before setCold returns the port to the state start requires.
            event = null;
            setCold();
        }
    }

    public static IEvsTimerPort create(boolean threaded) {
        return new EvsTimerPort(threaded);
    }

    // Overriden methods

    @Override
    final void handleEvent(EvsDispatcherEvent evt) {
        // Passes the event straight to its handler without setCold, so the port remains hot after
        // the timer fires.
        dispatch((EvsPortEvent) evt);
    }

    // Public interface below

    public final void start(IEvsDispatcher dispatcher, byte priority, int interval, IEvsPortEventHandler eventHandler, Object data)
            throws EEvsObjectHotException {
        if (checked) {
            if (dispatcher == null) {
                throw new IllegalArgumentException("null dispatcher");
            }

            if (interval < 0) {
                throw new IllegalArgumentException("interval cannot be less than zero");
            }

            if (priority < EvsDispatcherEvent.MINIMUM_EVENT_PRIORITY || priority > EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY) {
                throw new IllegalArgumentException("Invalid priority");
            }

            if (eventHandler == null) {
                throw new IllegalArgumentException("null event handler");
            }

            if (dispatcher.getOwner() != Thread.currentThread()) {
                throw new IllegalArgumentException("calling thread is not dispatcher owner");
            }
        }

        // Threaded ports lock on this so concurrent start, reset and stop calls see a consistent
        // event field and heat level.
        if (isThreaded()) {
            synchronized (this) {
                startInternal((EvsDispatcher) dispatcher, priority, interval, eventHandler, data);
            }
        } else {
            startInternal((EvsDispatcher) dispatcher, priority, interval, eventHandler, data);
        }
    }

    public final void reset(long now) {
        if (isThreaded()) {
            synchronized (this) {
                resetInternal(now);
            }
        } else {
            resetInternal(now);
        }
    }

    public final void stop() {
        if (isThreaded()) {
            synchronized (this) {
                stopInternal();
            }
        } else {
            stopInternal();
        }
    }
}
