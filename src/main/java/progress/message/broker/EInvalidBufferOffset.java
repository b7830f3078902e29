package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * An offset lies outside the log buffer.
 */
public class EInvalidBufferOffset extends EGeneralException
{
    private static final int ERROR_ID = 159;

    public EInvalidBufferOffset()
    {
        super(ERROR_ID);
    }

    public EInvalidBufferOffset(String detail)
    {
        super(ERROR_ID, detail);
    }

    public EInvalidBufferOffset(int offset)
    {
        // The detail names the offset: 4096 gives "offset 4096".
        super(ERROR_ID, "offset " + offset);
    }
}
