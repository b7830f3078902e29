package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * Recovery log events are out of sequence.
 */
public class ELogOutOfSequence extends EGeneralException
{
    private static final int ERROR_ID = 140;

    public ELogOutOfSequence()
    {
        super(ERROR_ID);
    }

    public ELogOutOfSequence(String detail)
    {
        super(ERROR_ID, detail);
    }
}
