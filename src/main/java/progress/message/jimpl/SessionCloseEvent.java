package progress.message.jimpl;

import java.util.EventObject;

/** Sent to a session's event handlers when the session closes; its source is the session. */
public class SessionCloseEvent extends EventObject
{
    /**
     * The session must not be null, since EventObject rejects a null source.
     */
    public SessionCloseEvent(javax.jms.Session session)
    {
        super(session);
    }
}
