package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A recovery log event is not valid here.
 */
public class EInvalidLogEvent extends EGeneralException
{
    private static final int ERROR_ID = 144;

    public EInvalidLogEvent()
    {
        super(ERROR_ID);
    }

    public EInvalidLogEvent(String detail)
    {
        super(ERROR_ID, detail);
    }
}
