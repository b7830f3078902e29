package progress.message.client;

/**
 * Checked error; both constructors give id 157, which getErrorId reports to callers.
 */
public class EClientNotRegistered extends EGeneralException
{
    private static final int ERROR_ID = 157;

    /**
     * Constructs a EClientNotRegistered with no detail message.
     */
    public EClientNotRegistered()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EClientNotRegistered with the specified detail message.
     */
    public EClientNotRegistered(String detail)
    {
        super(ERROR_ID, detail);
    }
}
