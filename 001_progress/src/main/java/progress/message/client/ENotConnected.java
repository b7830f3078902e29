package progress.message.client;

public class ENotConnected extends EGeneralException
{
    private static final int ERROR_ID = 106;

    /**
     * Constructs a ENotConnected with no detail message.
     */
    public ENotConnected()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ENotConnected with the specified detail message.
     */
    public ENotConnected(String detail)
    {
        super(ERROR_ID, detail);
    }
}
