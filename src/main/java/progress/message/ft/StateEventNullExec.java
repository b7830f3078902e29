package progress.message.ft;

import progress.message.zclient.IStateEvent;

/**
 * A replicated event as the standby logs it: written to the standby's recovery log like the
 * wrapped event, but executing nothing once flushed, since the standby's recovery processing
 * applies the event itself.
 */
public class StateEventNullExec extends StateEventWrapper
{
    public StateEventNullExec(IStateEvent event)
    {
        super(event);
    }

    /**
     * This is left empty, because running the event here as well would apply it a second time.
     */
    public void exec()
    {
    }
}
