/*
 * Carries one unit of work from an EvsDispatcher to an EvsPort: an event class saying what
 * produced it, a priority in 0..31, an optional attachment, and two millisecond timestamps. Events
 * are list elements, so the scheduler and timer heap link them into their queues directly. init
 * resets every field except the critical flag, and both timestamps start at 0 until scheduling and
 * dispatch record them.
 */
package com.galletro.blackbird.evs.nio;

class EvsDispatcherEvent extends EvsListElement {

    // Event Details
    private int clazz;
    private EvsDispatcher source;
    private EvsPort sink;
    private byte priority;
    /**
     * EvsTimerHeap stores the event's Timer here, so a timer event cannot carry other attachment
     * data.
     */
    private Object attachment;
    private long scheduleTime;
    private long dispatchTime;
    private boolean isCritical;

    // Class Values Of Events
    static final int DISPATCHER_EVENT_CLASS_USER = 0;
    static final int DISPATCHER_EVENT_CLASS_TIMER = 1;
    static final int DISPATCHER_EVENT_CLASS_ACCEPT_READY = 2;
    static final int DISPATCHER_EVENT_CLASS_CONNECT_READY = 3;
    static final int DISPATCHER_EVENT_CLASS_READ_READY = 4;
    static final int DISPATCHER_EVENT_CLASS_WRITE_READY = 5;

    // Default Event Priorities
    static final byte MINIMUM_EVENT_PRIORITY = 0;
    /**
     * EvsScheduler sizes its queue array and its bit mask from this bound, one queue per priority
     * 0..31.
     */
    static final byte MAXIMUM_EVENT_PRIORITY = 31;
    static final byte NORMAL_EVENT_PRIORITY = 15;

    /*
     * The constructor is not exposed outside this package
     */
    EvsDispatcherEvent(int clazz, EvsDispatcher source, EvsPort sink, byte priority) {
        init(clazz, source, sink, priority, null);
    }

    /*
     * The event allocator is not exposed outside this package
     */
    static EvsDispatcherEvent create(int clazz, EvsDispatcher source, EvsPort sink, byte priority) {
        // Allocates a new event on every call; nothing here recycles events.
        EvsDispatcherEvent event = new EvsDispatcherEvent(clazz, source, sink, priority);

        return event;
    }

    /*
     * Initializes an event So that it can be reused
     */
    final void init(int clazz, EvsDispatcher source, EvsPort sink, byte priority, Object attachment) {
        this.setClazz(clazz);
        this.setSource(source);
        this.setSink(sink);
        this.setPriority(priority);
        this.setAttachment(attachment);
        this.setScheduleTime(0); // Will be set at scheduling time
        this.setDispatchTime(0);
    }

    /**
     * Package only stuff below
     */
    final void setClazz(int clazz) {
        this.clazz = clazz;
    }

    final int getClazz() {
        return clazz;
    }

    final void setSource(EvsDispatcher source) {
        this.source = source;
    }

    final EvsDispatcher getSource() {
        return source;
    }

    final void setSink(EvsPort sink) {
        this.sink = sink;
    }

    final EvsPort getSink() {
        return sink;
    }

    final void setPriority(byte priority) {
        this.priority = priority;
    }

    byte getPriority() {
        return this.priority;
    }

    /**
     * The no-argument forms stamp the current wall-clock millis; the long forms take a time from
     * the caller, such as the timer heap's add time.
     */
    final void setScheduleTime() {
        this.scheduleTime = System.currentTimeMillis();
    }

    final void setScheduleTime(long factoryTime) {
        this.scheduleTime = factoryTime;
    }

    final void setDispatchTime() {
        dispatchTime = System.currentTimeMillis();
    }

    final void setDispatchTime(long factoryTime) {
        dispatchTime = factoryTime;
    }

    final void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    final Object getAttachment() {
        return attachment;
    }

    final void setCritical(boolean b) {
        isCritical = b;
    }

    final boolean getCritical() {
        return isCritical;
    }

    /**
     * Example: scheduled at 1000 ms and dispatched at 1250 ms gives 250; after init both are 0, so
     * it reads 0 until they are set.
     */
    int getElapsedTime() {
        return (int) (dispatchTime - scheduleTime);
    }
}
