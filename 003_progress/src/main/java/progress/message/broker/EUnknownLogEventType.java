package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A recovery log event has a type that is not known.
 */
public class EUnknownLogEventType extends EGeneralException
{
    private static final int ERROR_ID = 142;

    public EUnknownLogEventType()
    {
        super(ERROR_ID);
    }

    public EUnknownLogEventType(String detail)
    {
        super(ERROR_ID, detail);
    }
}
