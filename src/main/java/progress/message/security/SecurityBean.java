package progress.message.security;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.EStartupFailure;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EGeneralException;
import progress.message.client.EUnknownPrincipal;
import progress.message.db.EDatabaseException;
import progress.message.util.DraDestUtil;
import progress.message.zclient.Connection;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;

/**
 * This class represents the API to the Security package.  It is the
 * means by which an admin tool interacts with the security information.
 *
 * @exclude
 */
public class SecurityBean 
{
  // The following entries are permanent fixed entries.
  public final static String PUBLIC_GROUP = "PUBLIC";
  /**
   * Fixed group names; other code may look these up by exact spelling, so they must not change.
   */
  public final static String ADMIN_GROUP = "Administrators";
  public final static String TXN_ADMIN_GROUP = "TxnAdministrators";
  public final static String BROKER_GROUP = "$ISYS-BROKERS";

  /**
   * The cache that holds all this stuff.
   */
  protected SecurityCache m_cache; 
 
  /**
   * The list of security listeners.
   */
  protected Vector m_listeners;

// ---------------- Creation/initialization  -------------------------------
  
   
  /**
   * Create a local (i.e. broker) instance
   */
  public static SecurityBean createLocalBean(Connection serverConnection)
    throws EStartupFailure
  {
    try
    {
      // The connection is not used; only a local bean exists, and its failure is rewrapped with a
      // different message key.
      SecurityBean ret = createLocalBean(); // ignores server connection
      return ret;
    }
    catch (EGeneralException e)
    {
      String mf41 = prAccessor.getString("STR096");
      Object[] ob41 = {e};
      String emsg = MessageFormat.format(mf41, ob41);
      // Turns any setup error into a startup failure so the broker does not start without
      // security.
      throw new EStartupFailure(emsg);    
    }
  }


  /**
   * Create a local (i.e. broker) instance
   */
  public static SecurityBean createLocalBean()
    throws EStartupFailure
  {
    try
    {
      return new SecurityBean();
    }
    catch (EGeneralException e)
    {
      String mf58 = prAccessor.getString("STR097");
      Object[] ob58 = {e};
      String emsg = MessageFormat.format(mf58, ob58);
      // Fail starting up the Broker
      throw new EStartupFailure(emsg);
    }
  }


  /**
   * Constructor for SecurityBean.  This is private so that the only way
   * to create a SecurityBean is to use the factory methods.
   */
  private SecurityBean()
     throws EGeneralException
  {
    m_listeners = new Vector();
    // The bean wraps the broker's single security cache, so every bean shares one cache.
    m_cache = Broker.getBroker().getSecurityCache();
    // Registers this bean with the cache as its parent before the start time is set.
    m_cache.setParent(this);
    // Events stamped before the database log time are treated as already handled.
    m_cache.setStartTime(AgentRegistrar.getAgentRegistrar().
                         getBrokerDatabase().getLogTime());
  }

  /**
   * Does nothing for a local bean.
   */
  public void startServer() throws EGeneralException 
  {
  }


// ---------------- Admin, interactive ops ---------------------------
  
  /**
   * Add a security listener.  The specified listener will be notified
   * of all security events passing through this SecurityBean.
   *
   * @param listener the listener to add.
   */
  public synchronized void addSecurityListener(SecurityListener listener)
  {
    m_listeners.addElement(listener);
  }


  /**
   * Remove the specified security listener.
   *
   * @param listener the listener to remove.
   */
  public synchronized void removeSecurityListener(SecurityListener listener)
  {
    m_listeners.removeElement(listener);
  }


  /**
   * Get the starttime for this bean.  This indicates that any security
   * events with an earlier start timestamps have been handled.
   *
   * @return the starttime
   */
  public synchronized long getStartTime()
  {
    return m_cache.getStartTime();
  }


  /**
   * Get all subjects that have particular QOP settings.  
   *
   * @return vector of subjects which have QOP settings.
   */
  public synchronized Vector getSecureSubjects()
  {
    return m_cache.getSecureSubjects();
  }


  /**
   * Get the quality of protection information for the specified subject.
   *
   * @param subject the subject for which QOP is desired.
   *
   * @return the quality of protection information (null if not set).
   */
  public synchronized QOP getQOP(String subject)
  {
    return m_cache.getQOP(subject);
  }


  /**
   * Gets all the access control issues applied to a particular subject.
   *
   * @param subject the subject for which the permissions will be enumerated.
   *
   * @return all the access control entries for the subject indicated.
   */
  public synchronized Vector getAclEntries(String subject)
  {
    return m_cache.getAclEntries(subject);
  }
  /**
   * Not synchronized, unlike the other readers, so it may run alongside a change.
   */
  public Vector getRoutingUserACLs(String node)
  {
    return m_cache.getRoutingUserACLs(node);
  }
  /**
   * Determines if the Broker at node is authorized to use the identity
   * (Principal) given.
   */
  public synchronized boolean isRoutingUserAuthorized(String node,
                                                        Principal principal)
  {
    return m_cache.isRoutingUserAuthorized(node, principal);
  }


  /**
   * Gets the specific subject Acl entry for the Principal specified for 
   * the subject specified.
   *
   * @param subject the subject of the Acl entry.
   * @param prin the Principal to which the Acl entry applies
   *
   * @return The Acl entry for the specified Principal and subject, null
   *      if not entry exists for that Principal and subject.
   */ 
  public synchronized SubjectAclEntry getAclEntry(String subject, Principal prin)
  { 
    Vector acls = m_cache.getAclEntries(subject);
    // Walks from the end and returns the last match if a principal appears more than once.
    for (int i = acls.size() - 1; i >= 0; i--)
    {
      SubjectAclEntry sae = (SubjectAclEntry)(acls.elementAt(i));
      if (sae.getPrincipal().equals(prin))
        return sae;
    }
    return null;
  }


  /**
   * Retrieves a vector of the username starting with the given string.
   *
   * @param prefix the prefix of the user names desired, empty string means all.
   *
   * @return vector of usernames starting with prefix.
   */
  public synchronized Vector getUserNames(String prefix)
  {
    // An empty prefix returns every name; a null prefix throws here.
    boolean getAll = prefix.length() == 0;
    Vector ret = new Vector();
    Object p;
    String userName;
    String routingNodeName;
    for (Enumeration prins = m_cache.getPrincipals(); prins.hasMoreElements(); )
    {
      if ((p = prins.nextElement()) instanceof ProgressPasswordUser)
      {
        routingNodeName = ((ProgressPasswordUser)p).getRoutingNodeName();
        // Users with a routing node name are routing users and are listed by getRoutingUserNames
        // instead.
        if (routingNodeName == null)
        {
          userName = ((ProgressPasswordUser)p).getName();
          if (getAll ||
              userName.startsWith(prefix))
            ret.addElement(userName);
        }
      }
    }
    return ret;
  }

  /**
   * Gets all routing users who match the specified prefix
   *
   * @param prefix the prefix to match.
   *
   * @return vector of <code>String[]</code> holding user name and routing node name
   */
  public synchronized Vector getRoutingUserNames(String prefix)
  {
    Vector ret = new Vector();
    Object p;
    String[] routingUserInfo;
    String userName;
    String routingNodeName;
    boolean getAll = prefix.length() == 0;
    for (Enumeration prins = m_cache.getPrincipals(); prins.hasMoreElements(); )
    {
      if ((p = prins.nextElement()) instanceof ProgressPasswordUser)
      {
        routingNodeName = ((ProgressPasswordUser)p).getRoutingNodeName();
        if (routingNodeName != null)
        {
          userName = ((ProgressPasswordUser)p).getName();
          if (getAll ||
              userName.startsWith(prefix))
          {
            routingUserInfo = new String[2];
            routingUserInfo[0] = userName;
            routingUserInfo[1] = routingNodeName;
            ret.addElement(routingUserInfo);
          }
        }
      }
    }
    return ret;
  }
  
  
  /**
   * Retrieves the information about a particular user.
   *
   * @param name the name of the user for which information is desired.
   *
   * @return user information of the username specified.
   */
  public synchronized ProgressPasswordUser getUser(String name)
  {
    ProgressPrincipal p = m_cache.getPrincipal(name);
    if (p instanceof ProgressPasswordUser)
      return (ProgressPasswordUser)p;
    else
      return null;
  }


  /**
   * Gets the names of the groups in the ACL system.
   *
   * @return vector of group names (may be empty but never null).
   */
  public synchronized Vector getGroupNames()
  {
    return getGroupNames("");
  }


  /**
   * Gets the names of the groups in the ACL system starting with the 
   * given string.
   *
   * @param prefix the prefix of the groups desired.
   *
   * @return vector of group names starting with prefix (may be empty).
   */
  public synchronized Vector getGroupNames(String prefix)
  {
    Vector ret = new Vector();
    Object p;
    String name;
    boolean getAll = prefix.length() == 0;
    for (Enumeration prins = m_cache.getPrincipals(); prins.hasMoreElements(); )
    {
      if ((p = prins.nextElement()) instanceof ProgressGroup)
      {
        name = ((ProgressGroup)p).getName();
        if (getAll ||
            name.startsWith(prefix))
          ret.addElement(name);
      }
    }
    return ret;
  }


  /**
   * Gets the names of the external groups ($roles) in the ACL system.
   *
   * @return vector of external group names (may be empty but never null).
   */
  public synchronized Vector getExternalGroupNames()
  {
    return getExternalGroupNames("");
  }


  /**
   * Gets the names of the external (i.e. $roles) groups in the ACL system starting with the 
   * given string.
   *
   * @param prefix the prefix of the groups desired.
   *
   * @return vector of group names starting with prefix (may be empty).
   */
  private synchronized Vector getExternalGroupNames(String prefix)
  {
    Vector ret = new Vector();
    Object p;
    String name;
    boolean getAll = prefix.length() == 0;
    for (Enumeration prins = m_cache.getPrincipals(); prins.hasMoreElements(); )
    {
      // Internal groups are left out; only external groups are returned.
      if (((p = prins.nextElement()) instanceof ProgressGroup) && 
          !((ProgressGroup)p).isInternalPrincipal())
      {
        name = ((ProgressGroup)p).getName();
        if (getAll ||
            name.startsWith(prefix))
          ret.addElement(name);
      }
    }
    return ret;
  }


  /**
   * Retrieves information about the specified group.
   *
   * @param name the name of the group for which information is desired.
   *
   * @return user information of the group specified.
   */
  public synchronized ProgressGroup getGroup(String name)
  {
    ProgressPrincipal p = m_cache.getPrincipal(name);
    if (p instanceof ProgressGroup)
      return (ProgressGroup)p;
    else
      return null;
  }


  /**
   * Sets the Quality of Protection information for the subject specified.
   * Nothing happens if the cache prepares no event for it.
   *
   * @param subject the subject with which the QOP information is
   *      to be associated.
   * @param qop QOP instance describing the quality of protection for
   *      the messages sent over the subject indicated.
   */
  public synchronized void setQOP(String subject, QOP qop)
    throws IOException
  {
    SecurityEvent se = m_cache.prepareSetQOPEvent(subject, qop);
    newEvent(se);
  }


  /**
   * Removes the QOP settings for the subject indicated.
   * Nothing happens if the cache prepares no event for it.
   * 
   * @param subject_name the subject of which the QOP settings are to
   *      be removed.
   */
  public synchronized void delQOP(String subject_name)
    throws IOException
  {
    SecurityEvent se = m_cache.prepareDelQOPEvent(subject_name);
    newEvent(se);
  }


  /**
   * Sets a routing user Acl entry for the node indicated.
   *
   * @param nodeName the routing node for this entry.  
   * @param aclEntry the Acl entry.
   */
  public synchronized void setRoutingUserAclEntry(String nodeName,
                                          RoutingUserAclEntry aclEntry)
    throws EUnknownPrincipal,
           IOException
  {
    SecurityEvent se = m_cache.prepareSetRoutingUserAclEntryEvent(nodeName, aclEntry);
    newEvent(se);
  }


  /**
   * Adds an Acl entry to the security database's record of access
   * controls.  If an AclEntry already exists for the subject and
   * Principal indicated, that entry's permissions will be replaced
   * with permissions specified by the SubjectAclEntry param.  If not,
   * a new entry is created. 
   *
   * @param subject the subject for this entry.  
   * @param aclEntry the Acl entry.
   */
  public synchronized void setAclEntry(String subject,
                                       SubjectAclEntry aclEntry)
    throws EUnknownPrincipal,
           IOException
  {
    // The all-URL subject is stored as two entries, one for HTTP and one for HTTPS, each sent as
    // its own event.
    if (subject != null && 
        subject.equals(DraDestUtil.SUBJECT_SONIC_URL_ALL))
    {
      SecurityEvent se1 = 
        m_cache.prepareSetAclEntryEvent(DraDestUtil.SUBJECT_RNN_ALL_HTTP_ALL, 
                                        aclEntry);  
      newEvent(se1);
      SecurityEvent se2 = 
        m_cache.prepareSetAclEntryEvent(DraDestUtil.SUBJECT_RNN_ALL_HTTPS_ALL, 
                                        aclEntry);  
      newEvent(se2);
    } 
    else
    {
      SecurityEvent se = m_cache.prepareSetAclEntryEvent(subject, aclEntry);  
      newEvent(se);
    }
    // setting the top level subject '#' also updates the root subject
    if (subject.equals("#"))
    {
      SecurityEvent se1 = m_cache.prepareSetAclEntryEvent("$SonicMQ-Root-Subject", 
                                        aclEntry); 
      newEvent(se1);
    }
  }


  /**
   * Remove an Acl entry from the security database's records.
   *
   * @param subject the subject associated with this Acl entry.  
   * @param p Principal of the Acl entry.
   */
  public synchronized void delAclEntry(String subject,
                              Principal p)
    throws IOException
  {
    if (subject != null && 
        subject.equals(DraDestUtil.SUBJECT_SONIC_URL_ALL))
    {
      SecurityEvent se1 = m_cache.prepareDelAclEntryEvent(DraDestUtil.SUBJECT_RNN_ALL_HTTP_ALL, p);
      newEvent(se1);
      SecurityEvent se2 = m_cache.prepareDelAclEntryEvent(DraDestUtil.SUBJECT_RNN_ALL_HTTPS_ALL, p);
      newEvent(se2);
    } 
    else
    {
      SecurityEvent se = m_cache.prepareDelAclEntryEvent(subject, p);
      newEvent(se);
    }
    // removing the ACL from top level topic '#' also removes it from the
    // root subject
    if (subject.equals("#"))
    {
      SecurityEvent se2 = m_cache.prepareDelAclEntryEvent("$SonicMQ-Root-Subject", p);
      newEvent(se2);
    }
  }


  /**
   * Remove a routing user Acl entry from the security database's records.
   *
   * @param nodeName the routing node associated with this Acl entry.  
   * @param p Principal of the Acl entry.
   */
  public synchronized void delRoutingUserAclEntry(String nodeName,
                              Principal p)
    throws IOException
  {
    SecurityEvent se = m_cache.prepareDelRoutingUserAclEntryEvent(nodeName, p);
    newEvent(se);
  }


  /**
   * Sets information about a user, thereby creating a new user or editing 
   * an existing user's information.
   * 
   * @param user the user information to be set.
   */
  public synchronized void setUser(ProgressPasswordUser user)
    throws EPrincipalExists,
           EPrincipalConflict,
           IOException
  {
    SecurityEvent se = m_cache.prepareSetUserEvent(user);
    newEvent(se);
  }


  /**
   * Deletes the user from the user database.  If there is no user with
   * the name specified, this is not considered an error -- nothing happens.
   *
   * @param name the name of the user to be deleted.
   */
  public synchronized void delUser(String name)
    throws IOException
  {
    // Only a name that is a user is deleted, so a group of that name is not removed here.
    if (getUser(name) != null)
    {
      SecurityEvent se = m_cache.prepareDelPrincipalEvent(name);
      newEvent(se);
    }
  }


  /**
   * Creates a new empty group.
   *
   * @param name the name of the group.
   */
  public synchronized void newGroup(String name)
    throws EPrincipalExists, IOException
  {
    SecurityEvent se = m_cache.prepareNewGroupEvent(name);
    newEvent(se);
  }


  /**
   * Removes the group indicated.
   *
   * @param name the group to be deleted.
   */
  public synchronized void delGroup(String name)
    throws IOException
  {
    // Only a name that is a group is deleted, so a user of that name is not removed here.
    if (getGroup(name) != null)
    {
      SecurityEvent se = m_cache.prepareDelPrincipalEvent(name);
      newEvent(se);
    }
  }
  
  
  /**
   * Adds a named user to a group.
   * 
   * @param groupname the name of the group to which the user is to be added.
   * @param username the name of the user being added.
   */
  public synchronized void addGroupMember(String groupname, String username)
    throws EUnknownPrincipal, IOException
  {
    SecurityEvent se = m_cache.prepareAddGroupMemberEvent(groupname, username);
    newEvent(se);
  }


  /**
   * Removes a named user from a group.
   * 
   * @param groupname the name of the group from which the user is being removed.
   * @param username the name of the user being removed.
   */
  public synchronized void removeGroupMember(String groupname, String username)
    throws EUnknownPrincipal, IOException
  {
    SecurityEvent se = m_cache.prepareRemoveGroupMemberEvent(groupname, username);
    newEvent(se);
  }

  /**
   * Has no effect for a local bean; the start time comes from the cache.
   */
  public synchronized void setStartTime(long starttime) 
    throws EDatabaseException, EGeneralException
  {
  }

  /**
   * Tells whether the event indicated has been committed.  Always
   * reports the event as committed.
   *
   * @param starttime the starttime of the event.
   * @param vtime the vtime clock value corresponding to the event.
   *
   * @return always true.
   */
  synchronized boolean wasEventCommitted(long starttime, int vtime)
    throws EDatabaseException
  { return true;
  }

  
  /**
   * Determine whether a user name already exists.
   */
  boolean isUserConflict(String name)
    throws EDatabaseException
  { return m_cache.getPrincipal(name) != null;
  }
  

  /**
   * Send the <code>SecurityEvent</code> to all <code>SecurityListener</code>s 
   * that are registered with this <code>SecurityBean</code>.
   *
   * @param evt the event that will be propagated to the listeners.
   */
  protected void fireSecurityEvent(SecurityEvent evt)
  {
    // The size is read once, so a listener removed during delivery would make elementAt throw.
    int lim = m_listeners.size();
    for (int i = 0 ; i < lim; i++)
    {
      ((SecurityListener)m_listeners.elementAt(i)).securityUpdate(evt);
    }
  }
 
  /**
   * Does the work for all the methods that have security events to be sent 
   * out for synchronization.
   * 
   * @param evt the event, or null.
   */
  private void newEvent(SecurityEvent evt) throws IOException
  {
    // The cache prepares a null event when nothing changes, and then listeners are not told.
    if (evt != null)
    {
      // process the event in the cache and notify the listeners
      m_cache.processEvent(evt);
      // Listeners are told only after the cache has applied the event, so they see the new state.
      fireSecurityEvent(evt);
    }    
  }
}
