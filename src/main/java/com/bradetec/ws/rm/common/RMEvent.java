package com.bradetec.ws.rm.common;

import org.apache.axis.MessageContext;

/**
 * An event of a sequence's state machine. execute() hands it at once to the state of its
 * sequence; events queued on a sequence (enqueue) are executed by the manager's dispatch thread.
 */
public abstract class RMEvent
{
    private RMSequenceSupport m_sequence;
    private MessageContext m_context;

    public RMSequenceSupport getSequence()
    {
        return m_sequence;
    }

    public void setSequence(RMSequenceSupport sequence)
    {
        m_sequence = sequence;
    }

    public MessageContext getContext()
    {
        return m_context;
    }

    /**
     * The context travels with the event to the state that executes it.
     */
    public void setContext(MessageContext context)
    {
        m_context = context;
    }

    /** Runs the event in the state of its sequence. */
    public abstract void execute();

    /** Bytes the event holds on a work queue, for throttling; the context is shared, so 0. */
    public long memoryLength()
    {
        return 0;
    }

    public String toString()
    {
        String n = getClass().getName();
        // Short class name for logs: "a.b.FooEvt" gives "FooEvt". With no dot, lastIndexOf is -1
        // and the whole name is kept.
        return n.substring(n.lastIndexOf('.') + 1);
    }
}
