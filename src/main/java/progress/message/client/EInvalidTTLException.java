package progress.message.client;

/**
 * Checked error that reports id 221 from every constructor.
 */
public class EInvalidTTLException extends EGeneralException
{
    private static final int ERROR_ID = 221;

    /**
     * Constructs a EInvalidTTLException with no detail message.
     */
    public EInvalidTTLException()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EInvalidTTLException with the specified detail message.
     */
    public EInvalidTTLException(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a EInvalidTTLException for the given time to live (ms).
     */
    public EInvalidTTLException(long ttl)
    {
        // The value is put in the message, so -5 gives "Invalid time to live: -5".
        super(ERROR_ID, "Invalid time to live: " + ttl);
    }
}
