package progress.message.zclient;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.DebugState;

/** Support class, represents a Granite Group.
 */
public final class ProgressGroup extends ProgressPrincipal implements Group
{
  /**
   * Keyed by user name, so membership and removal go by name rather than object identity.
   */
  private final Hashtable m_membersUsers;
  private final String m_name;

  /** Constructor, init. a group.
   *    @param group_name java.lang.String group name
   */
  public ProgressGroup( String group_name )
  {
    this (group_name, new Hashtable());
  }


  /** Constructor, init. a group with a user list.
   *    @param group_name java.lang.String group name
   *    @param membersUsers java.util.Hashtable list of users
   */
  public ProgressGroup( String group_name, Hashtable membersUsers )
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ProgressGroup" : null);
    if (DEBUG) debug("in ctor");
    m_name = group_name;
    // A supplied table is kept by reference, not copied; later adds and removes change the
    // caller's table too.
    if (membersUsers != null)
    {
      m_membersUsers = membersUsers;
    }
    else
    {
      m_membersUsers = new Hashtable();
    }
    if (DEBUG) debug("leaving ctor");
  }

  /** utility method to add a member to this Group
   */
  public boolean addMember(Principal user)
  {
    if (DEBUG) debug("in addMember");

    if (user == null)
      return false;

    String principalName = user.getName();
    // Only ProgressPasswordUser members are stored; any other Principal is reported on standard
    // output and refused.
    if (user instanceof ProgressPasswordUser)
    {
      // check if contains key (i.e. has this user been added to
      // the group already)?
      Object obj = m_membersUsers.get(principalName);
      // A user whose name is already present is refused, and the stored object is not replaced.
      if (obj == null)
      {
        // The user is tagged GROUP_ADD only after it has been stored.
        m_membersUsers.put(principalName, user);
        ((ProgressPasswordUser) user).setlogOperation(
                        ProgressPasswordUser.GROUP_ADD);
        if (DEBUG) debug("Added user " + principalName
                        + " to group "+m_name+". About to return");
        return true;
      }
      if (DEBUG) debug("User already in group.  About to return");
      return false;
    }
    else
    {
      // bogus security authority, I don't handle this user.
      String message = prAccessor.getString("STR185");
      Object [] args = new Object [1];
      args [0] = principalName;
      System.out.println(MessageFormat.format(message,args));
    }
    return false;
  }


  /**
   * remove a member from this group.
   */
  public boolean removeMember(Principal user)
  {
    if (DEBUG) debug("in removeMember");

    if (user == null)
      return false;

    String principalName = user.getName();

    if (user instanceof ProgressPasswordUser)
    {
      // first check if this guy has been added to
      // the group (and, thus, should be removed).
      Object obj = m_membersUsers.get(principalName);
      if (obj == null)
      {
        if (DEBUG) debug("User "+principalName+ " not found in"
                         +" group "+m_name+". About to return");
        return false;
      }
      // get and remove are separate Hashtable calls, so another thread can remove the entry in
      // between; the null check below covers that case.
      obj = m_membersUsers.remove(principalName);
      // The GROUP_DELETE tag goes on the passed object, which may be a different instance than the
      // stored one with the same name.
      if (obj != null)
      {
        ((ProgressPasswordUser) user).setlogOperation(
                        ProgressPasswordUser.GROUP_DELETE);
        if (DEBUG) debug("Removed user " + principalName
                         + " from group "+m_name+". About to return");
        return true;
      }
      if (DEBUG) debug("User "+principalName+" not found in group "
                           +m_name+". About to return");
      return false;
    }

    else
    {
      // bogus security authority, I don't handle this user.
      String message = prAccessor.getString("STR186");
      Object [] args = new Object [1];
      args [0] = principalName;
      System.out.println(MessageFormat.format(message,args));
    }

    return false;
  }


  /** returns true if Principal, member, is a member of this Group.
   *  this method looks the member's name up in the members table
   * <br>
   *      @param member java.security.Principal
   *      @return boolean
   *    @see progress.message.zclient.ProgressPrincipal */
  public boolean isMember( Principal member )
  {
    boolean retVal = false;
    if (DEBUG) debug("entering isMember.");

    if (member == null)
      return(retVal);

    String principalName = member.getName();
    // Membership is by name only; a different ProgressPasswordUser object with the same name
    // counts as a member.
    if (member instanceof ProgressPasswordUser)
    {
      // first check if this guy has been added to
      // the group.
      Object obj = m_membersUsers.get(principalName);
      if (obj != null)
        return (true);

      return retVal;
    }
 
    // bogus security authority, I don't handle this user.
    String message = prAccessor.getString("STR187");
    Object [] args = new Object [1];
    args [0] = principalName;
    System.out.println(MessageFormat.format(message,args));

    return retVal;
  }

  /** returns a java.util.Enumeration of the users in this Group.
   *  <br>
   *      @return java.util.Enumeration of users users.
   *      @see progress.message.zclient.ProgressPrincipal */
  public Enumeration members()
  {
    if (DEBUG) debug("entering members()");
    // The enumeration is over the group's own table, not a copy.
    return m_membersUsers.elements();
  }


  /** returns the name of this group.
   *    @return java.lang.String
   *
   */
  public String getName()
  {
    if (DEBUG) debug("entering getName()");
    return m_name;
  }

  public boolean equals( Object obj )
  {
    // Groups compare by name only, in step with hashCode.
    return obj instanceof ProgressGroup &&
            ((ProgressGroup) obj).m_name.equals(m_name);
  }

  public int hashCode()
  {
    return m_name.hashCode();
  }
}
