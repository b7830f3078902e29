package progress.message.client;

/**
 * Security error with no id of its own, so getErrorId returns 0.
 */
public class EPasswordExpired extends ESecurityGeneralException
{
    /**
     * Constructs a EPasswordExpired with no detail message.
     */
    public EPasswordExpired()
    {
        super();
    }

    /**
     * Constructs a EPasswordExpired with the specified detail message.
     */
    public EPasswordExpired(String detail)
    {
        super(detail);
    }
}
