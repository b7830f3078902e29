package progress.message.client;

/**
 * Checked error that reports id 119 from either constructor.
 */
public class EParameterIsNull extends EGeneralException
{
    private static final int ERROR_ID = 119;

    /**
     * Constructs a EParameterIsNull with no detail message.
     */
    public EParameterIsNull()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EParameterIsNull with the specified detail message.
     */
    public EParameterIsNull(String detail)
    {
        super(ERROR_ID, detail);
    }
}
