package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId returns 0.
 */
public class EPrivacyCompromised extends ESecurityGeneralException
{
    /**
     * Constructs a EPrivacyCompromised with no detail message.
     */
    public EPrivacyCompromised()
    {
        super();
    }

    /**
     * Constructs a EPrivacyCompromised with the specified detail message.
     */
    public EPrivacyCompromised(String detail)
    {
        super(detail);
    }
}
