package progress.message.net;

import progress.message.client.EGeneralException;

/**
 * A socket type or its provider could not be set up.
 */
public class ESocketConfigException extends EGeneralException
{
    /**
     * Every instance carries error id 4020.
     */
    private static final int ERROR_ID = 4020;

    public ESocketConfigException(String detail)
    {
        super(ERROR_ID, detail);
    }
}
