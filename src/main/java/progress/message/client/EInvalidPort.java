package progress.message.client;

/**
 * Checked error that reports id 963 from either constructor.
 */
public class EInvalidPort extends EGeneralException
{
    private static final int ERROR_ID = 963;

    /**
     * Constructs a EInvalidPort with no detail message.
     */
    public EInvalidPort()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EInvalidPort with the specified detail message.
     */
    public EInvalidPort(String detail)
    {
        super(ERROR_ID, detail);
    }
}
