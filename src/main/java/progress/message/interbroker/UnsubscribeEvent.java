package progress.message.interbroker;

import progress.message.util.DebugState;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * A local client closed a subscription with a route limit above 1: it is removed from the
 * collective groups it was forwarded to.
 */
class UnsubscribeEvent extends IBEvent
{
    private final long m_id;
    private final ISubject m_subject;
    private final Label m_label;

    UnsubscribeEvent(long id, ISubject subject, Label label)
    {
        // The debug name is set only when GLOBAL_DEBUG_ON is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "UnsubscribeEvent" : null);
        m_id = id;
        m_subject = subject;
        m_label = label;
    }

    long getId() { return m_id; }

    ISubject getSubject() { return m_subject; }

    Label getLabel() { return m_label; }

    public void process(Interbroker ib)
    {
        // The Interbroker does the work in processUnsubscribe, using this event's id, subject and
        // label.
        ib.processUnsubscribe(this);
    }

    public String toString()
    {
        return "UnsubscribeEvent client= " + m_id + " subject= " + m_subject;
    }
}
