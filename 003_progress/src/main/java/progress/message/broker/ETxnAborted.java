package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The transaction has been aborted.
 */
public class ETxnAborted extends EGeneralException
{
    private static final int ERROR_ID = 199;

    public ETxnAborted()
    {
        super(ERROR_ID);
    }

    public ETxnAborted(String detail)
    {
        super(ERROR_ID, detail);
    }
}
