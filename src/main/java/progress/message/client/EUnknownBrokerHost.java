package progress.message.client;

public class EUnknownBrokerHost extends EGeneralException
{
    private static final int ERROR_ID = 103;

    /**
     * Constructs a EUnknownBrokerHost with no detail message.
     */
    public EUnknownBrokerHost()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EUnknownBrokerHost with the specified detail message.
     */
    public EUnknownBrokerHost(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a EUnknownBrokerHost that reports the text of the exception it stands for.
     */
    public EUnknownBrokerHost(Exception e)
    {
        // String.valueOf keeps a null e from throwing, and the detail then reads "null". e itself
        // is not kept.
        super(ERROR_ID, String.valueOf(e));
    }
}
