package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId returns 0.
 */
public class ECredentialInUse extends ESecurityGeneralException
{
    /**
     * Constructs a ECredentialInUse with no detail message.
     */
    public ECredentialInUse()
    {
        super();
    }

    /**
     * Constructs a ECredentialInUse with the specified detail message.
     */
    public ECredentialInUse(String detail)
    {
        super(detail);
    }
}
