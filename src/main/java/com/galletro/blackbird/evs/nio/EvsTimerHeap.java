/*
 * Keeps timer events in a list ordered by next dispatch time, earliest first, and tells the
 * dispatcher how long to wait and which event is due. Each event is bound to its Timer through the
 * event attachment, which is how reset, removal and expiry find the node. getExpired unlinks one
 * due timer per call but leaves it attached, so a later addTimer or resetTimer rearms it with the
 * interval it already had; removeTimer both unlinks it and clears the attachment.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysListElement;

final class EvsTimerHeap extends EvsObject {

    private class Timer extends EvsListElement {

        EvsDispatcherEvent event;
        /**
         * Time the timer was last armed; copied into the event's schedule time when it leaves the
         * list.
         */
        long addTime;
        int interval;
        long nextDispatchTime;

        Timer(int interval, long nextDispatchTime, EvsDispatcherEvent event) {
            this.interval = interval;
            this.nextDispatchTime = nextDispatchTime;
            this.event = event;
        }
    }

    private EvsListHead timerList;

    private EvsTimerHeap() {
        timerList = EvsListHead.create();
    }

    private void addInternal(Timer element, long addTime) {
        // 0 means the caller gave no time, so the current time is used.
        if (addTime == 0) {
            addTime = System.currentTimeMillis();
        }
        SysListElement elem = timerList;
        boolean inserted = false;

        // Linear walk: the new timer goes before the first entry due at the same time or later, so
        // with entries due at 100, 200, 200 a new 200 lands in the second slot.
        while ((elem = elem.getNext()) != null) {
            if (element.nextDispatchTime <= ((Timer) elem).nextDispatchTime) {
                elem.insertBefore(element);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            // This must be max
            timerList.append(element);
        }

        element.addTime = addTime;
    }

    private void removeInternal(Timer timer) {
        timer.remove();
    }

    private Timer removeInternal(EvsDispatcherEvent evt) {
        Timer timer = (Timer) evt.getAttachment();

        if (timer != null) {
            removeInternal(timer);
            // Makes the event's elapsed time measure from when this timer was armed.
            evt.setScheduleTime(timer.addTime);
        }

        return timer;
    }

    static EvsTimerHeap create() {
        return new EvsTimerHeap();
    }

    final void addTimer(int ms, EvsDispatcherEvent evt) {
        if (checked) {
            if (evt == null) {
                throw new IllegalArgumentException("Null event");
            }

            if (EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_TIMER != evt.getClazz()) {
                throw new IllegalArgumentException("Invalid event class");
            }

            if (ms < 0) {
                throw new IllegalArgumentException("Interval cannot be negative");
            }
        }
        long now = System.currentTimeMillis();
        Timer te = (Timer) evt.getAttachment();

        // Only a new binding uses ms; an event that already has a Timer is rearmed from now with
        // its stored interval, and ms is ignored.
        if (te == null) {
            te = new Timer(ms, now + ms, evt);
            te.event.setAttachment(te);
            addInternal(te, now);
        } else {
            resetTimer(evt, now);
        }
    }

    final boolean resetTimer(EvsDispatcherEvent evt, long now) {
        if (checked) {
            if (evt == null) {
                throw new IllegalArgumentException("Invalid event");
            }

            if (EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_TIMER != evt.getClazz()) {
                throw new IllegalArgumentException("Invalid event class");
            }
        }
        Timer te = removeInternal(evt);

        if (te != null) {
            // Example: interval 250 reset at 1000 gives a next dispatch time of 1250, and the add
            // time becomes 1000.
            te.nextDispatchTime = now + te.interval;
            addInternal(te, now);
        }

        return te != null;
    }

    final int getMinExpiryTime() {
        Timer minElem;
        minElem = (Timer) timerList.getNext();

        // Milliseconds until the earliest timer is due, never negative: a timer due at 1250 reads
        // 150 at 1100 and 0 at 1300; an empty list gives Integer.MAX_VALUE.
        return (int) Math.max(minElem == null ? Integer.MAX_VALUE : minElem.nextDispatchTime - System.currentTimeMillis(), 0);
    }


    final int getSize() {
        return timerList.getListSize();
    }

    final EvsDispatcherEvent getExpired() {
        Timer te;

        if ((te = (Timer) timerList.getNext()) != null) {
            // Only the earliest timer is checked, so at most one event comes back per call and
            // callers repeat until null.
            if (System.currentTimeMillis() >= te.nextDispatchTime) {
                if (checked) {
                    // The checked path also confirms that the event's attachment is this same
                    // Timer.
                    if (te != removeInternal(te.event)) {
                        throw new InternalError("Internal error : "
                                + "Invalid timer bound to event");
                    }
                } else {
                    removeInternal(te);
                    te.event.setScheduleTime(te.addTime);
                }
            } else {
                te = null;
            }
        }
        return te != null ? te.event : null;
    }

    final boolean removeTimer(EvsDispatcherEvent evt) {
        if (checked) {
            if (evt == null) {
                throw new IllegalArgumentException("Invalid event");
            }

            if (EvsDispatcherEvent.DISPATCHER_EVENT_CLASS_TIMER != evt.getClazz()) {
                throw new IllegalArgumentException("Invalid event class");
            }
        }
        Timer te = removeInternal(evt);

        if (te != null) {
            // Clearing the binding makes the next addTimer create a new Timer with its own
            // interval.
            evt.setAttachment(null);
        }

        return te != null;
    }
}
