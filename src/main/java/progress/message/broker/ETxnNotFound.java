package progress.message.broker;

/**
 * There is no such transaction, or it has been aborted.
 */
public class ETxnNotFound extends EBrokerTxnFailure
{
    private static final int ERROR_ID = 197;

    public ETxnNotFound()
    {
        super(ERROR_ID);
    }

    public ETxnNotFound(String detail)
    {
        super(ERROR_ID, detail);
    }

    public ETxnNotFound(int tid)
    {
        // The detail names the transaction: tid 7 gives "tid 7".
        super(ERROR_ID, "tid " + tid);
    }
}
