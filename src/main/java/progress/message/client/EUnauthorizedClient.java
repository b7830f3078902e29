package progress.message.client;

/**
 * Inherits the policy-violation constructors, so getErrorId returns 0.
 */
public class EUnauthorizedClient extends ESecurityPolicyViolation
{
    /**
     * Constructs a EUnauthorizedClient with no detail message.
     */
    public EUnauthorizedClient()
    {
        super();
    }

    /**
     * Constructs a EUnauthorizedClient with the specified detail message.
     */
    public EUnauthorizedClient(String detail)
    {
        super(detail);
    }
}
