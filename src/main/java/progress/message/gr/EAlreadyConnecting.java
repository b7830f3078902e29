package progress.message.gr;

import progress.message.client.EGeneralException;
import progress.message.client.ErrorCodes;

/**
 * Another thread is already connecting to the same remote broker (same client id); the connect is retried later.
 */
public class EAlreadyConnecting extends EGeneralException
{
    /**
     * Both constructors pass this one error id. A detail string, when given, goes along with it.
     */
    private static final int ERROR_ID = ErrorCodes.ERROR_ID_EAlreadyConnecting;

    public EAlreadyConnecting()
    {
        super(ERROR_ID);
    }

    public EAlreadyConnecting(String detail)
    {
        super(ERROR_ID, detail);
    }
}
