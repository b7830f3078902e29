package progress.message.client;

public class EBrokerFailoverRedirected extends EBrokerRedirected
{
    private static final int ERROR_ID = 182;

    /**
     * Constructs a EBrokerFailoverRedirected with no detail message.
     */
    public EBrokerFailoverRedirected()
    {
        // Uses the protected constructor of EBrokerRedirected so the id is 182 instead of 181.
        super(ERROR_ID);
    }

    /**
     * Constructs a EBrokerFailoverRedirected with the specified detail message.
     */
    public EBrokerFailoverRedirected(String detail)
    {
        super(ERROR_ID, detail);
    }
}
