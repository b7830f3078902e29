package progress.message.util;

import progress.message.client.EGeneralException;

/**
 * A key that is already present was added to a keyed list.
 */
public class EDuplicateKey extends EGeneralException
{
    private static final int ERROR_ID = 148;

    public EDuplicateKey()
    {
        super(ERROR_ID);
    }

    /**
     * The detail is the duplicate key; IndexedList passes it as a decimal string.
     */
    public EDuplicateKey(String detail)
    {
        super(ERROR_ID, detail);
    }
}
