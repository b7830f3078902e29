package progress.message.client;

/**
 * Unchecked and outside EGeneralException, so it carries no error id.
 */
public class EUnsupportedMgramException extends RuntimeException
{
    /**
     * Constructs a EUnsupportedMgramException with no detail message.
     */
    public EUnsupportedMgramException()
    {
        super();
    }

    /**
     * Constructs a EUnsupportedMgramException with the specified detail message.
     */
    public EUnsupportedMgramException(String detail)
    {
        super(detail);
    }
}
