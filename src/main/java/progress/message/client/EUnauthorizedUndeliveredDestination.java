package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId returns 0 from either constructor.
 */
public class EUnauthorizedUndeliveredDestination extends ESecurityGeneralException
{
    /**
     * Constructs a EUnauthorizedUndeliveredDestination with no detail message.
     */
    public EUnauthorizedUndeliveredDestination()
    {
        super();
    }

    /**
     * Constructs a EUnauthorizedUndeliveredDestination with the specified detail message.
     */
    public EUnauthorizedUndeliveredDestination(String detail)
    {
        super(detail);
    }
}
