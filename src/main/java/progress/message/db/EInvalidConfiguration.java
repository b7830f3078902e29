package progress.message.db;

import progress.message.client.EGeneralException;

/**
 * Database settings that are missing or do not fit together.
 */
public class EInvalidConfiguration extends EGeneralException
{
    public EInvalidConfiguration(String error_text)
    {
        // Every configuration error shares error id 2009.
        super(ERROR_ID, error_text);
    }

    private static final int ERROR_ID = 2009;
}
