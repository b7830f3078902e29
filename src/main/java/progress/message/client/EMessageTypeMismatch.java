package progress.message.client;

/**
 * Checked error; both constructors give id 1205, which getErrorId then reports.
 */
public class EMessageTypeMismatch extends EGeneralException
{
    private static final int ERROR_ID = 1205;

    /**
     * Constructs a EMessageTypeMismatch with no detail message.
     */
    public EMessageTypeMismatch()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EMessageTypeMismatch with the specified detail message.
     */
    public EMessageTypeMismatch(String detail)
    {
        super(ERROR_ID, detail);
    }
}
