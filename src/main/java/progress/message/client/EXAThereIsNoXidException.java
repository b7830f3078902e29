package progress.message.client;

/**
 * Both constructors give this exception the same error id, ERROR_ID, with or without a detail
 * message.
 */
public class EXAThereIsNoXidException extends EGeneralException
{
    private static final int ERROR_ID = 800;

    /**
     * Constructs a EXAThereIsNoXidException with no detail message.
     */
    public EXAThereIsNoXidException()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EXAThereIsNoXidException with the specified detail message.
     */
    public EXAThereIsNoXidException(String detail)
    {
        super(ERROR_ID, detail);
    }
}
