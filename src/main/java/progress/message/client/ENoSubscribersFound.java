package progress.message.client;

/**
 * Checked error; both constructors give id 162, which getErrorId then reports.
 */
public class ENoSubscribersFound extends EGeneralException
{
    private static final int ERROR_ID = 162;

    /**
     * Constructs a ENoSubscribersFound with no detail message.
     */
    public ENoSubscribersFound()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ENoSubscribersFound with the specified detail message.
     */
    public ENoSubscribersFound(String detail)
    {
        super(ERROR_ID, detail);
    }
}
