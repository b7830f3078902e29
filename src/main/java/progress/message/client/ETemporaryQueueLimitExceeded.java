package progress.message.client;

/**
 * Checked error; both constructors give id 152, which getErrorId reports to callers.
 */
public class ETemporaryQueueLimitExceeded extends EGeneralException
{
    private static final int ERROR_ID = 152;

    /**
     * Constructs a ETemporaryQueueLimitExceeded with no detail message.
     */
    public ETemporaryQueueLimitExceeded()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ETemporaryQueueLimitExceeded with the specified detail message.
     */
    public ETemporaryQueueLimitExceeded(String detail)
    {
        super(ERROR_ID, detail);
    }
}
