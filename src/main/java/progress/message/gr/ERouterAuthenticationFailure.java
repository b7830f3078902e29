package progress.message.gr;

import progress.message.client.EGeneralException;
import progress.message.client.ErrorCodes;

/**
 * A routing node refused this broker's credentials, or its own could not be checked, while a routing connection was made.
 */
public class ERouterAuthenticationFailure extends EGeneralException
{
    /**
     * Both constructors report this one error id. A detail string, when given, goes along with it.
     */
    private static final int ERROR_ID = ErrorCodes.ERROR_ID_ERouterAuthenticationFailure;

    public ERouterAuthenticationFailure()
    {
        super(ERROR_ID);
    }

    public ERouterAuthenticationFailure(String detail)
    {
        super(ERROR_ID, detail);
    }
}
