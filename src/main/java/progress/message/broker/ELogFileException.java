package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The recovery log file could not be opened, read or closed.
 */
public class ELogFileException extends EGeneralException
{
    /**
     * This error id is passed to EGeneralException by both constructors.
     */
    private static final int ERROR_ID = 1407;

    public ELogFileException()
    {
        super(ERROR_ID);
    }

    public ELogFileException(String detail)
    {
        super(ERROR_ID, detail);
    }
}
