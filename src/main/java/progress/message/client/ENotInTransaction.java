package progress.message.client;

/**
 * Checked error; both constructors give id 130, which getErrorId then reports.
 */
public class ENotInTransaction extends EGeneralException
{
    private static final int ERROR_ID = 130;

    /**
     * Constructs a ENotInTransaction with no detail message.
     */
    public ENotInTransaction()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ENotInTransaction with the specified detail message.
     */
    public ENotInTransaction(String detail)
    {
        super(ERROR_ID, detail);
    }
}
