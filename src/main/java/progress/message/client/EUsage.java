package progress.message.client;

/**
 * Checked error with default id 99. The (int, String) constructor lets callers report another id
 * under this type.
 */
public class EUsage extends EGeneralException
{
    private static final int ERROR_ID = 99;

    /**
     * Constructs a EUsage with no detail message.
     */
    public EUsage()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EUsage with the specified detail message.
     */
    public EUsage(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a EUsage with the given error id and detail message.
     */
    public EUsage(int id, String detail)
    {
        super(id, detail);
    }
}
