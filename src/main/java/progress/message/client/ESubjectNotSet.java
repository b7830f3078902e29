package progress.message.client;

/**
 * Checked error that reports id 118 from either constructor.
 */
public class ESubjectNotSet extends EGeneralException
{
    private static final int ERROR_ID = 118;

    /**
     * Constructs a ESubjectNotSet with no detail message.
     */
    public ESubjectNotSet()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ESubjectNotSet with the specified detail message.
     */
    public ESubjectNotSet(String detail)
    {
        super(ERROR_ID, detail);
    }
}
