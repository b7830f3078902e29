package progress.message.interbroker;

import progress.message.util.DebugState;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * A local client subscribed with a route limit above 1: the subscription is forwarded to the
 * collective groups it may reach.
 */
class SubscribeEvent extends IBEvent
{
    private final long m_id;
    private final ISubject m_subject;
    private final Label m_label;

    SubscribeEvent(long id, ISubject subject, Label label)
    {
        // As with the other events, the name is set only when GLOBAL_DEBUG_ON is on, and is null
        // otherwise.
        super(DebugState.GLOBAL_DEBUG_ON ? "SubscribeEvent" : null);
        m_id = id;
        m_subject = subject;
        m_label = label;
    }

    long getId() { return m_id; }

    ISubject getSubject() { return m_subject; }

    Label getLabel() { return m_label; }

    public void process(Interbroker ib)
    {
        // The Interbroker does the work in processSubscribe, using this event's id, subject and
        // label.
        ib.processSubscribe(this);
    }

    public String toString()
    {
        // The id is printed as "client=", the local client whose subscription this is.
        return "SubscribeEvent client= " + m_id + " subject= " + m_subject;
    }
}
