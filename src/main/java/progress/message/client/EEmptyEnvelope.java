package progress.message.client;

/**
 * Checked error that reports id 116 from either constructor.
 */
public class EEmptyEnvelope extends EGeneralException
{
    private static final int ERROR_ID = 116;

    /**
     * Constructs a EEmptyEnvelope with no detail message.
     */
    public EEmptyEnvelope()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EEmptyEnvelope with the specified detail message.
     */
    public EEmptyEnvelope(String detail)
    {
        super(ERROR_ID, detail);
    }
}
