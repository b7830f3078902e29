package progress.message.client;

/**
 * Checked error; both constructors give id 150, which getErrorId then reports.
 */
public class EConnectionLimitExceeded extends EGeneralException
{
    private static final int ERROR_ID = 150;

    /**
     * Constructs a EConnectionLimitExceeded with no detail message.
     */
    public EConnectionLimitExceeded()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EConnectionLimitExceeded with the specified detail message.
     */
    public EConnectionLimitExceeded(String detail)
    {
        super(ERROR_ID, detail);
    }
}
