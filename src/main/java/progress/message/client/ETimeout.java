package progress.message.client;

/**
 * Checked error that reports id 167 from either constructor.
 */
public class ETimeout extends EGeneralException
{
    private static final int ERROR_ID = 167;

    /**
     * Constructs a ETimeout with no detail message.
     */
    public ETimeout()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ETimeout with the specified detail message.
     */
    public ETimeout(String detail)
    {
        super(ERROR_ID, detail);
    }
}
