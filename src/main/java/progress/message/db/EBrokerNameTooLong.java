package progress.message.db;

/**
 * The broker name is too long to prefix the names of database tables.
 */
public class EBrokerNameTooLong extends EDatabaseException
{
    public EBrokerNameTooLong()
    {
        // The text comes from the resource STR001, with error id 2008.
        super(ERROR_ID, prAccessor.getString("STR001"));
    }

    private static final int ERROR_ID = 2008;
}
