package progress.message.client;

/**
 * Checked error; both constructors give id 801, which getErrorId reports to callers.
 */
public class EXADuplicateXidException extends EGeneralException
{
    private static final int ERROR_ID = 801;

    /**
     * Constructs a EXADuplicateXidException with no detail message.
     */
    public EXADuplicateXidException()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EXADuplicateXidException with the specified detail message.
     */
    public EXADuplicateXidException(String detail)
    {
        super(ERROR_ID, detail);
    }
}
