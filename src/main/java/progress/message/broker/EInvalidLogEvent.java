package progress.message.broker;

/**
 * A record of the recovery log (or of the replication stream) cannot be read: the base of the log read errors. It is an IOException, as the readers of the log declare.
 */
public class EInvalidLogEvent extends java.io.IOException
{
    // error id of this condition
    private static final int ERROR_ID = 144;

    public EInvalidLogEvent()
    {
        super();
    }

    public EInvalidLogEvent(String detail)
    {
        super(detail);
    }

    /**
     * Subclasses override this with their own id. IOException itself carries none.
     */
    public int getErrorId()
    {
        return ERROR_ID;
    }
}
