package progress.message.client;

public class EBrokerRedirected extends EGeneralException
{
    private static final int ERROR_ID = 181;

    /**
     * Constructs a EBrokerRedirected with no detail message.
     */
    public EBrokerRedirected()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EBrokerRedirected with the specified detail message.
     */
    public EBrokerRedirected(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * For subclasses with their own error id, such as EBrokerFailoverRedirected.
     */
    protected EBrokerRedirected(int id)
    {
        super(id);
    }

    protected EBrokerRedirected(int id, String detail)
    {
        super(id, detail);
    }

    /**
     * The URL of the broker to connect to instead (the detail message).
     */
    public String getNewBrokerURL()
    {
        // The URL travels as the detail message, so a redirect must be created with it as detail.
        return getMessage();
    }
}
