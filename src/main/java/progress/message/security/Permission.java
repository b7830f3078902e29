package progress.message.security;

/**
 * A permission an access control list grants or denies (e.g. publish, subscribe). It takes the
 * place of the platform's java.security.acl.Permission, which Java 17 no longer has.
 */
public interface Permission
{
}
