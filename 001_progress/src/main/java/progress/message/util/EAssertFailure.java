package progress.message.util;

/**
 * An internal consistency check that failed. Unchecked, so it can be raised from any method.
 */
public class EAssertFailure extends RuntimeException
{
    public EAssertFailure()
    {
        super();
    }

    public EAssertFailure(String detail)
    {
        super(detail);
    }

    public EAssertFailure(String detail, Throwable cause)
    {
        super(detail, cause);
    }
}
