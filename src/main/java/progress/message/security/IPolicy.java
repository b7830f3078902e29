package progress.message.security;

import java.security.Principal;

import progress.message.zclient.IQop;

/**
 * Combines the platform ACL contract with the QOP contract so one object can answer both
 * permission and protection queries for a subject.
 */
public interface IPolicy extends Acl, IQop
{
  /**
   * Adds a positive entry to the ACL<p>
   *
   * Returns false if the principal already has the specified permission.
   *
   * @param principal the principal to be granted the permission.
   * @param perm the permission to grant.
   *
   * @return <code>true</code> if the principal indicated has been given
   *    permission to the object specified.
   */
  public boolean addPositivePermission(Principal principal, Permission perm);

  /**
   * Adds a negative entry to the ACL<p>
   *
   * Returns false if the principal already has the specified permission.
   *
   * @param principal the principal to be revoked the permission.
   * @param perm the permission to deny.
   *
   * @return <code>true</code> if the principal indicated has had negative
   *    permission to the object specified.
   */
  public boolean addNegativePermission(Principal principal, Permission perm);

  /**
   * Removes a positive entry from the ACL.
   *
   * @param principal the principal to be revoked the permission.
   * @param perm the permission to revoke.
   *
   * @return <code>true</code> if the positive entry indicated has been
   *    removed from the ACL.
   */
  public boolean removePositivePermission(Principal principal,
                                          Permission perm);

  /**
   * Removes a negative entry from the ACL.
   *
   * @param principal the principal to be revoked the permission.
   * @param perm the permission of the negative entry.
   *
   * @return <code>true</code> if the negative entry indicated has been
   *    removed from the ACL.
   */
  public boolean removeNegativePermission(Principal principal,
                                          Permission perm);

  /**
   * Removes all entries from the ACL for a particular principal.
   *
   * @param p the principal for which all ACL entries are to be removed.
   *
   * @return <code>true</code> if the principal indicated has been removed
   *    from the ACL
   */
  public boolean removeAllPositivePermissions(Principal p);
};
