package progress.message.client;

/**
 * Checked error; both constructors give id 123, which getErrorId then reports.
 */
public class EUnknownTransaction extends EGeneralException
{
    private static final int ERROR_ID = 123;

    /**
     * Constructs a EUnknownTransaction with no detail message.
     */
    public EUnknownTransaction()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EUnknownTransaction with the specified detail message.
     */
    public EUnknownTransaction(String detail)
    {
        super(ERROR_ID, detail);
    }
}
