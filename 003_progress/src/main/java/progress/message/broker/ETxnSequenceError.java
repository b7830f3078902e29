package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A transaction operation came out of sequence (for example a publish after prepare).
 */
public class ETxnSequenceError extends EGeneralException
{
    private static final int ERROR_ID = 196;

    public ETxnSequenceError()
    {
        super(ERROR_ID);
    }

    public ETxnSequenceError(String detail)
    {
        super(ERROR_ID, detail);
    }
}
