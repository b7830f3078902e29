package progress.message.security;

import progress.message.client.EGeneralException;

/**
 * The authentication service (an authentication SPI) could not be loaded or used; the error id
 * tells why.
 */
public class ENoAuthService extends EGeneralException
{
    /** No authentication service can check the connect request (security on, but no credentials). */
    public ENoAuthService()
    {
        super();
    }

    /**
     * errorId tells the cause; detail adds text to the message.
     */
    public ENoAuthService(int errorId, String detail)
    {
        super(errorId, detail);
    }
}
