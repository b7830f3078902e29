/*
 * Database error for a missing store, with id 2007. Only the text constructor is public, so every
 * caller supplies a message.
 */
package progress.message.db;

public class EDatabaseNotExists extends EDatabaseException
{
    private EDatabaseNotExists()
    {
        super(ERROR_ID);
    }

    private EDatabaseNotExists(int id)
    {
        super(id);
    }

    public EDatabaseNotExists(String error_text)
    {
        super(ERROR_ID, error_text);
    }

    private static final int ERROR_ID = 2007;
}
