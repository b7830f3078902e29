package progress.message.broker;

/**
 * A log block is out of sequence. It is an IOException, as the readers of the log declare.
 */
public class ELogOutOfSequence extends EInvalidLogEvent
{
    // error id of this condition
    private static final int ERROR_ID = 140;

    public ELogOutOfSequence()
    {
        super();
    }

    public ELogOutOfSequence(String detail)
    {
        super(detail);
    }

    /**
     * Overrides the base id 144, so an out-of-sequence block reports 140.
     */
    public int getErrorId()
    {
        return ERROR_ID;
    }
}
