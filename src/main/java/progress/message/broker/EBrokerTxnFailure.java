package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A broker transaction failed.
 */
public class EBrokerTxnFailure extends EGeneralException
{
    /**
     * The generic failure id. Subclasses pass their own id through the protected constructors.
     */
    private static final int ERROR_ID = 194;

    public EBrokerTxnFailure()
    {
        super(ERROR_ID);
    }

    public EBrokerTxnFailure(String detail)
    {
        super(ERROR_ID, detail);
    }

    /** For the particular transaction failures, each with its own error id. */
    protected EBrokerTxnFailure(int errorId)
    {
        super(errorId);
    }

    /**
     * The same as above, with a detail message.
     */
    protected EBrokerTxnFailure(int errorId, String detail)
    {
        super(errorId, detail);
    }
}
