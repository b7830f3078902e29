package progress.message.client;

/**
 * Reports id 127. Catching EUserAlreadyConnected still catches it despite the different id.
 */
public class EUserAlreadyConnectedPendingReconnect extends EUserAlreadyConnected
{
    private static final int ERROR_ID = 127;

    /**
     * Constructs a EUserAlreadyConnectedPendingReconnect with no detail message.
     */
    public EUserAlreadyConnectedPendingReconnect()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EUserAlreadyConnectedPendingReconnect with the specified detail message.
     */
    public EUserAlreadyConnectedPendingReconnect(String detail)
    {
        super(ERROR_ID, detail);
    }
}
