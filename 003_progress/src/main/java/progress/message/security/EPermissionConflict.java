package progress.message.security;

/**
 * An access control entry conflicts with one already set for the same principal and resource.
 */
public class EPermissionConflict extends Exception
{
    public EPermissionConflict()
    {
        super();
    }

    public EPermissionConflict(String detail)
    {
        super(detail);
    }
}
