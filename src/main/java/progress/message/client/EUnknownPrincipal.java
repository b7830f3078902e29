package progress.message.client;

/**
 * Security error that carries id 2300 instead of the usual security id 0.
 */
public class EUnknownPrincipal extends ESecurityGeneralException
{
    private static final int ERROR_ID = 2300;

    /**
     * Constructs a EUnknownPrincipal with no detail message.
     */
    public EUnknownPrincipal()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EUnknownPrincipal with the specified detail message.
     */
    public EUnknownPrincipal(String detail)
    {
        super(ERROR_ID, detail);
    }
}
