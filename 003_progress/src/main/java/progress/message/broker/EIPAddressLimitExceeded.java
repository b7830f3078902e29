package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A connection from another IP address would exceed the licensed number of IP addresses.
 */
public class EIPAddressLimitExceeded extends EGeneralException
{
    private static final int ERROR_ID = 158;

    public EIPAddressLimitExceeded()
    {
        super(ERROR_ID);
    }

    public EIPAddressLimitExceeded(String detail)
    {
        super(ERROR_ID, detail);
    }
}
