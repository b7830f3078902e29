package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The operation was cancelled.
 */
public class EOperationCancelled extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 164;

    public EOperationCancelled()
    {
        super(ERROR_ID);
    }

    public EOperationCancelled(String detail)
    {
        super(ERROR_ID, detail);
    }
}
