package progress.message.client;

/**
 * The public constructors give id 0. Subclasses with an id of their own pass it through the
 * protected ones.
 */
public class ESecurityGeneralException extends EGeneralException
{
    /**
     * Constructs a ESecurityGeneralException with no detail message.
     */
    public ESecurityGeneralException()
    {
        super();
    }

    /**
     * Constructs a ESecurityGeneralException with the specified detail message.
     */
    public ESecurityGeneralException(String detail)
    {
        super(detail);
    }

    protected ESecurityGeneralException(int id)
    {
        super(id);
    }

    protected ESecurityGeneralException(int id, String detail)
    {
        super(id, detail);
    }
}
