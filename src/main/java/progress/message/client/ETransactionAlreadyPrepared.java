package progress.message.client;

/**
 * Checked error; both constructors give id 120, which getErrorId reports to callers.
 */
public class ETransactionAlreadyPrepared extends EGeneralException
{
    private static final int ERROR_ID = 120;

    /**
     * Constructs a ETransactionAlreadyPrepared with no detail message.
     */
    public ETransactionAlreadyPrepared()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ETransactionAlreadyPrepared with the specified detail message.
     */
    public ETransactionAlreadyPrepared(String detail)
    {
        super(ERROR_ID, detail);
    }
}
