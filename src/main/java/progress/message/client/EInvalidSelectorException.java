package progress.message.client;

/**
 * Checked error; both constructors give id 133, which getErrorId reports to callers.
 */
public class EInvalidSelectorException extends EGeneralException
{
    private static final int ERROR_ID = 133;

    /**
     * Constructs a EInvalidSelectorException with no detail message.
     */
    public EInvalidSelectorException()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EInvalidSelectorException with the specified detail message.
     */
    public EInvalidSelectorException(String detail)
    {
        super(ERROR_ID, detail);
    }
}
