package progress.message.security;

/**
 * The permission named is not one the broker knows.
 */
public class EUnknownPermission extends Exception
{
    public EUnknownPermission()
    {
        super();
    }

    public EUnknownPermission(String detail)
    {
        super(detail);
    }
}
