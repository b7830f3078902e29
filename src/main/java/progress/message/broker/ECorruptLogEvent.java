package progress.message.broker;

/**
 * A log event's body is corrupt. It is an IOException, as the readers of the log declare.
 */
public class ECorruptLogEvent extends EInvalidLogEvent
{
    // error id of this condition
    private static final int ERROR_ID = 139;

    public ECorruptLogEvent()
    {
        super();
    }

    public ECorruptLogEvent(String detail)
    {
        super(detail);
    }

    /**
     * Overrides the base id 144, so a corrupt body reports 139.
     */
    public int getErrorId()
    {
        return ERROR_ID;
    }
}
