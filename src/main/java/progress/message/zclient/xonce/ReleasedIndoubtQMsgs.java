package progress.message.zclient.xonce;

import java.util.LinkedList;

import progress.message.zclient.IStateEvent;

/**
 * What releasing a client's in-doubt queue messages produced: the event that logs their return to
 * the queues, and the tracking numbers of those whose queue no longer exists (cancelled).
 */
public class ReleasedIndoubtQMsgs
{
    private IStateEvent m_reenqueueEvt;
    /**
     * Stays null until the first cancelled ID is added, so callers must expect null rather than an
     * empty list when nothing was cancelled.
     */
    private LinkedList m_cancelled;

    public ReleasedIndoubtQMsgs()
    {
    }

    public void setReenqueueEvt(IStateEvent evt)
    {
        m_reenqueueEvt = evt;
    }

    public IStateEvent getReenqueueEvt()
    {
        return m_reenqueueEvt;
    }

    public void addCancelledID(long tracking)
    {
        if (m_cancelled == null)
            m_cancelled = new LinkedList();
        m_cancelled.add(Long.valueOf(tracking));
    }

    /** The cancelled tracking numbers (Long), or null when there are none. */
    public LinkedList getCancelledList()
    {
        return m_cancelled;
    }
}
