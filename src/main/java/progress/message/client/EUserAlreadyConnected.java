package progress.message.client;

/**
 * A connect failure with id 129. The protected constructors let the pending-reconnect subclass
 * report 127 instead.
 */
public class EUserAlreadyConnected extends EConnectFailure
{
    private static final int ERROR_ID = 129;

    /**
     * Constructs a EUserAlreadyConnected with no detail message.
     */
    public EUserAlreadyConnected()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EUserAlreadyConnected with the specified detail message.
     */
    public EUserAlreadyConnected(String detail)
    {
        super(ERROR_ID, detail);
    }

    protected EUserAlreadyConnected(int id)
    {
        super(id);
    }

    protected EUserAlreadyConnected(int id, String detail)
    {
        super(id, detail);
    }
}
