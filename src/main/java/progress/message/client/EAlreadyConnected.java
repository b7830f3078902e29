package progress.message.client;

public class EAlreadyConnected extends EGeneralException
{
    /**
     * Both constructors give the superclass this id, 110.
     */
    private static final int ERROR_ID = 110;

    /**
     * Constructs a EAlreadyConnected with no detail message.
     */
    public EAlreadyConnected()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EAlreadyConnected with the specified detail message.
     */
    public EAlreadyConnected(String detail)
    {
        super(ERROR_ID, detail);
    }
}
