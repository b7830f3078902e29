package progress.message.client;

public class EBrokerStateDiscarded extends EGeneralException
{
    /**
     * Both constructors give the superclass this id, 126.
     */
    private static final int ERROR_ID = 126;

    /**
     * Constructs a EBrokerStateDiscarded with no detail message.
     */
    public EBrokerStateDiscarded()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EBrokerStateDiscarded with the specified detail message.
     */
    public EBrokerStateDiscarded(String detail)
    {
        super(ERROR_ID, detail);
    }
}
