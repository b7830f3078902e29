package progress.message.client;

/**
 * Unlike most security errors here, it has an id, 125, passed through the protected constructors.
 */
public class EUnauthorizedToReceiveFromQueue extends ESecurityGeneralException
{
    private static final int ERROR_ID = 125;

    /**
     * Constructs a EUnauthorizedToReceiveFromQueue with no detail message.
     */
    public EUnauthorizedToReceiveFromQueue()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EUnauthorizedToReceiveFromQueue with the specified detail message.
     */
    public EUnauthorizedToReceiveFromQueue(String detail)
    {
        super(ERROR_ID, detail);
    }
}
