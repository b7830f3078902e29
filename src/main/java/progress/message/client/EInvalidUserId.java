package progress.message.client;

/**
 * Checked error that reports id 170 from either constructor.
 */
public class EInvalidUserId extends EGeneralException
{
    private static final int ERROR_ID = 170;

    /**
     * Constructs a EInvalidUserId with no detail message.
     */
    public EInvalidUserId()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EInvalidUserId with the specified detail message.
     */
    public EInvalidUserId(String detail)
    {
        super(ERROR_ID, detail);
    }
}
