package progress.message.interbroker;

import progress.message.zclient.Label;

/**
 * The label of a subscription changed: the collective groups add, drop or update it depending on
 * whether the old and the new route limits let it be forwarded to them.
 */
abstract class LabelUpdateEvent extends IBEvent
{
    private final long m_id;
    private final Label m_oldLabel;
    private final Label m_newLabel;

    LabelUpdateEvent(String debugName, long id, Label oldLabel, Label newLabel)
    {
        super(debugName);
        m_id = id;
        m_oldLabel = oldLabel;
        m_newLabel = newLabel;
    }

    long getId() { return m_id; }

    Label getOldLabel() { return m_oldLabel; }

    Label getNewLabel() { return m_newLabel; }

    public void process(Interbroker ib)
    {
        // Processing runs on the interbroker's thread, so label updates reach the groups in queue
        // order with the other events.
        ib.processLabelUpdate(this);
    }
}
