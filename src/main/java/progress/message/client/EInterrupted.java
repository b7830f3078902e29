package progress.message.client;

/**
 * Checked error with default id 999. The protected constructors let subclasses report another id.
 */
public class EInterrupted extends EGeneralException
{
    private static final int ERROR_ID = 999;

    /**
     * Constructs a EInterrupted with no detail message.
     */
    public EInterrupted()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EInterrupted with the specified detail message.
     */
    public EInterrupted(String detail)
    {
        super(ERROR_ID, detail);
    }

    protected EInterrupted(int id)
    {
        super(id);
    }

    protected EInterrupted(int id, String detail)
    {
        super(id, detail);
    }
}
