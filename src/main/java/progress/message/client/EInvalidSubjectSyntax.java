package progress.message.client;

/**
 * Checked error; both constructors give id 134, which getErrorId then reports.
 */
public class EInvalidSubjectSyntax extends EGeneralException
{
    private static final int ERROR_ID = 134;

    /**
     * Constructs a EInvalidSubjectSyntax with no detail message.
     */
    public EInvalidSubjectSyntax()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EInvalidSubjectSyntax with the specified detail message.
     */
    public EInvalidSubjectSyntax(String detail)
    {
        super(ERROR_ID, detail);
    }
}
