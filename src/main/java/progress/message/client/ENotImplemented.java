package progress.message.client;

/**
 * An operation that is not implemented. It is thrown from methods that declare no errors, so it is
 * unchecked.
 */
public class ENotImplemented extends RuntimeException
{
    private static final int ERROR_ID = 107;

    /**
     * Constructs a ENotImplemented with no detail message.
     */
    public ENotImplemented()
    {
        super();
    }

    /**
     * Constructs a ENotImplemented with the specified detail message.
     */
    public ENotImplemented(String detail)
    {
        super(detail);
    }

    /**
     * Unchecked, so it is not an EGeneralException. This method supplies its fixed id 107 instead.
     */
    public int getErrorId()
    {
        return ERROR_ID;
    }
}
