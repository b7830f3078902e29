package progress.message.client;

/**
 * Checked error; both constructors give id 802, which getErrorId reports to callers.
 */
public class EXAInvalidOperationException extends EGeneralException
{
    private static final int ERROR_ID = 802;

    /**
     * Constructs a EXAInvalidOperationException with no detail message.
     */
    public EXAInvalidOperationException()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EXAInvalidOperationException with the specified detail message.
     */
    public EXAInvalidOperationException(String detail)
    {
        super(ERROR_ID, detail);
    }
}
