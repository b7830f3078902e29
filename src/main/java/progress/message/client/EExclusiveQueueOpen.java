package progress.message.client;

/**
 * Checked error; both constructors give id 124, which getErrorId then reports.
 */
public class EExclusiveQueueOpen extends EGeneralException
{
    private static final int ERROR_ID = 124;

    /**
     * Constructs a EExclusiveQueueOpen with no detail message.
     */
    public EExclusiveQueueOpen()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EExclusiveQueueOpen with the specified detail message.
     */
    public EExclusiveQueueOpen(String detail)
    {
        super(ERROR_ID, detail);
    }
}
