package progress.message.client;

/**
 * Checked error; both constructors give id 108, which getErrorId then reports.
 */
public class EDefaultHandlerNotSet extends EGeneralException
{
    private static final int ERROR_ID = 108;

    /**
     * Constructs a EDefaultHandlerNotSet with no detail message.
     */
    public EDefaultHandlerNotSet()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EDefaultHandlerNotSet with the specified detail message.
     */
    public EDefaultHandlerNotSet(String detail)
    {
        super(ERROR_ID, detail);
    }
}
