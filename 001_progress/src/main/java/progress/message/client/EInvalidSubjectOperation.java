package progress.message.client;

public class EInvalidSubjectOperation extends EGeneralException
{
    /**
     * Constructs a EInvalidSubjectOperation with no detail message.
     */
    public EInvalidSubjectOperation()
    {
        super();
    }

    /**
     * Constructs a EInvalidSubjectOperation with the specified detail message.
     */
    public EInvalidSubjectOperation(String detail)
    {
        super(detail);
    }

    /**
     * Constructs a EInvalidSubjectOperation from a detail message and the exception that caused it.
     */
    public EInvalidSubjectOperation(String detail, Exception e)
    {
        super(detail + ": " + e);
    }
}
