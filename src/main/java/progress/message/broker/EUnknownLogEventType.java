package progress.message.broker;

/**
 * A log record has an event type this broker does not know. It is an IOException, as the readers of the log declare.
 */
public class EUnknownLogEventType extends EInvalidLogEvent
{
    // error id of this condition
    private static final int ERROR_ID = 142;

    public EUnknownLogEventType()
    {
        super();
    }

    public EUnknownLogEventType(String detail)
    {
        super(detail);
    }

    /**
     * Overrides the base id 144, so an unknown event type reports 142.
     */
    public int getErrorId()
    {
        return ERROR_ID;
    }
}
