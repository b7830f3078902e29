package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A message names a client address that is not valid.
 */
public class EInvalidClientAddress extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 155;

    public EInvalidClientAddress()
    {
        super(ERROR_ID);
    }

    public EInvalidClientAddress(String detail)
    {
        super(ERROR_ID, detail);
    }
}
