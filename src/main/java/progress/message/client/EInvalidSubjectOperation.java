package progress.message.client;

/**
 * An operation a subject does not support (a multi-subject asked for a match vector, a bad group
 * prefix). It is thrown from methods that declare no errors, so it is unchecked.
 */
public class EInvalidSubjectOperation extends RuntimeException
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
        // e survives only as text in the message, as in "detail: e", and is not recorded as the
        // cause. A null e prints as null.
        super(detail + ": " + e);
    }
}
