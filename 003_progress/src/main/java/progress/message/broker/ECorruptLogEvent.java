package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A recovery log event is corrupt.
 */
public class ECorruptLogEvent extends EGeneralException
{
    private static final int ERROR_ID = 139;

    public ECorruptLogEvent()
    {
        super(ERROR_ID);
    }

    public ECorruptLogEvent(String detail)
    {
        super(ERROR_ID, detail);
    }
}
