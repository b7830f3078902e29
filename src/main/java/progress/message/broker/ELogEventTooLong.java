package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A log event does not fit in the space it is to be written to.
 */
public class ELogEventTooLong extends EGeneralException
{
    private static final int ERROR_ID = 143;

    public ELogEventTooLong(LogEvent evt)
    {
        // The detail includes the event's toString(), naming its type and fields.
        super(ERROR_ID, "log event too long: " + evt);
    }
}
