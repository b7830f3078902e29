package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId always returns 0.
 */
public class EUnauthorizedHttpNode extends ESecurityGeneralException
{
    /**
     * Constructs a EUnauthorizedHttpNode with no detail message.
     */
    public EUnauthorizedHttpNode()
    {
        super();
    }

    /**
     * Constructs a EUnauthorizedHttpNode with the specified detail message.
     */
    public EUnauthorizedHttpNode(String detail)
    {
        super(detail);
    }
}
