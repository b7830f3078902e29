package progress.message.client;

/**
 * Security error with id 0. EUnauthorizedClient extends it and shares that id.
 */
public class ESecurityPolicyViolation extends ESecurityGeneralException
{
    /**
     * Constructs a ESecurityPolicyViolation with no detail message.
     */
    public ESecurityPolicyViolation()
    {
        super();
    }

    /**
     * Constructs a ESecurityPolicyViolation with the specified detail message.
     */
    public ESecurityPolicyViolation(String detail)
    {
        super(detail);
    }
}
