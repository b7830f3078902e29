package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A global subscription request carries an older virtual clock than the one already known.
 */
public class EOldVirtualClockException extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 163;

    public EOldVirtualClockException()
    {
        super(ERROR_ID);
    }

    public EOldVirtualClockException(String detail)
    {
        super(ERROR_ID, detail);
    }
}
