package progress.message.security;

import progress.message.client.ESecuritySemanticsViolation;

/**
 * The permission named is not one the broker knows.
 */
public class EUnknownPermission extends ESecuritySemanticsViolation
{
    /**
     * Shares ESecuritySemanticsViolation with EPermissionConflict; catch it first to tell them
     * apart.
     */
    public EUnknownPermission()
    {
        super();
    }

    public EUnknownPermission(String detail)
    {
        super(detail);
    }
}
