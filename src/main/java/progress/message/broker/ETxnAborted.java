package progress.message.broker;

/**
 * The transaction has been aborted.
 */
public class ETxnAborted extends EBrokerTxnFailure
{
    /**
     * Passed through EBrokerTxnFailure's protected constructors in place of 194.
     */
    private static final int ERROR_ID = 199;

    public ETxnAborted()
    {
        super(ERROR_ID);
    }

    public ETxnAborted(String detail)
    {
        super(ERROR_ID, detail);
    }
}
