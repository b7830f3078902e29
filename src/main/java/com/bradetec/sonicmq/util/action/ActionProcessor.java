package com.bradetec.sonicmq.util.action;

import java.util.HashSet;
import java.util.Set;

import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.util.Queue;
import progress.message.zclient.DebugThread;

/**
 * The {@code ActionProcessor} implements a work queue for processing {@link Event Action Events}.
 *
 * An {@link ActionProcessor} manages a queue of {@link Event} objects and calls the associated processing actions serially
 * on its own thread, in the order the {@link Event}s become enabled. {@link Event}s that still have pending {@link PreCondition}s
 * are held back until all of their pre-conditions have fired.
 *
 */
public class ActionProcessor extends DebugThread {
    /**
     * The default memory budget, in bytes, is the log queue size from the broker configuration.
     */
    static final int DEFAULT_MAX_SIZE = Config.LOG_QUEUE_SIZE;
    // use default memory size for action processor queue
    private final int m_maxSize;
    private int m_currentSize;
    private Set m_pending;
    private Queue m_enabled;

    public ActionProcessor() {
        this("Action Processor", DEFAULT_MAX_SIZE);
    }

    /**
     * @param name the name of the action processor
     */
    public ActionProcessor(String name) {
        this(name, DEFAULT_MAX_SIZE);
    }

    /**
     * @param name the name of the action processor
     * @param maxSize the size, in bytes, of the maximum action memory
     */
    public ActionProcessor(String name, int maxSize) {
        super(name);
        m_maxSize = maxSize;
        m_enabled = new Queue();
        m_pending = new HashSet();
    }

    /**
     *
     * @param action the action to be associated with the event object
     * @return the newly created {@link Event} object
     */
    public Event createEvent(Action action) {
        return new Event(action);
    }
/**
 *
 * @param action events action.
 * @param maxPreconditions maximun number of preconditions.
 * @return Event.
 */
    public Event createEvent(Action action, int maxPreconditions) {
        return new Event(action, maxPreconditions);
    }

    /**
     *
     * @param evt the event whose memory size need to be determined.
     * @return true if the specified event can fit in the remaining memory-allowance for action processor.
     */
    public synchronized boolean reserveRoom(Event evt) {
        int size = evt.memsize();
        boolean hasRoom = hasRoom(size);

        if (hasRoom) {
            m_currentSize += size;
        }
        return hasRoom;
    }

    private boolean hasRoom(int size) {
        // An empty processor always has room, so one event larger than m_maxSize is still admitted
        // rather than blocking forever.
        return (m_currentSize + size <= m_maxSize) || m_currentSize == 0;
    }

    /**
     *
     * @param evt the event whose memory size need to be determined.
     * @throws InterruptedException if the calling thread sees its interrupt flag enabled.
     */
    public synchronized void waitAndReserveRoom(Event evt) throws InterruptedException {
        int size = evt.memsize();

        // Waits on this; removal, execution and thread exit wake it. During shutdown it returns
        // without reserving.
        while (!hasRoom(size) && !isShuttingDown()) {
            wait();
        }
        if (!isShuttingDown()) {
            m_currentSize += size;
        }
    }

    /**
     * Waits until the queue of enabled events has been drained
     * @throws InterruptedException if the calling thread is interrupted while waiting
     */
    public void waitForFire() throws InterruptedException {
        // Returns once the queue is empty, which happens at dequeue, before the last action has
        // finished running.
        synchronized (m_enabled) {
            while (m_enabled.size() > 0) {
                m_enabled.wait();
            }
        }
    }

    /**
     *Adds an event to the action-processor queue
     *
     * @param evt the event to be added to the action processor's queue
     * @param isReserved true if room for the event's memory has already been reserved
     */
    public void addEvent(Event evt, boolean isReserved) {
        // Without a reservation, the size is still counted, so m_currentSize can exceed m_maxSize.
        if (isReserved == false) {
            synchronized (this) {
                m_currentSize += evt.memsize();
            }
        }

        // The event's lock is held from the enabled check until the event sits in m_pending or
        // m_enabled. The locks are taken in the order event, then this or m_enabled.
        synchronized (evt) {
            evt.setActionProcessor(this);
            if (!(evt.isEnabled())) {
                synchronized (this) {
                    m_pending.add(evt);
                }
            } else {
                synchronized (m_enabled) {
                    m_enabled.enqueue(evt);
                    m_enabled.notifyAll();
                }
            }
        }
    }

    /**
     *Removes an event from the action-processor queue, if it exists
     *
     * @param evt the event to be removed
     * @return true if the {@link Event} existed in the {@link ActionProcessor}'s queue
     */
    public synchronized boolean removeEvent(Event evt) {
        // Only pending events can be removed; an event already enabled stays queued and runs.
        boolean result = m_pending.remove(evt);
        if (result) {
            m_currentSize -= evt.memsize();
            notifyAll();
        }
        return result;
    }

    void enable(Event evt) {
        synchronized (this) {
            m_pending.remove(evt);
        }
        synchronized (m_enabled) {
            m_enabled.enqueue(evt);
            m_enabled.notifyAll();
        }
    }

    @Override
    public void threadMain() {
        try {
            while (!Thread.interrupted()) {
                Event evt = null;

                synchronized (m_enabled) {
                    try {
                        while (m_enabled.size() == 0) {
                            m_enabled.wait();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }

                    evt = (Event)m_enabled.dequeue();
                    // Wakes waitForFire callers, which wait on the same queue.
                    m_enabled.notifyAll();
                }

                if (DEBUG) {
                    debug("ActionProcessor exec: " + evt.getAction());
                }
                // only swallow exceptions from an action while the broker is exiting
                try {
                    evt.getAction().exec();
                } catch (RuntimeException ex) {
                    if (! Broker.exiting ) {
                        throw ex;
                    } else {
                        // Setting the interrupt flag ends the loop after this action's memory is
                        // released.
                        interrupt();
                    }
                }
                // Memory is released only after exec, so the reservation covers the action while
                // it runs.
                synchronized (this) {
                    m_currentSize -= evt.memsize();
                    notifyAll();
                }
            }
        } finally {
            // On exit, the count is reset and waiters are woken, so reserving callers do not block
            // on a stopped thread.
            synchronized (this) {
                m_currentSize = 0;
                notifyAll();
            }
        }
    }
}
