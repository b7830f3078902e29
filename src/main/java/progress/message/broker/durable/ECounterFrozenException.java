package progress.message.broker.durable;

/**
 * The size counter of a client context is frozen and cannot be changed now.
 */
public class ECounterFrozenException extends Exception
{
    /**
     * With no detail, getMessage returns null.
     */
    public ECounterFrozenException()
    {
        super();
    }

    public ECounterFrozenException(String detail)
    {
        super(detail);
    }
}
