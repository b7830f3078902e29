/*
 * Checked database error whose numeric id is 2002 unless a subclass passes its own id. The
 * Exception constructor keeps only the cause's toString text.
 */
package progress.message.db;

import progress.message.client.EGeneralException;

public class EDatabaseException extends EGeneralException
{

    public EDatabaseException()
    {
    super(ERROR_ID);

    }

    public EDatabaseException(Exception e)
    {
    this(e.toString());
    }

    protected EDatabaseException(int id)
    {
    super(id);
    }

    public EDatabaseException(String error_text)
    {
    super(ERROR_ID, error_text);
    }

    protected EDatabaseException(int id, String error_text)
    {
    super(id, error_text);
    }

    private static final int ERROR_ID = 2002;

}
