package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId always returns 0.
 */
public class EIntegrityCompromised extends ESecurityGeneralException
{
    /**
     * Constructs a EIntegrityCompromised with no detail message.
     */
    public EIntegrityCompromised()
    {
        super();
    }

    /**
     * Constructs a EIntegrityCompromised with the specified detail message.
     */
    public EIntegrityCompromised(String detail)
    {
        super(detail);
    }
}
