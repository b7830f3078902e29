package progress.message.broker.durable;

/**
 * The durable subscription was not found.
 */
public class ESubscriptionNotFound extends Exception
{
    /**
     * With no detail, getMessage returns null.
     */
    public ESubscriptionNotFound()
    {
        super();
    }

    public ESubscriptionNotFound(String detail)
    {
        super(detail);
    }
}
