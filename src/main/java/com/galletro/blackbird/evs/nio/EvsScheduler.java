/*
 * Queues dispatcher events by priority, one list per priority 0..31, and hands them out a whole
 * priority level at a time. A bit mask tracks which queues hold events, so the highest non-empty
 * level is found without scanning empty lists, and size counts events across all queues. Callers
 * add events singly or from a list, may pull one back with removeEvent, and drain work with
 * getReadyList, which swaps the caller's empty list into the slot it takes.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.sys.SysListElement;

final class EvsScheduler extends EvsObject {

    private EvsListHead[] prioQueues;
    /**
     * Bit p is set when queue p was given an event and not yet emptied; priority 15 sets 0x8000.
     */
    private int prioQueuesMask;
    private int size;

    private EvsScheduler() {
        prioQueues = new EvsListHead[EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY + 1];

        for (int prio = 0; prio < prioQueues.length; prio++) {
            prioQueues[prio] = EvsListHead.create();
        }
    }

    static EvsScheduler create() {
        return new EvsScheduler();
    }

    final void addEvent(EvsDispatcherEvent evt) {
        if (checked && evt == null) {
            throw new IllegalArgumentException("null event");
        }
        byte prio = evt.getPriority();

        if (checked && (prio > EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY || prio < EvsDispatcherEvent.MINIMUM_EVENT_PRIORITY)) {
            throw new IllegalArgumentException("Invalid priority");
        }
        // The event is unlinked from any list it is on before being appended to its priority
        // queue.
        evt.remove();
        prioQueues[prio].append(evt);
        prioQueuesMask |= 1 << prio;
        size++;
    }

    final void addEvents(EvsListHead eListHead) {
        if (checked && eListHead == null) {
            throw new IllegalArgumentException("null event list head");
        }
        SysListElement evt;

        // Takes the head's first element until none is left, so the passed list ends empty.
        while ((evt = eListHead.getNext()) != null) {
            evt.remove();
            addEvent((EvsDispatcherEvent) evt);
        }
    }

    final void removeEvent(EvsDispatcherEvent evt) {
        if (checked && evt == null) {
            throw new IllegalArgumentException("null event");
        }
        byte prio = evt.getPriority();
        if (checked && (prio > EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY || prio < EvsDispatcherEvent.MINIMUM_EVENT_PRIORITY)) {
            throw new IllegalArgumentException("Invalid priority");
        }

        // Essential to canonicalize
        int oldCount = prioQueues[prio].getListSize();
        // If the event was not in this priority's queue the count is unchanged and size stays the
        // same; if it was, size drops by one.
        evt.remove();

        if (prioQueues[prio].getListSize() == 0) {
            prioQueuesMask &= ~(1 << prio); // All events have been removed at
            // this prio
        }

        // Canonicalize
        size = size - oldCount + prioQueues[prio].getListSize();
    }

    final EvsListHead getReadyList(EvsListHead dispList) {
        if (checked) {
            if (dispList == null) {
                throw new IllegalArgumentException("null event list head");
            }

            if (dispList.getListSize() != 0) {
                throw new IllegalArgumentException("non-empty event list head");
            }
        }
        EvsListHead events = dispList;

        // When the mask is zero the caller's own empty list comes back and size is unchanged.
        if (prioQueuesMask != 0) {
            // Locate highest priority event having non-zero
            // elements
            for (int prio = EvsDispatcherEvent.MAXIMUM_EVENT_PRIORITY; prio >= 0; prio--) {
                // Example: with bits 3 and 20 set, the loop skips 31..21, takes queue 20 and
                // leaves only bit 3 in the mask.
                if ((prioQueuesMask & 1 << prio) == 0) {
                    continue;
                }

                // Hand over the list having maximum readiness ..
                // set slot to
                // our list, have to return the same
                // dispatcherEvent list next time
                events = prioQueues[prio];
                prioQueues[prio] = dispList;
                // Because this list has been removed
                prioQueuesMask &= ~(1 << prio);
                break;
            }
        }

        // Either events is untouched or it is the list having maximum
        // readiness..
        size -= events.getListSize();

        return events;
    }

    final int getSize() {
        return size;
    }
}
