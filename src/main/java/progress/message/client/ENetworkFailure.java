package progress.message.client;

/**
 * Checked error with id 104. The (int, String) constructor lets subclasses such as ENotConnected
 * report their own id.
 */
public class ENetworkFailure extends EGeneralException
{
    private static final int ERROR_ID = 104;

    /**
     * Constructs a ENetworkFailure with no detail message.
     */
    public ENetworkFailure()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ENetworkFailure with the specified detail message.
     */
    public ENetworkFailure(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a ENetworkFailure with the given error id and detail message.
     */
    public ENetworkFailure(int id, String detail)
    {
        super(id, detail);
    }
}
