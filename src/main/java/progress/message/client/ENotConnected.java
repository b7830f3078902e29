package progress.message.client;

/**
 * Not connected. It is a network failure: the send methods that report network failures throw it.
 */
public class ENotConnected extends ENetworkFailure
{
    private static final int ERROR_ID = 106;

    /**
     * Constructs a ENotConnected with no detail message.
     */
    public ENotConnected()
    {
        // Passes a null detail because the parent has no id-only constructor. The id becomes 106,
        // not 104.
        super(ERROR_ID, null);
    }

    /**
     * Constructs a ENotConnected with the specified detail message.
     */
    public ENotConnected(String detail)
    {
        super(ERROR_ID, detail);
    }
}
