package progress.message.client;

/**
 * Checked error; both constructors give id 151, which getErrorId then reports.
 */
public class ESessionLimitExceeded extends EGeneralException
{
    private static final int ERROR_ID = 151;

    /**
     * Constructs a ESessionLimitExceeded with no detail message.
     */
    public ESessionLimitExceeded()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ESessionLimitExceeded with the specified detail message.
     */
    public ESessionLimitExceeded(String detail)
    {
        super(ERROR_ID, detail);
    }
}
