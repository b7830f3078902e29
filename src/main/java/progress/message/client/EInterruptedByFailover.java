package progress.message.client;

/**
 * Uses the public parent constructors, so it keeps its parent's id 999.
 */
public class EInterruptedByFailover extends EInterrupted
{
    /**
     * Constructs a EInterruptedByFailover with no detail message.
     */
    public EInterruptedByFailover()
    {
        super();
    }

    /**
     * Constructs a EInterruptedByFailover with the specified detail message.
     */
    public EInterruptedByFailover(String detail)
    {
        super(detail);
    }
}
