package progress.message.interbroker;

import progress.message.zclient.DebugObject;

/**
 * An internal event of the interbroker (a subscription change, a neighbour connecting, a durable
 * subscription update), queued on the interbroker's event queue and processed in order by its
 * thread. When queued it is stamped with the interbroker's virtual clock; a collective group only
 * applies events stamped after it was created.
 */
public abstract class IBEvent extends DebugObject
{
    /**
     * Zero until the event is queued and stamped.
     */
    private long m_enqueueVTime;

    protected IBEvent(String debugName)
    {
        super(debugName);
    }

    /** Does the work of the event on the interbroker's thread. */
    public abstract void process(Interbroker ib);

    /**
     * Set when the event is put on the queue. Groups compare it with their own creation time to
     * decide whether to apply the event.
     */
    void setEnqueueVTime(long vtime)
    {
        m_enqueueVTime = vtime;
    }

    long getEnqueueVTime()
    {
        return m_enqueueVTime;
    }
}
