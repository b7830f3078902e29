package progress.message.client;

public class ENotImplemented extends EGeneralException
{
    private static final int ERROR_ID = 107;

    /**
     * Constructs a ENotImplemented with no detail message.
     */
    public ENotImplemented()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ENotImplemented with the specified detail message.
     */
    public ENotImplemented(String detail)
    {
        super(ERROR_ID, detail);
    }
}
