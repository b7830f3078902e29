package progress.message.client;

/**
 * Uses the same id, 101, as EBrokerVersionMismatch but is no subclass of it, so a catch of
 * EBrokerVersionMismatch does not catch this.
 */
public class EBrokerVersionMismatchNoSSL extends EConnectFailure
{
    private static final int ERROR_ID = 101;

    /**
     * Constructs a EBrokerVersionMismatchNoSSL with no detail message.
     */
    public EBrokerVersionMismatchNoSSL()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EBrokerVersionMismatchNoSSL with the specified detail message.
     */
    public EBrokerVersionMismatchNoSSL(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a EBrokerVersionMismatchNoSSL with the detail message and the two session versions.
     */
    public EBrokerVersionMismatchNoSSL(String detail, int brokerVersion, int clientVersion)
    {
        super(ERROR_ID, detail + " (broker session version " + brokerVersion + ", client session version " + clientVersion + ")");
    }
}
