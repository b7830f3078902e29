package progress.message.client;

/**
 * No error id is passed; the constructors hand only the detail to ESecurityGeneralException.
 */
public class EAnonymousConnectionDisallowed extends ESecurityGeneralException
{
    /**
     * Constructs a EAnonymousConnectionDisallowed with no detail message.
     */
    public EAnonymousConnectionDisallowed()
    {
        super();
    }

    /**
     * Constructs a EAnonymousConnectionDisallowed with the specified detail message.
     */
    public EAnonymousConnectionDisallowed(String detail)
    {
        super(detail);
    }
}
