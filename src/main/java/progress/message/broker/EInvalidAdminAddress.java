package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * An administrative request names an address that is not valid.
 */
public class EInvalidAdminAddress extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 156;

    public EInvalidAdminAddress()
    {
        super(ERROR_ID);
    }

    public EInvalidAdminAddress(String detail)
    {
        super(ERROR_ID, detail);
    }
}
