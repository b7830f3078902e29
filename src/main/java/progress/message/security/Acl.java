package progress.message.security;

import java.security.Principal;

/**
 * An access control list: which principals hold which permissions. It takes the place of the
 * platform's java.security.acl.Acl, which Java 17 no longer has.
 */
public interface Acl
{
    /** True when the principal holds the permission. */
    public boolean checkPermission(Principal principal, Permission permission);
}
