package progress.message.security;

import progress.message.client.ESecuritySemanticsViolation;

/**
 * An access control entry conflicts with one already set for the same principal and resource.
 */
public class EPermissionConflict extends ESecuritySemanticsViolation
{
    /**
     * An ESecuritySemanticsViolation, so handlers of that type catch it too.
     */
    public EPermissionConflict()
    {
        super();
    }

    public EPermissionConflict(String detail)
    {
        super(detail);
    }
}
