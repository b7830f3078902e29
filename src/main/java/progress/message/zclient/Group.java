package progress.message.zclient;

import java.security.Principal;
import java.util.Enumeration;

/**
 * A named set of principals.
 */
public interface Group extends Principal {
  /**
   * Group extends Principal, so a group can itself be a member of another group.
   */
  boolean addMember(Principal user);

  boolean removeMember(Principal user);

  boolean isMember(Principal member);

  Enumeration members();
}
