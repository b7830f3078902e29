package progress.message.client;

/**
 * Checked error; both constructors give id 4022, which getErrorId reports to callers.
 */
public class EInvalidCompressionFactory extends EGeneralException
{
    private static final int ERROR_ID = 4022;

    /**
     * Constructs a EInvalidCompressionFactory with no detail message.
     */
    public EInvalidCompressionFactory()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EInvalidCompressionFactory with the specified detail message.
     */
    public EInvalidCompressionFactory(String detail)
    {
        super(ERROR_ID, detail);
    }
}
