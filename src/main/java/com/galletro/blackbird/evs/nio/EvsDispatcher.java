/*
 * Runs a single-threaded event loop over a java.nio Selector that dispatches five event classes:
 * user events (0), timer events (1) and accept, connect, read and write readiness (2 to 5). Events
 * wait in one of three places: the scheduler (ready to dispatch), the timer heap (pending timers)
 * or the channel interest heap (pending network readiness). dispatch pulls ready events into
 * readyEventList and hands each to its sink, then polls the selector and the timer heap, which
 * append newly ready events to the scheduler. Only the owner thread may dispatch, close or touch
 * the timer and interest heaps. In threaded mode other threads may schedule user events, so
 * scheduler access is synchronized on the scheduler, and an optional high/low water mark makes
 * those producers wait.
 */
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsNotOwnerException;
import com.galletro.blackbird.evs.EEvsObjectBusyException;
import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.EEvsTimeoutException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsDispatcherStatistics;
import com.galletro.blackbird.sys.SysAtomicInteger;
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysStatistics;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Random;

/**
 * Implementation of {@link IEvsDispatcher} using the nio service provider
 * <p>
 * See {@link IEvsDispatcher} for detailed documentation.
 * @see com.galletro.blackbird.evs.IEvsDispatcher
 */
public final class EvsDispatcher
    extends EvsObject
    implements IEvsDispatcher {

    /**
     * Shared by every dispatcher so that each unnamed dispatcher gets a distinct generated name.
     */
    private static SysAtomicInteger nameIndex =
        SysAtomicInteger.create(true, 0);

    private final String           name;
    /**
     * Always non-null after construction, because a null argument is replaced by
     * Parameters.create(), which turns flow control off.
     */
    private Parameters             parameters;
    private Selector               selector;
    /**
     * Holds events that are ready to dispatch; in threaded mode every access is made while holding
     * this object's monitor, and flow-control waiters block on it.
     */
    private EvsScheduler           scheduler;
    private EvsTimerHeap           timerHeap;
    /**
     * Built on the selector; each readiness event stays registered here until it fires or is
     * unscheduled, so every scheduled network event is one-shot.
     */
    private EvsChannelInterestHeap interestHeap;

    /**
     * Batch of events currently being dispatched, refilled from the scheduler only once it is
     * empty; volatile because getReadyEventCount may read it from another thread.
     */
    private volatile EvsListHead readyEventList;
    /**
     * Reusable lists that carry one poll's worth of expired timers or selected network events into
     * the scheduler.
     */
    private          EvsListHead expiredTimerEventList;
    private          EvsListHead selectedNetworkEventList;

    /**
     * Volatile because producers compare it against their own thread in scheduleUserEvent and
     * acquire may reassign it.
     */
    private volatile Thread owner;
    /**
     * True only while dispatch runs; other threads read it to decide whether a selector wakeup is
     * needed, and acquire refuses ownership while it is set.
     */
    private volatile boolean inDispatch;
    /**
     * Set by producers when the scheduler reaches the high water mark and cleared by
     * dispatchReadyEvents at the low water mark; only read or written while holding the scheduler
     * monitor.
     */
    private boolean     inFlowControl;
    private Statistics  statistics;
    /**
     * Live count of critical network events that are still pending: it goes up in
     * scheduleNetworkEvent and down when such an event is dispatched. While it is above zero,
     * dispatch polls the selector even after it has dispatched events.
     */
    private int         numCriticalNetworkEventsScheduled;
    private Object      attachment;

    private
    EvsDispatcher(
            String dispatcherName,
            boolean threadedMode,
            Parameters parameters)
        throws IOException {
        super(threadedMode);
        trace.updateLevelFromProperty(
                SysConfig.getProperties(),
                "bb.evs.nio.dispatcher.trace");
        // For example, the third dispatcher created without a name is called "EVSDispatcher#3" if
        // the shared index started at 0 and increment returns the new value.
        this.name =
            (dispatcherName == null)
                ? "EVSDispatcher#" + nameIndex.increment().value
                : new String(dispatcherName);
        // The dispatcher keeps its own copy of the parameters, so it never shares the caller's
        // instance.
        this.parameters =
            (parameters == null) ? Parameters.create() : (Parameters) parameters.clone();
        // Selector.open is tried up to 50 times. A NullPointerException is retried after a random
        // pause, and on the final attempt it is printed to stderr and rethrown. Other failures,
        // such as IOException, go straight to the caller.
        int max_retries = 50;
        Random r = new Random();
        for (int i=0;i < max_retries;i++)
        {
            try
            {
                this.selector = Selector.open();
                break;
            }
            catch (NullPointerException e)
            {
                if (i == max_retries -1)
                {
                    System.err.println("The workaround for sun bug 6427854 failed");
                    throw e;
                }
                try
                {
                    // nextInt(10)+1 gives a pause of 1 to 10 milliseconds; if the sleep is
                    // interrupted, the retry just happens sooner.
                    Thread.sleep(r.nextInt(10)+1);
                }
                catch(InterruptedException ie)
                {
                    //ignore it, we just retry
                }
            }

        }
        // The interest heap is created after the selector because it is built on it.
        this.scheduler    = EvsScheduler.create();
        this.timerHeap    = EvsTimerHeap.create();
        this.interestHeap = EvsChannelInterestHeap.create(selector);
        this.readyEventList = EvsListHead.create();
        this.expiredTimerEventList = EvsListHead.create();
        this.selectedNetworkEventList = EvsListHead.create();
        // The constructing thread becomes the owner; another thread must call acquire before it
        // can dispatch.
        this.owner = Thread.currentThread();
        this.statistics = new Statistics(threadedMode);
        // The configured value is read as a double and truncated to int; a value of 0 or less,
        // which is also the default, starts no periodic statistics dump.
        int dumpInterval =
            (int) SysConfig.getConfigValue(
                SysConfig.getProperties(),
                "bb.dispatcherStatsInterval",
                (double) 0);
        if (dumpInterval > 0)
            statistics.startDump(dumpInterval);
    }

    /**
     * Polls the selector for at most the smaller of timeout and the time to the next timer, and
     * moves every ready network event into the scheduler. Each readiness found removes its
     * interest from the heap, so the channel must be rescheduled for more. Returns true if at
     * least one network event was added. Only the owner thread calls this, from dispatch.
     */
    private boolean
    scheduleReadyNetworkEvents(int timeout)
        throws IOException {
        boolean events_scheduled = false;
        // flush the closeQueue. this is done to release and remove
        // keys
        boolean channels_removed = false;
        // Queued channel closes are flushed first; channels_removed then forces a select below
        // even if no interest remains, because NIO only deregisters cancelled keys during a
        // selection.
        if (interestHeap.getCloseQueueSize() > 0)
        {
            interestHeap.flushCloseQueue();
            channels_removed = true;
        }
        // Example: a timeout of 500 with the next timer due in 120 gives select(120), and a
        // timeout of 0 gives selectNow. If the result is 0 and there are no interests and no
        // removed channels, the selector is not polled at all. A negative result also skips the
        // poll.
        int min_timerexp = Math.min(timeout, timerHeap.getMinExpiryTime());
        int selected = 0;
        if (min_timerexp == 0 &&
            (channels_removed || interestHeap.getSize() > 0))
        {
            statistics.numSelectsNow++;
            selected = selector.selectNow();
        } else if (min_timerexp > 0) {
            statistics.numSelects++;
            // Integer.MAX_VALUE stands for "wait forever" and is mapped to select(0), which in NIO
            // blocks until readiness, a wakeup or an interrupt.
            selected =
                selector.select(
                    min_timerexp == Integer.MAX_VALUE ? (long) 0 : min_timerexp);
        }
        if (selected > 0) {
            Iterator keys = selector.selectedKeys().iterator();
            // Each key is removed from the selected set after it is processed, because the
            // Selector never clears that set; without the removal, the same key would be reported
            // again on the next poll.
            for (;
                 keys.hasNext();
                 keys.remove())
            {
                // Every registered key's attachment is the channel's Interest, which records which
                // of the four operations are both requested and ready.
                EvsChannelInterestHeap.Interest interest =
                    (EvsChannelInterestHeap.Interest) ((SelectionKey) keys.next()).
                    attachment();
                EvsDispatcherEvent evsEv;
                // One key can yield up to four events in the fixed order accept, connect, read,
                // write; each event is taken off the interest heap before it is queued.
                if (interest.isAcceptReady())
                {
                    evsEv = interest.getAcceptEvent();
                    interestHeap.removeInterest(interest.getChannel(), evsEv);
                    selectedNetworkEventList.append(evsEv);
                    statistics.numAcceptReadyEvSchedForDispatch++;
                }
                if (interest.isConnectReady())
                {
                    evsEv = interest.getConnectEvent();
                    interestHeap.removeInterest(interest.getChannel(), evsEv);
                    selectedNetworkEventList.append(evsEv);
                    statistics.numConnectReadyEvSchedForDispatch++;
                }
                if (interest.isReadReady())
                {
                    evsEv = interest.getReadEvent();
                    interestHeap.removeInterest(interest.getChannel(), evsEv);
                    selectedNetworkEventList.append(evsEv);
                    statistics.numReadReadyEvSchedForDispatch++;
                }
                if (interest.isWriteReady())
                {
                    evsEv = interest.getWriteEvent();
                    interestHeap.removeInterest(interest.getChannel(), evsEv);
                    selectedNetworkEventList.append(evsEv);
                    statistics.numWriteReadyEvSchedForDispatch++;
                }
            }
            // Computed before the list is handed to the scheduler, which may empty it.
            if (selectedNetworkEventList.getListSize() > 0)
            {
                events_scheduled = true;
            }
            // The scheduler lock is needed in threaded mode because producer threads add user
            // events concurrently.
            if (threaded) {
                synchronized (scheduler) {
                    this.scheduler.addEvents(selectedNetworkEventList);
                }
            } else {
                scheduler.addEvents(selectedNetworkEventList);
            }
        }
        return events_scheduled;
    }

    /**
     * Moves every expired timer from the timer heap into the scheduler and returns true if there
     * was at least one.
     */
    private boolean
    scheduleReadyTimerEvents() {
        EvsDispatcherEvent evsEv;
        // getExpired is drained until it returns null, so a single call collects all timers that
        // are due.
        while ((evsEv = timerHeap.getExpired()) != null)
        {
            statistics.numTimerEvSchedForDispatch++;
            expiredTimerEventList.append(evsEv);
        }
        if (expiredTimerEventList.getListSize() > 0)
        {
            // Each expired event is added back into the timer heap with interval 0 before it goes
            // to the scheduler. This matters because resetTimerEvent and unscheduleTimerEvent
            // remove the event from the scheduler only when the timer heap reports holding it.
            evsEv = (EvsDispatcherEvent)expiredTimerEventList.getNext();
            while (evsEv != null)
            {
                timerHeap.addTimer(0, evsEv);
                evsEv = (EvsDispatcherEvent)evsEv.getNext();
            }
            if (threaded) {
                synchronized (scheduler) {
                    this.scheduler.addEvents(expiredTimerEventList);
                }
            } else {
                scheduler.addEvents(expiredTimerEventList);
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a new instance of an {@link IEvsDispatcher}.
     * @param name the dispatcher's "friendly" name. This will be part of all
     * diagnostic output generated by the dispatcher and the events it
     * schedules. If this is null, an internally generated name will be used
     * @param threadedMode if true, the dispatcher will be created in threaded
     * mode
     * @param params allows control of dispatcher flow control (threaded mode
     * only) and event timestamping. If null, then flow control will be
     * disabled
     * @return an instance of {@link IEvsDispatcher}
     * @exception EEvsIOException if an unrecoverable I/O error  occurs while attempting
     * to create the dispatcher
     */
    public static IEvsDispatcher
    create(
            String  name,
            boolean threadedMode,
            Parameters  params)
        throws EEvsIOException
    {
        // IOException from opening the selector is wrapped in EEvsIOException; a
        // NullPointerException after the final retry escapes unwrapped.
        try
        {
            return new EvsDispatcher(name, threadedMode, params);
        }
        catch (IOException ioe)
        {
            throw new EEvsIOException("Dispatcher Create", ioe);
        }
    }

    /**
     * Invoked by public {@link EvsDispatcherEvent} classes to schedule
     * user events
     */
    final void
    scheduleUserEvent(EvsDispatcherEvent ev) {
        // The validation runs only when checked is set; otherwise a wrong class or owner goes
        // undetected.
        if (checked)
        {
            if (ev == null)
                throw new IllegalArgumentException("Null event");
            // class 0 is the user event class
            if (ev.getClazz() != 0)
                throw new IllegalArgumentException("Invalid event class");
            if (this != ev.getSource())
                throw new IllegalArgumentException("Event is not owned by dispatcher");
        }
        statistics.numUserEvSchedByUser++;
        // Dispatch timestamps for non-timer events are set only when the same parameter flag is
        // on, so the two timestamps always come as a pair.
        if (parameters.tsNonTimerEvents)
            ev.setScheduleTime();
        // This is the only scheduling path that may be called from a thread other than the owner,
        // provided threaded mode is on.
        if (threaded) {
            synchronized (scheduler) {
                // The assignment inside the condition makes flow control sticky. Once the
                // scheduler reaches the high water mark, every producer waits, even after the size
                // dips, until dispatchReadyEvents drains it to the low water mark, clears the flag
                // and calls notifyAll. The owner thread never waits, even while the flag is set, because only
                // the owner drains the scheduler. readyEventCountMAX of zero or less turns the
                // check off. Interrupts are swallowed and the wait is simply retried.
                while (Thread.currentThread() != owner
                       &&
                       (inFlowControl =
                           (inFlowControl
                            ||
                            (parameters.readyEventCountMAX > 0
                             &&
                             scheduler.getSize() >= parameters.readyEventCountHWM))))
                {
                    try {
                        statistics.numUserEvSchedFCWaits++;
                        scheduler.wait();
                    }
                    catch (InterruptedException ie) {
                    }
                }
                statistics.scheduledEventCount.increment();
                statistics.numUserEvSchedForDispatch++;
                scheduler.addEvent(ev);
            }
            // A wakeup is needed only when a non-owner thread adds work while the owner may be
            // blocked in select; the owner itself never blocks while scheduling.
            if (inDispatch && Thread.currentThread() != owner) {
                statistics.numSelectWakeups++;
                selector.wakeup();
            }
        } else {
            // In non-threaded mode there is no lock and no flow control, and the caller is assumed
            // to be the owner.
            statistics.scheduledEventCount.increment();
            statistics.numUserEvSchedForDispatch++;
            scheduler.addEvent(ev);
        }
    }

    /**
     * Invoked by public {@link EvsDispatcherEvent} classes to schedule
     * timer events
     */
    final void
    scheduleTimerEvent(int interval, EvsDispatcherEvent ev) {
        // Timer scheduling is owner-only because the timer heap is not locked; an interval of 0
        // makes the event due at the next poll.
        if (checked)
        {
            if (interval < 0)
                throw new IllegalArgumentException("Interval cannot be negative");
            if (ev == null)
                throw new IllegalArgumentException("Null event");
            // class 1 is the timer event class
            if (ev.getClazz() != 1)
                throw new IllegalArgumentException("Invalid event class");
            if (this != ev.getSource())
                throw new IllegalArgumentException("Event is not owned by dispatcher");
            if (Thread.currentThread() != owner)
                throw new RuntimeException("Calling thread is not dispatcher owner");
        }
        statistics.numTimerEvSchedByUser++;
        statistics.scheduledEventCount.increment();
        // scheduledEventCount stays raised until the timer is unscheduled, because dispatch does
        // not decrement it for class 1 events.
        timerHeap.addTimer(interval, ev);
    }

    /**
     * Moves an already scheduled timer to a new interval. If the timer heap reports the event as
     * found, any copy of it waiting in the scheduler is also withdrawn, so it does not fire at its
     * old time. scheduledEventCount is left unchanged because the event is still scheduled.
     */
    final void
    resetTimerEvent(EvsDispatcherEvent ev, long interval) {
        if (checked)
        {
            if (Thread.currentThread() != owner)
                throw new RuntimeException("Calling thread is not dispatcher owner");
            if (ev == null)
                throw new IllegalArgumentException("Null event");
            if (ev.getClazz() != 1)
                throw new IllegalArgumentException("Invalid event class");
            if (this != ev.getSource())
                throw new IllegalArgumentException("Event is not owned by dispatcher");
        }
        // We should unschedule this event from the scheduler if it
        // appears there
        if (timerHeap.resetTimer(ev, interval))
        {
            // The scheduler is locked in threaded mode because producers may be adding user events
            // at the same moment.
            if (threaded) {
                synchronized (scheduler) {
                    scheduler.removeEvent(ev);
                }
            } else {
                scheduler.removeEvent(ev);
            }
        }
    }

    /**
     * Invoked by public {@link EvsDispatcherEvent} classes to unschedule
     * timer events
     */
    final void
    unscheduleTimerEvent(EvsDispatcherEvent ev) {
        // Owner-only, with no event-class check. When the timer heap held the event, the event is
        // also removed from the scheduler and the count goes down by one; otherwise the call
        // changes nothing.
        if (checked)
        {
            if (Thread.currentThread() != owner)
                throw new RuntimeException("Calling thread is not dispatcher owner");
            if (ev == null)
                throw new IllegalArgumentException("Null event");
            if (this != ev.getSource())
                throw new IllegalArgumentException("Event is not owned by dispatcher");
        }
        // We should unschedule this event from the scheduler if it
        // appears there
        if (timerHeap.removeTimer(ev))
        {
            if (threaded) {
                synchronized (scheduler) {
                    scheduler.removeEvent(ev);
                    // This is the one place where a timer event's share of scheduledEventCount is
                    // released.
                    statistics.scheduledEventCount.decrement();
                }
            } else {
                scheduler.removeEvent(ev);
                statistics.scheduledEventCount.decrement();
            }
        }
    }

    /**
     * Invoked by public {@link EvsDispatcherEvent} classes to schedule
     * network events. Note the interestHeap is not thread safe.
     */
    final void
    scheduleNetworkEvent(SelectableChannel ch, EvsDispatcherEvent ev) {
        // Registers one-shot interest in a channel operation; the event class picks the operation.
        // Owner-only, because the interest heap is unsynchronized.
        if (checked)
        {
            if (ch == null)
                throw new IllegalArgumentException("Null channel");
            if (ev == null)
                throw new IllegalArgumentException("Null event");
            if (this != ev.getSource())
                throw new IllegalArgumentException("Event is not owned by dispatcher");
            if (Thread.currentThread() != owner)
                throw new RuntimeException("Calling thread is not dispatcher owner");
        }
        // The class check runs even when checked is off, so any class outside 2 to 5 throws before
        // anything is recorded.
        switch (ev.getClazz())
        {
        case 2: // accept ready
            statistics.numAcceptReadyEvSchedByUser++;
            break;
        case 3: // connect ready
            statistics.numConnectReadyEvSchedByUser++;
            break;
        case 4: // read ready
            statistics.numReadReadyEvSchedByUser++;
            break;
        case 5: // write ready
            statistics.numWriteReadyEvSchedByUser++;
            break;
        default:
            throw new IllegalArgumentException("Invalid event class");
        }

        // This statistics counter only ever goes up; the live count used by dispatch is the
        // dispatcher field updated below.
        if (ev.getCritical())
            statistics.numCriticalNetworkEventsScheduled++;

        if (parameters.tsNonTimerEvents)
            ev.setScheduleTime();
        statistics.scheduledEventCount.increment();
        interestHeap.addInterest(ch, ev);
        if (ev.getCritical())
            numCriticalNetworkEventsScheduled++;
    }

    /**
     * Invoked by public {@link EvsDispatcherEvent} classes to unschedule
     * network events. Note that the interestHeap is not thread safe. Please
     * refer to {@link #scheduleNetworkEvent} for details
     */
    final void
    unscheduleNetworkEvent(SelectableChannel ch, EvsDispatcherEvent ev) {
        if (checked)
        {
            if (Thread.currentThread() != owner)
                throw new RuntimeException("Calling thread is not dispatcher owner");
            if (ch == null)
                throw new IllegalArgumentException("Null channel");
            if (ev == null)
                throw new IllegalArgumentException("Null event");

            if (this != ev.getSource())
                throw new IllegalArgumentException("Event is not owned by dispatcher");
        }

        // If the interest was still pending, the event is also withdrawn from the scheduler and
        // uncounted. A false result, for example after the event already fired, leaves everything
        // unchanged.
        if (interestHeap.removeInterest(ch, ev))
        {
            if (threaded) {
                synchronized (scheduler) {
                    scheduler.removeEvent(ev);
                    statistics.scheduledEventCount.decrement();
                }
            } else {
                scheduler.removeEvent(ev);
                statistics.scheduledEventCount.decrement();
            }
        }
    }

    final int
    getScheduledEventCount() {
        // Counts events scheduled and not yet dispatched or unscheduled; timers stay counted until
        // they are unscheduled.
        return statistics.scheduledEventCount.value;
    }

    final int
    getReadyEventCount() {
        // Counts events that are ready but not yet handled: those in the scheduler plus those left
        // in the current batch.
        return scheduler.getSize() + readyEventList.getListSize();
    }

    /**
     * Dispatches one batch of ready events to their sinks and returns true if at least one was
     * handled. A new batch is taken from the scheduler only when the previous one is used up, so
     * events scheduled while a batch runs wait for the next call.
     */
    final boolean
    dispatchReadyEvents() {
        int count = 0;
        // getReadyList may hand back a different list, which is why the result is stored back into
        // readyEventList.
        if (readyEventList.getListSize() == 0)
        {
            if (threaded) {
                synchronized (scheduler) {
                    this.readyEventList = scheduler.getReadyList(readyEventList);
                    // This is where flow control is released: once the scheduler has drained to
                    // the low water mark, every waiting producer is woken. Example: with MAX 1000,
                    // LWM 20% and HWM 80%, producers block at 800 queued events and resume once
                    // 200 or fewer remain.
                    if (inFlowControl &&
                        scheduler.getSize() <= parameters.readyEventCountLWM)
                    {
                        inFlowControl = false;
                        statistics.numUserEvSchedFCNotifies++;
                        scheduler.notifyAll();
                    }
                }
            } else {
                this.readyEventList = scheduler.getReadyList(readyEventList);
            }
        }
        EvsDispatcherEvent evsEv;
        int evcl;
        EvsPort sink;
        while ((evsEv = (EvsDispatcherEvent)readyEventList.getNext()) != null)
        {
            // The event is unlinked before its sink runs, so the handler can schedule the same
            // event again.
            evsEv.remove();
            evcl = evsEv.getClazz();
            if (evcl != 1)
                // Timer events are decremented when unscheduled. This is safe
                // because timer events are unscheduleable
                statistics.scheduledEventCount.decrement();
            // Timer events always get a dispatch time; other events get one only when timestamping
            // is enabled.
            if (parameters.tsNonTimerEvents ||
                evcl == 1)
                evsEv.setDispatchTime();
            switch (evcl)
            {
            case 0: // user
                statistics.numUserEvDispatched++;
                break;
            case 1: // timer
                statistics.numTimerEvDispatched++;
                break;
            case 2: // accept ready
                statistics.numAcceptReadyEvDispatched++;
                break;
            case 3: // connect ready
                statistics.numConnectReadyEvDispatched++;
                break;
            case 4: // read ready
                statistics.numReadReadyEvDispatched++;
                break;
            case 5: // write ready
                statistics.numWriteReadyEvDispatched++;
                break;
            default:
                // Only classes 0 to 5 exist; anything else signals a corrupted event and ends the
                // dispatch loop with an Error.
                throw new InternalError(
                    "Event class not supported!");
            }
            // Only network classes count toward the critical total, matching what
            // scheduleNetworkEvent increments.
            if (evsEv.getCritical() &&
                evcl != 0 &&
                evcl != 1)
                numCriticalNetworkEventsScheduled--;
            // An event with no sink is still counted and removed, but nothing handles it.
            if ((sink = evsEv.getSink()) != null)
                sink.handleEvent(evsEv);
            count++;
        }
        return count > 0;
    }

    /**
     * Determines whether this dispatcher is hot
     * @return true of this dispatcher is hot (has scheduled
     * events), false otherwise
     */
    public final boolean
    isHot() {
        // Timers still in the heap keep a dispatcher hot, so acquire fails until they are
        // unscheduled.
        return statistics.scheduledEventCount.value > 0;
    }

    /**
     * Determines whether this dispatcher is threaded
     * @return true if this dispatcher is threaded, false
     * otherwise
     */
    public final boolean
    isThreaded() {
        return threaded;
    }

    /**
     * Obtains the owner of this dispatcher
     * @return the current owner of this dispatcher
     */
    public final Thread
    getOwner() {
        return owner;
    }

    /**
     * Obtains the current statistics for this dispatcher
     * @return an instance of {@link IEvsDispatcherStatistics} containing the
     * current statistics of this dispatcher
     */
    public final IEvsDispatcherStatistics
    getStatistics() {
        return statistics;
    }

    /**
     * Allows an opaque object to be attached to a dispatcher
     * @param obj the object to attach to the dispatcher
     */
    public final void
    setAttachment(Object obj) {
        attachment = obj;
    }

    /**
     * Obtains the object previously attached to a dispatcher
     * @return the attached object or null if no object is attached
     */
    public final Object
    getAttachment() {
        return attachment;
    }

    /**
     * Attempts to acquire ownership of this dispatcher
     * @exception EEvsObjectHotException if this dispatcher cannot be acquired
     * because it contains scheduled events
     * @exception EEvsObjectBusyException if this dispatcher cannot be acquired
     * because another thread is dispatching
     */
    public final void
    acquire()
        throws EEvsObjectHotException, EEvsObjectBusyException {
        // Does nothing if the caller already owns the dispatcher. Otherwise ownership moves only
        // while no dispatch is running and nothing is scheduled.
        Thread th = Thread.currentThread();
        if (owner != th)
        {
            if (inDispatch)
                throw new EEvsObjectBusyException();
            if (isHot())
                throw new EEvsObjectHotException();
            owner = th;
        }
    }

    /**
     * Dispatches scheduled events for the specified timeout
     * @param timeout the timeout in milliseconds to dispatch events
     * @exception EEvsNotOwnerException if the current thread is not the owner
     * of this dispatcher
     * @exception EEvsTimeoutException if no event was dispatched because of a
     * timeout.
     */
    public final void
    dispatch(int timeout)
        throws EEvsTimeoutException, EEvsNotOwnerException {
        // Loops until at least one event is dispatched or the timeout runs out; a negative timeout
        // waits without limit. Each pass dispatches ready events, polls the network when nothing
        // was ready or critical network events are pending, collects expired timers, and
        // dispatches again if either step found work.
        if (owner == Thread.currentThread())
        {
            long startts = 0;
            // Set before any work starts and cleared in finally, so producers stop issuing wakeups
            // once the owner leaves dispatch, even when it leaves by an exception.
            inDispatch = true;
            try {
                // Integer.MAX_VALUE is the "no limit" value; it is never decremented and is later
                // mapped to a blocking select.
                int remainingTmo =
                    (timeout < 0 ? Integer.MAX_VALUE : timeout);
                while (true)
                {
                    if (remainingTmo != Integer.MAX_VALUE)
                        startts = System.currentTimeMillis();
                    boolean evsReady = dispatchReadyEvents();
                    boolean evsScheduled = false;
                    // Once events have been dispatched, the network is polled only if critical
                    // network events are pending, and then with a zero timeout so the loop does
                    // not block. This keeps critical network events from waiting behind a steady
                    // stream of user events.
                    if ((evsReady == false) ||
                        (numCriticalNetworkEventsScheduled > 0))
                    {
                        evsScheduled = scheduleReadyNetworkEvents(
                            (evsReady) ? 0 : remainingTmo);
                    }
                    // The non-short-circuit | ensures timers are always collected, even when
                    // network events were already scheduled.
                    if (evsScheduled | scheduleReadyTimerEvents())
                    {
                        evsReady |= dispatchReadyEvents();
                    }
                    if (evsReady)
                        // We got our events, bail out
                        return;
                    // Example: with a timeout of 100, if the first pass spends 100 ms in select
                    // and finds nothing, remainingTmo drops to 0 and the loop ends in
                    // EEvsTimeoutException; with a timeout of 0 there is a single selectNow pass.
                    if (remainingTmo != Integer.MAX_VALUE)
                        remainingTmo -= (System.currentTimeMillis() - startts);
                    if (remainingTmo <= 0)
                        // If the remaining timeout is zero or -ve, we have
                        // already explicitly selected.
                        // Refer to inner pass-through (selectNow)
                        break;
                }
                // Reached only after the loop breaks. The catch below rethrows this exception
                // unchanged.
                throw new EEvsTimeoutException();
            }
            catch (Exception se)
            {
                if (se instanceof EEvsTimeoutException)
                    throw (EEvsTimeoutException)se;
                else
                {
                    trace.outln(
                        "Unhandled exception during dispatch [" +
                        se + "(" + se.getMessage() + ")]",
                        -1);
                    // Any other exception, including one thrown by a sink's handleEvent or an
                    // IOException from select, is traced and rethrown wrapped in a
                    // RuntimeException.
                    throw new RuntimeException(se);
                }
            }
            finally {
                inDispatch = false;
            }
        }
        // Reached only when the caller is not the owner, because every owner path returns or
        // throws inside the block.
        throw new EEvsNotOwnerException();
    }

    /**
     * Closes this dispatcher. Events that are ready are dispatched before
     * the selector is closed
     * @exception EEvsNotOwnerException if the current thread is not the
     * owner of this dispatcher
     * @exception EEvsIOException if an unrecoverable I/O error occurs
     */
    public final void
    close()
        throws EEvsNotOwnerException, EEvsIOException {
        // Owner-only: repeats dispatchReadyEvents until a pass handles nothing, then closes the
        // selector. Only events already in the scheduler or the current batch are dispatched; the
        // network and timers are not polled again.
        if (owner == Thread.currentThread())
        {
            while (dispatchReadyEvents()) ;
            try {
                this.selector.close();
            }
            catch (IOException ioe) {
                throw new EEvsIOException("close", ioe);
            }
            finally {
                // The statistics dump is stopped even when closing the selector fails.
                this.statistics.stopDump();
            }
            return;
        }
        throw new EEvsNotOwnerException();
    }


    /**
     * Immutable flow-control and timestamping settings. Water marks are stored both as percentages
     * and as absolute event counts derived from readyEventCountMAX; a MAX of 0 or less turns flow
     * control off.
     */
    public static class Parameters {
        final int readyEventCountMAX;
        final int readyEventCountLWMPct;
        final int readyEventCountLWM;
        final int readyEventCountHWMPct;
        final int readyEventCountHWM;
        final boolean tsNonTimerEvents;

        private Parameters(
            int     pReadyEventCountMAX,
            int     pReadyEventCountLWMPct,
            int     pReadyEventCountHWMPct,
            boolean pTsNonTimerEvents)
        {
            this.readyEventCountMAX =
                pReadyEventCountMAX;
            // The percentages are validated only when flow control is on; otherwise they are
            // ignored and every threshold is forced to 0.
            if (this.readyEventCountMAX > 0)
            {
                // The ordering check comes before the range checks, so, for example, LWM 120 with
                // HWM 50 reports the ordering error.
                if (pReadyEventCountLWMPct >= pReadyEventCountHWMPct)
                    throw new IllegalArgumentException("LWM cannot be greater or equal to the HWM");
                if (pReadyEventCountLWMPct < 0 ||
                    pReadyEventCountLWMPct > 100)
                    throw new IllegalArgumentException("LWM is a percentage and must be >= 0 and <= 100");
                if (pReadyEventCountHWMPct < 0 ||
                    pReadyEventCountHWMPct > 100)
                    throw new IllegalArgumentException("HWM is a percentage and must be >= 0 and <= 100");
                this.readyEventCountLWMPct =
                    pReadyEventCountLWMPct;
                // Integer arithmetic truncates: MAX 10 with LWM 15% gives 150 / 100 = 1 event, and
                // HWM 80% gives 8.
                this.readyEventCountLWM =
                    this.readyEventCountLWMPct * this.readyEventCountMAX / 100;
                this.readyEventCountHWMPct =
                    pReadyEventCountHWMPct;
                this.readyEventCountHWM =
                    this.readyEventCountHWMPct * this.readyEventCountMAX / 100;
            }
            else
            {
                this.readyEventCountLWMPct =
                    this.readyEventCountLWM =
                        this.readyEventCountHWMPct =
                            this.readyEventCountHWM = 0;
            }
            this.tsNonTimerEvents = pTsNonTimerEvents;
        }

        public static Parameters
        create(
            int     pReadyEventCountMAX,
            int     pReadyEventCountLWMPct,
            int     pReadyEventCountHWMPct,
            boolean pTsNonTimerEvents)
        {
            return new Parameters(
                pReadyEventCountMAX,
                pReadyEventCountLWMPct,
                pReadyEventCountHWMPct,
                pTsNonTimerEvents);
        }

        /**
         * These defaults mean no flow control and no timestamps on non-timer events.
         */
        public static Parameters
        create()
        {
            return new Parameters(
                0,
                0,
                0,
                false);
        }

        /**
         * Rebuilding from the stored percentages runs the constructor again, which recomputes the
         * same absolute marks.
         */
        public Object
        clone()
        {
            return create(
                readyEventCountMAX,
                readyEventCountLWMPct,
                readyEventCountHWMPct,
                tsNonTimerEvents);
        }
    }

    /**
     * Counters for each event class at each stage: scheduled by the caller, moved to the
     * scheduler, dispatched. It also counts selects, wakeups and flow-control waits, and prints
     * them periodically as totals together with the change since the previous dump.
     */
    private class Statistics
        extends SysStatistics
        implements IEvsDispatcherStatistics {

        /**
         * Snapshots taken at the last dump, used only to print how much each counter changed since
         * then.
         */
        private long numUserEvSchedByUserLast;
        private long numUserEvSchedFCWaitsLast;
        private long numUserEvSchedFCNotifiesLast;
        private long numUserEvSchedForDispatchLast;
        private long numUserEvDispatchedLast;
        private long numTimerEvSchedByUserLast;
        private long numTimerEvSchedForDispatchLast;
        private long numTimerEvDispatchedLast;
        private long numAcceptReadyEvSchedByUserLast;
        private long numAcceptReadyEvSchedForDispatchLast;
        private long numAcceptReadyEvDispatchedLast;
        private long numConnectReadyEvSchedByUserLast;
        private long numConnectReadyEvSchedForDispatchLast;
        private long numConnectReadyEvDispatchedLast;
        private long numReadReadyEvSchedByUserLast;
        private long numReadReadyEvSchedForDispatchLast;
        private long numReadReadyEvDispatchedLast;
        private long numWriteReadyEvSchedByUserLast;
        private long numWriteReadyEvSchedForDispatchLast;
        private long numWriteReadyEvDispatchedLast;
        private long numSelectsLast;
        private long numSelectsNowLast;
        private long numSelectWakeupsLast;
        private long numCriticalNetworkEventsScheduledLast;

        /**
         * The only counter built on the threaded-mode atomic type; the plain long counters below
         * are incremented without atomic operations.
         */
        SysAtomicInteger scheduledEventCount;
        long numUserEvSchedByUser;
        long numUserEvSchedFCWaits;
        long numUserEvSchedFCNotifies;
        long numUserEvSchedForDispatch;
        long numUserEvDispatched;
        long numTimerEvSchedByUser;
        long numTimerEvSchedForDispatch;
        long numTimerEvDispatched;
        long numAcceptReadyEvSchedByUser;
        long numAcceptReadyEvSchedForDispatch;
        long numAcceptReadyEvDispatched;
        long numConnectReadyEvSchedByUser;
        long numConnectReadyEvSchedForDispatch;
        long numConnectReadyEvDispatched;
        long numReadReadyEvSchedByUser;
        long numReadReadyEvSchedForDispatch;
        long numReadReadyEvDispatched;
        long numWriteReadyEvSchedByUser;
        long numWriteReadyEvSchedForDispatch;
        long numWriteReadyEvDispatched;
        long numSelects;
        long numSelectsNow;
        long numSelectWakeups;
        /**
         * Cumulative count of critical network events ever scheduled; it is never decremented,
         * unlike the dispatcher field of the same name.
         */
        long numCriticalNetworkEventsScheduled;

        private Statistics(boolean threadedMode) {
            scheduledEventCount =
                SysAtomicInteger.create(threadedMode, 0);
        }
        private void stampLast()
        {
            numUserEvSchedByUserLast = numUserEvSchedByUser;
            numUserEvSchedFCWaitsLast = numUserEvSchedFCWaits;
            numUserEvSchedFCNotifiesLast = numUserEvSchedFCNotifies;
            numUserEvSchedForDispatchLast = numUserEvSchedForDispatch;
            numUserEvDispatchedLast = numUserEvDispatched;
            numTimerEvSchedByUserLast = numTimerEvSchedByUser;
            numTimerEvSchedForDispatchLast = numTimerEvSchedForDispatch;
            numTimerEvDispatchedLast = numTimerEvDispatched;
            numAcceptReadyEvSchedByUserLast = numAcceptReadyEvSchedByUser;
            numAcceptReadyEvSchedForDispatchLast = numAcceptReadyEvSchedForDispatch;
            numAcceptReadyEvDispatchedLast = numAcceptReadyEvDispatched;
            numConnectReadyEvSchedByUserLast = numConnectReadyEvSchedByUser;
            numConnectReadyEvSchedForDispatchLast = numConnectReadyEvSchedForDispatch;
            numConnectReadyEvDispatchedLast = numConnectReadyEvDispatched;
            numReadReadyEvSchedByUserLast = numReadReadyEvSchedByUser;
            numReadReadyEvSchedForDispatchLast = numReadReadyEvSchedForDispatch;
            numReadReadyEvDispatchedLast = numReadReadyEvDispatched;
            numWriteReadyEvSchedByUserLast = numWriteReadyEvSchedByUser;
            numWriteReadyEvSchedForDispatchLast = numWriteReadyEvSchedForDispatch;
            numWriteReadyEvDispatchedLast = numWriteReadyEvDispatched;
            numSelectsLast = numSelects;
            numSelectsNowLast = numSelectsNow;
            numSelectWakeupsLast = numSelectWakeups;
            numCriticalNetworkEventsScheduledLast = numCriticalNetworkEventsScheduled;
        }

        /**
         * The snapshots are taken on initialization so that the first dump shows changes since the
         * start.
         */
        protected final void init() {
            stampLast();
        }

        /**
         * Each counter is printed as "total(delta)", grouped by event class in the order scheduled
         * by the caller, moved to the scheduler, dispatched; user events also show flow-control
         * waits and notifies.
         */
        protected final void dump() {
            String buf =
                "[" + EvsDispatcher.this.name + " STATS]\n" +
                " UsrEv{" +
                numUserEvSchedByUser + "(" + (numUserEvSchedByUser - numUserEvSchedByUserLast) + ") " +
                numUserEvSchedFCWaits + "(" + (numUserEvSchedFCWaits - numUserEvSchedFCWaitsLast) + ") " +
                numUserEvSchedFCNotifies + "(" + (numUserEvSchedFCNotifies - numUserEvSchedFCNotifiesLast) + ") " +
                numUserEvSchedForDispatch + "(" + (numUserEvSchedForDispatch - numUserEvSchedForDispatchLast) + ") " +
                numUserEvDispatched + "(" + (numUserEvDispatched - numUserEvDispatchedLast) + ")" +
                "}" +
                " TmrEv{" +
                numTimerEvSchedByUser + "(" + (numTimerEvSchedByUser - numTimerEvSchedByUserLast) + ") " +
                numTimerEvSchedForDispatch + "(" + (numTimerEvSchedForDispatch - numTimerEvSchedForDispatchLast) + ") " +
                numTimerEvDispatched + "(" + (numTimerEvDispatched - numTimerEvDispatchedLast) + ")" +
                "}" +
                " AcptRdyEv{" +
                numAcceptReadyEvSchedByUser + "(" + (numAcceptReadyEvSchedByUser - numAcceptReadyEvSchedByUserLast) + ") " +
                numAcceptReadyEvSchedForDispatch + "(" + (numAcceptReadyEvSchedForDispatch - numAcceptReadyEvSchedForDispatchLast) + ") " +
                numAcceptReadyEvDispatched + "(" + (numAcceptReadyEvDispatched - numAcceptReadyEvDispatchedLast) + ")" +
                "}" +
                " CnctRdyEv{" +
                numConnectReadyEvSchedByUser + "(" + (numConnectReadyEvSchedByUser - numConnectReadyEvSchedByUserLast) + ") " +
                numConnectReadyEvSchedForDispatch + "(" + (numConnectReadyEvSchedForDispatch - numConnectReadyEvSchedForDispatchLast) + ") " +
                numConnectReadyEvDispatched + "(" + (numConnectReadyEvDispatched - numConnectReadyEvDispatchedLast) + ")" +
                "}" +
                " RdRdyEv{" +
                numReadReadyEvSchedByUser + "(" + (numReadReadyEvSchedByUser - numReadReadyEvSchedByUserLast) + ") " +
                numReadReadyEvSchedForDispatch + "(" + (numReadReadyEvSchedForDispatch - numReadReadyEvSchedForDispatchLast) + ") " +
                numReadReadyEvDispatched + "(" + (numReadReadyEvDispatched - numReadReadyEvDispatchedLast) + ")" +
                "}" +
                " WrtRdy{" +
                numWriteReadyEvSchedByUser + "(" + (numWriteReadyEvSchedByUser - numWriteReadyEvSchedByUserLast) + ") " +
                numWriteReadyEvSchedForDispatch + "(" + (numWriteReadyEvSchedForDispatch - numWriteReadyEvSchedForDispatchLast) + ") " +
                numWriteReadyEvDispatched + "(" + (numWriteReadyEvDispatched - numWriteReadyEvDispatchedLast) + ")" +
                "}" +
                " sel " + numSelects + "(" + (numSelects - numSelectsLast) + ")" +
                " selNow " + numSelectsNow + "(" + (numSelectsNow - numSelectsNowLast) + ")" +
                " selWk " + numSelectWakeups + "(" + (numSelectWakeups - numSelectWakeupsLast) + ")" +
                " critNWEvSched " + numCriticalNetworkEventsScheduled + "(" + (numCriticalNetworkEventsScheduled - numCriticalNetworkEventsScheduledLast) + ")" +
                "\n";
            EvsDispatcher.this.trace.out(buf, -1);
            // A new snapshot is taken after printing so that the next dump shows only the changes
            // since this one.
            stampLast();
        }
    }
}
