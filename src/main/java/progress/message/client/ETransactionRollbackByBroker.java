package progress.message.client;

/**
 * A transaction failure that reports id 135 rather than its parent's 201.
 */
public class ETransactionRollbackByBroker extends ETransactionFailure
{
    private static final int ERROR_ID = 135;

    /**
     * Constructs a ETransactionRollbackByBroker with no detail message.
     */
    public ETransactionRollbackByBroker()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ETransactionRollbackByBroker with the specified detail message.
     */
    public ETransactionRollbackByBroker(String detail)
    {
        super(ERROR_ID, detail);
    }
}
