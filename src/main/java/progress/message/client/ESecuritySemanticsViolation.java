package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId always returns 0.
 */
public class ESecuritySemanticsViolation extends ESecurityGeneralException
{
    /**
     * Constructs a ESecuritySemanticsViolation with no detail message.
     */
    public ESecuritySemanticsViolation()
    {
        super();
    }

    /**
     * Constructs a ESecuritySemanticsViolation with the specified detail message.
     */
    public ESecuritySemanticsViolation(String detail)
    {
        super(detail);
    }
}
