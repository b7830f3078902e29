package progress.message.broker;

/**
 * The asynchronous form of an operation is not supported by this client context; the caller falls
 * back to the synchronous form.
 */
public class EAsyncOpNotSupported extends Exception
{
    /**
     * This is a checked exception, so callers must catch it to take the synchronous path.
     */
    public EAsyncOpNotSupported()
    {
        super();
    }

    public EAsyncOpNotSupported(String detail)
    {
        super(detail);
    }
}
