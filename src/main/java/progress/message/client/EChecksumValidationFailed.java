package progress.message.client;

/**
 * Checked error; both constructors give id 4030, which getErrorId then reports.
 */
public class EChecksumValidationFailed extends EGeneralException
{
    private static final int ERROR_ID = 4030;

    /**
     * Constructs a EChecksumValidationFailed with no detail message.
     */
    public EChecksumValidationFailed()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EChecksumValidationFailed with the specified detail message.
     */
    public EChecksumValidationFailed(String detail)
    {
        super(ERROR_ID, detail);
    }
}
