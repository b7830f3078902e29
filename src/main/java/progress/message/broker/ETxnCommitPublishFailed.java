package progress.message.broker;

/**
 * Publishing the messages of a committed transaction failed.
 */
public class ETxnCommitPublishFailed extends EBrokerTxnFailure
{
    private static final int ERROR_ID = 195;

    public ETxnCommitPublishFailed()
    {
        super(ERROR_ID);
    }

    public ETxnCommitPublishFailed(String detail)
    {
        super(ERROR_ID, detail);
    }

    public ETxnCommitPublishFailed(String detail, Exception cause)
    {
        super(ERROR_ID, detail);
        // A null cause is skipped and leaves the cause unset. initCause can be called only once.
        if (cause != null)
            initCause(cause);
    }
}
