package progress.message.client;

/**
 * Checked error with default id 201. The other constructors let subclasses such as
 * ETransactionRollbackByBroker report their own id.
 */
public class ETransactionFailure extends EGeneralException
{
    private static final int ERROR_ID = 201;

    /**
     * Constructs a ETransactionFailure with no detail message.
     */
    public ETransactionFailure()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a ETransactionFailure with the specified detail message.
     */
    public ETransactionFailure(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a ETransactionFailure with the given error id and detail message.
     */
    public ETransactionFailure(int id, String detail)
    {
        super(id, detail);
    }

    protected ETransactionFailure(int id)
    {
        super(id);
    }
}
