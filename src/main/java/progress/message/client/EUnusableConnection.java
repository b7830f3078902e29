package progress.message.client;

/**
 * Checked error; both constructors give id 149, which getErrorId then reports.
 */
public class EUnusableConnection extends EGeneralException
{
    private static final int ERROR_ID = 149;

    /**
     * Constructs a EUnusableConnection with no detail message.
     */
    public EUnusableConnection()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EUnusableConnection with the specified detail message.
     */
    public EUnusableConnection(String detail)
    {
        super(ERROR_ID, detail);
    }
}
