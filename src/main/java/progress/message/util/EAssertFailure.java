package progress.message.util;

/**
 * An internal consistency check that failed. It is an Error, not an Exception: it can be raised from
 * any method and passes the handlers that catch Exception (a DebugThread catches it separately).
 */
public class EAssertFailure extends Error
{
    public EAssertFailure()
    {
        super();
    }

    public EAssertFailure(String detail)
    {
        super(detail);
    }

    /**
     * Wraps an unexpected throwable so that it, too, passes the catch (Exception) handlers it is
     * raised through.
     */
    public EAssertFailure(Throwable cause)
    {
        super(cause);
    }

    public EAssertFailure(String detail, Throwable cause)
    {
        super(detail, cause);
    }
}
