package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * Writing would overwrite a protected block of the recovery log.
 */
public class EProtectedBlockReached extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 141;

    public EProtectedBlockReached()
    {
        super(ERROR_ID);
    }

    public EProtectedBlockReached(String detail)
    {
        super(ERROR_ID, detail);
    }
}
