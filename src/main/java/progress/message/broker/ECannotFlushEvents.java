package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * Recovery log events could not be flushed.
 */
public class ECannotFlushEvents extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 1409;

    public ECannotFlushEvents()
    {
        super(ERROR_ID);
    }

    public ECannotFlushEvents(String detail)
    {
        super(ERROR_ID, detail);
    }
}
