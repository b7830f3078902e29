package progress.message.client;

public class ESocketIdMismatch extends EGeneralException
{
    /**
     * Constructs a ESocketIdMismatch with no detail message.
     */
    public ESocketIdMismatch()
    {
        super();
    }

    /**
     * Constructs a ESocketIdMismatch with the specified detail message.
     */
    public ESocketIdMismatch(String detail)
    {
        super(detail);
    }
}
