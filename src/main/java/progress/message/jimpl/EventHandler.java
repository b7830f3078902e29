package progress.message.jimpl;

import java.util.EventObject;

/** Told of a session's events (a SessionCloseEvent when it closes); see Session.addEventHandler. */
public interface EventHandler
{
    /**
     * The event's concrete type tells which session event happened.
     */
    public void handleEvent(EventObject evt);
}
