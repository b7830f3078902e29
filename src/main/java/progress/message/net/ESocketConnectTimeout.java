package progress.message.net;

import progress.message.client.EGeneralException;

/**
 * Opening a connection to the broker took longer than the connect timeout.
 */
public class ESocketConnectTimeout extends EGeneralException
{
    /**
     * Every instance carries error id 4021.
     */
    private static final int ERROR_ID = 4021;

    public ESocketConnectTimeout(String detail)
    {
        super(ERROR_ID, detail);
    }
}
