package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * No message with the given tracking number.
 */
public class ETrackingNumNotFound extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 145;

    public ETrackingNumNotFound()
    {
        super(ERROR_ID);
    }

    public ETrackingNumNotFound(String detail)
    {
        super(ERROR_ID, detail);
    }
}
