package progress.message.client;

/**
 * Checked error with id 121 by default. The int constructors let subclasses keep this type but
 * report their own id.
 */
public class EConnectFailure extends EGeneralException
{
    private static final int ERROR_ID = 121;

    /**
     * Constructs a EConnectFailure with no detail message.
     */
    public EConnectFailure()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EConnectFailure with the specified detail message.
     */
    public EConnectFailure(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a EConnectFailure with the given error id and no detail message.
     */
    public EConnectFailure(int id)
    {
        super(id);
    }

    /**
     * Constructs a EConnectFailure with the given error id and detail message.
     */
    public EConnectFailure(int id, String detail)
    {
        super(id, detail);
    }
}
