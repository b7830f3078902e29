package progress.message.interbroker;

import progress.message.util.DebugState;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * The label of a subscription to one subject changed.
 */
class SubjectLabelUpdateEvent extends LabelUpdateEvent
{
    private final ISubject m_subject;

    SubjectLabelUpdateEvent(long id, ISubject subject, Label oldLabel, Label newLabel)
    {
        // A debug name is given only when GLOBAL_DEBUG_ON is set; otherwise the event's name is
        // null.
        super(DebugState.GLOBAL_DEBUG_ON ? "SubjectLabelUpdateEvent" : null, id, oldLabel, newLabel);
        m_subject = subject;
    }

    ISubject getSubject() { return m_subject; }

    public String toString()
    {
        return "SubjectLabelUpdateEvent client= " + getId() + " subject= " + m_subject;
    }
}
