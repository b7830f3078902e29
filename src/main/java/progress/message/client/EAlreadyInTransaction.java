package progress.message.client;

public class EAlreadyInTransaction extends EGeneralException
{
    /**
     * Both constructors give the superclass this id, 132.
     */
    private static final int ERROR_ID = 132;

    /**
     * Constructs a EAlreadyInTransaction with no detail message.
     */
    public EAlreadyInTransaction()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EAlreadyInTransaction with the specified detail message.
     */
    public EAlreadyInTransaction(String detail)
    {
        super(ERROR_ID, detail);
    }
}
