package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId returns 0.
 */
public class EInauthenticClient extends ESecurityGeneralException
{
    /**
     * Constructs a EInauthenticClient with no detail message.
     */
    public EInauthenticClient()
    {
        super();
    }

    /**
     * Constructs a EInauthenticClient with the specified detail message.
     */
    public EInauthenticClient(String detail)
    {
        super(detail);
    }
}
