package progress.message.client;

public class EBrokerVersionMismatch extends EConnectFailure
{
    private static final int ERROR_ID = 101;

    /**
     * Constructs a EBrokerVersionMismatch with no detail message.
     */
    public EBrokerVersionMismatch()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EBrokerVersionMismatch with the specified detail message.
     */
    public EBrokerVersionMismatch(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a EBrokerVersionMismatch for a broker and a client session version that do not match.
     */
    public EBrokerVersionMismatch(int brokerVersion, int clientVersion)
    {
        // For example versions 5 and 4 give "Broker session version 5, client session version 4".
        super(ERROR_ID, "Broker session version " + brokerVersion + ", client session version " + clientVersion);
    }

    /**
     * Constructs a EBrokerVersionMismatch with the detail message and the two session versions.
     */
    public EBrokerVersionMismatch(String detail, int brokerVersion, int clientVersion)
    {
        super(ERROR_ID, detail + " (broker session version " + brokerVersion + ", client session version " + clientVersion + ")");
    }

    /**
     * For subclasses that need their own error id.
     */
    protected EBrokerVersionMismatch(int id)
    {
        super(id);
    }

    protected EBrokerVersionMismatch(int id, String detail)
    {
        super(id, detail);
    }
}
