package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The transaction belongs to another client.
 */
public class ETxnAccessViolation extends EGeneralException
{
    private static final int ERROR_ID = 198;

    public ETxnAccessViolation()
    {
        super(ERROR_ID);
    }

    public ETxnAccessViolation(String detail)
    {
        super(ERROR_ID, detail);
    }
}
