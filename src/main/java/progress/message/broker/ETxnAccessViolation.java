package progress.message.broker;

/**
 * The transaction belongs to another client.
 */
public class ETxnAccessViolation extends EBrokerTxnFailure
{
    /**
     * Passed through EBrokerTxnFailure's protected constructors in place of 194.
     */
    private static final int ERROR_ID = 198;

    public ETxnAccessViolation()
    {
        super(ERROR_ID);
    }

    public ETxnAccessViolation(String detail)
    {
        super(ERROR_ID, detail);
    }
}
