package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId returns 0.
 */
public class EInauthenticBroker extends ESecurityGeneralException
{
    /**
     * Constructs a EInauthenticBroker with no detail message.
     */
    public EInauthenticBroker()
    {
        super();
    }

    /**
     * Constructs a EInauthenticBroker with the specified detail message.
     */
    public EInauthenticBroker(String detail)
    {
        super(detail);
    }
}
