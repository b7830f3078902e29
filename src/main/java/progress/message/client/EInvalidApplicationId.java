package progress.message.client;

/**
 * Checked error; both constructors give id 109, which getErrorId then reports.
 */
public class EInvalidApplicationId extends EGeneralException
{
    private static final int ERROR_ID = 109;

    /**
     * Constructs a EInvalidApplicationId with no detail message.
     */
    public EInvalidApplicationId()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EInvalidApplicationId with the specified detail message.
     */
    public EInvalidApplicationId(String detail)
    {
        super(ERROR_ID, detail);
    }
}
