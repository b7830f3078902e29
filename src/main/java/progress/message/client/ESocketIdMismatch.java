package progress.message.client;

/**
 * A connect failure that reports id 0, not its parent's default 121.
 */
public class ESocketIdMismatch extends EConnectFailure
{
    /**
     * Constructs a ESocketIdMismatch with no detail message.
     */
    public ESocketIdMismatch()
    {
        super(0);
    }

    /**
     * Constructs a ESocketIdMismatch with the specified detail message.
     */
    public ESocketIdMismatch(String detail)
    {
        super(0, detail);
    }
}
