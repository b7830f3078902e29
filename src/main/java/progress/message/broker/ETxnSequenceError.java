package progress.message.broker;

/**
 * A transaction operation came out of sequence (for example a publish after prepare).
 */
public class ETxnSequenceError extends EBrokerTxnFailure
{
    /**
     * Passed through EBrokerTxnFailure's protected constructors in place of 194.
     */
    private static final int ERROR_ID = 196;

    public ETxnSequenceError()
    {
        super(ERROR_ID);
    }

    public ETxnSequenceError(String detail)
    {
        super(ERROR_ID, detail);
    }
}
