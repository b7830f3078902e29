package progress.message.broker;

import progress.message.client.EConnectionLimitExceeded;

/**
 * A connection from another IP address would exceed the licensed number of IP addresses. It is a
 * connection limit: the connection checks declare EConnectionLimitExceeded.
 */
public class EIPAddressLimitExceeded extends EConnectionLimitExceeded
{
    private static final int ERROR_ID = 158;

    public EIPAddressLimitExceeded()
    {
        super();
    }

    public EIPAddressLimitExceeded(String detail)
    {
        super(detail);
    }

    /**
     * Reports 158 for this condition, while handlers of EConnectionLimitExceeded still catch it.
     */
    public int getErrorId()
    {
        return ERROR_ID;
    }
}
