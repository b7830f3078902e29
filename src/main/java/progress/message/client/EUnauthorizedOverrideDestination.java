package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId returns 0 for both constructors.
 */
public class EUnauthorizedOverrideDestination extends ESecurityGeneralException
{
    /**
     * Constructs a EUnauthorizedOverrideDestination with no detail message.
     */
    public EUnauthorizedOverrideDestination()
    {
        super();
    }

    /**
     * Constructs a EUnauthorizedOverrideDestination with the specified detail message.
     */
    public EUnauthorizedOverrideDestination(String detail)
    {
        super(detail);
    }
}
