/*
 * Keeps the broker's in-memory security state: principals (users and groups) by name, subject ACL
 * entry lists by subject, routing-user ACL entry lists by node name, and QOPs by subject. Most
 * changes use a two-step protocol: a prepare method reads the tables and builds an event stamped
 * with the cache start time and m_vtime + 1. processEvent then applies the event only if its start
 * time matches and its vtime is newer, and the event calls back into the matching process method.
 * The constructor seeds built-in ACLs, and two extra methods refresh externally authenticated
 * users through the registered authentication SPI.
 */
package progress.message.security;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.client.IPasswordUser;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.ESecuritySemanticsViolation;
import progress.message.client.EUnknownPrincipal;
import progress.message.db.EDatabaseException;
import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ISecurityCache;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;

/**
 * Most state changes arrive as events through processEvent, but the add, set and constructor paths
 * write the tables directly without any event or vtime check.
 */
public final class SecurityCache implements ISecurityCache
{
  /**
   * Maps a principal name to a ProgressPrincipal, which is either a user or a group; ACL entries
   * and group memberships point at these same objects.
   */
  private Hashtable                        m_principals;
  /**
   * Maps a subject string to a Vector of SubjectAclEntry; processDelAclEntryEvent removes a
   * subject once its list becomes empty.
   */
  private Hashtable                        m_subjectACLEntries;
  /**
   * Maps a node name to a Vector of RoutingUserAclEntry; processDelRoutingUserAclEntryEvent drops
   * a node once its list is empty, but the direct remove methods leave empty lists in place.
   */
  private Hashtable                        m_routingUserACLEntries;
  /**
   * Maps a subject to a QOP; the QOP process methods keep "#" and the root subject string in step.
   */
  private Hashtable                        m_qops;
  /**
   * Owning bean handed to every prepared event; transient, so it is not serialized with the cache.
   */
  private transient SecurityBean           m_parent;
  /**
   * Start time stamped on every prepared event; processEvent rejects any event that carries a
   * different start time.
   */
  private long                             m_startTime;
  /**
   * Virtual time of the last applied event; prepared events carry m_vtime + 1, and processEvent
   * only applies events whose vtime is greater than this value.
   */
  private int                              m_vtime;
  /**
   * Lazily built wrapper that exposes only the two external-user methods.
   */
  private ISecurityCache                    m_delegate;

  /**
   * If any of the hashtables are null when passed into the constructor a new
   * empty hashtables will be created.
   * 
   * @param principals
   *          a hashtable of ProgressPrincipal objects indexed by
   *          getName() strings.
   * @param subjectACLs
   *          a hashtable of Vectors of SubjectACLEntry objects indexed by
   *          subject strings.
   * @param routingUserACLs
   *          a hashtable of Vectors of RoutingUserAclEntry objects indexed by
   *          node name strings.
   * @param qops
   *          a hashtable of QOP objects, indexed by subject strings.
   */
  public SecurityCache(Hashtable<String, ProgressPrincipal> principals,
      Hashtable<String, Vector<SubjectAclEntry>> subjectACLs,
      Hashtable<String, Vector<RoutingUserAclEntry>> routingUserACLs, Hashtable<String, QOP> qops)
  {
    // The passed tables are stored as given rather than copied, so the caller and this cache share
    // them.
    if (principals != null)
      m_principals = principals;
    else
      m_principals = new Hashtable();
    if (qops != null)
      m_qops = qops;
    else
      m_qops = new Hashtable();
    if (subjectACLs != null)
      m_subjectACLEntries = subjectACLs;
    else
      m_subjectACLEntries = new Hashtable();
    // Must run after the principals and subject ACL fields are set, because it reads groups from
    // the first and writes entries into the second.
    addInternalACLs(m_principals, m_subjectACLEntries);
    if (routingUserACLs != null)
      m_routingUserACLEntries = routingUserACLs;
    else
      m_routingUserACLEntries = new Hashtable();

  }
  
  
  
  /**
   * Builds the anonymous wrapper on first use and returns that same object on every later call;
   * both of its methods simply forward to this cache.
   */
  public ISecurityCache getSecurityCacheDelegate() {
    if (m_delegate == null) {
      m_delegate = new ISecurityCache() {
        public boolean updateExternalUsers(String[] uids) throws ConnectionException {
          return SecurityCache.this.updateExternalUsers(uids);
        }
        
        public String[] getExternalUsers() throws ConnectionException {
          return SecurityCache.this.getExternalUsers();
        }
      };
    }
    return m_delegate;
  }
  

  // Only used internally.
  // No security checks on the user or the semantics
  private final void setPermission(String subject, ProgressPrincipal principal,
      byte perm) throws ESecuritySemanticsViolation
  {
    // Looks for an entry that equals a fresh entry for the principal. If one exists, perm is added
    // to it; otherwise the fresh entry gets perm, the subject is recorded on the principal, and
    // the entry is appended. Example: granting 1 and then 2 to admins on "#" leaves a single
    // admins entry with both added.
    Vector acls = (Vector) m_subjectACLEntries.get(subject);
    SubjectAclEntry newEntry = new SubjectAclEntry(principal);
    SubjectAclEntry oldEntry = null;
    if (acls == null) {
      acls = new Vector();
      m_subjectACLEntries.put(subject, acls);
    }
    else {
      if (acls.indexOf(newEntry) != -1)
        oldEntry = (SubjectAclEntry) acls.elementAt(acls.indexOf(newEntry));
    }

    // Only a newly created entry records the subject on the principal, so repeated grants do not
    // add the subject again.
    if (oldEntry == null) {
      newEntry.addPermission(perm);
      ((ProgressPrincipal) newEntry.getPrincipal()).addAclSubject(subject);
      acls.addElement(newEntry);
    }
    else {
      oldEntry.addPermission(perm);
    }

  }

  // adds internal ACLs to every data base.
  // eg: a permission for the PUBLIC group on $ISYS.USERS.reply.
  // also useful for returning the base priviledges for the internal management
  // components
  private final void addInternalACLs(Hashtable principals, Hashtable subjectACLEntries)
  {
    String subject = null;
    Vector acls = null;
    SubjectAclEntry sae = null;

    // Looks up three groups by name. The calls below grant the values 1, 2 and 4 to admins and
    // brokers on "#" and on the root subject, and to PUBLIC on $SYS, $ISYS and $QSYS.
    ProgressGroup pub = (ProgressGroup) principals.get("PUBLIC");
    ProgressGroup admins = (ProgressGroup) principals.get("Administrators");
    ProgressGroup brokers = (ProgressGroup) principals.get("$ISYS-BROKERS");

    try {
      subject = "$ISYS.USERS.reply";
      // PUBLIC receives only value 1 on the users' reply subject.
      setPermission(subject, pub, (byte) 1);

      setPermission("#", admins, (byte) 1);
      setPermission("#", admins, (byte) 2);
      setPermission("#", admins, (byte) 4);
      setPermission("#", brokers, (byte) 1);
      setPermission("#", brokers, (byte) 2);
      setPermission("#", brokers, (byte) 4);

      setPermission("$SYS", pub, (byte) 1);
      setPermission("$SYS", pub, (byte) 2);
      setPermission("$SYS", pub, (byte) 4);

      setPermission("$ISYS", pub, (byte) 1);
      setPermission("$ISYS", pub, (byte) 2);
      setPermission("$ISYS", pub, (byte) 4);

      setPermission("$QSYS", pub, (byte) 1);
      setPermission("$QSYS", pub, (byte) 2);
      setPermission("$QSYS", pub, (byte) 4);

      // permissions for root subject
      setPermission("$SonicMQ-Root-Subject", admins,
          (byte) 1);
      setPermission("$SonicMQ-Root-Subject", admins,
          (byte) 2);
      setPermission("$SonicMQ-Root-Subject", admins,
          (byte) 4);
      setPermission("$SonicMQ-Root-Subject", brokers,
          (byte) 1);
      setPermission("$SonicMQ-Root-Subject", brokers,
          (byte) 2);
      setPermission("$SonicMQ-Root-Subject", brokers,
          (byte) 4);
    }
    catch (ESecuritySemanticsViolation e) {
      // A semantics violation becomes an unchecked EAssertFailure, so construction fails; the
      // message is formatted with the PUBLIC group's name.
      String mf287 = prAccessor.getString("STR105");
      Object[] ob287 = { pub.getName(), e };
      throw new EAssertFailure(MessageFormat.format(mf287, ob287), e);
    }

    // add internal ACLs for every user
    Enumeration allUsers = principals.elements();
    // For each principal that is not a group, appends two personal entries: value 1 on
    // "$ISYS.admin.<name>" and value 2 on "$ISYS.USERS.*.<name>". Example: user "bob" gets
    // "$ISYS.admin.bob" and "$ISYS.USERS.*.bob". Unlike setPermission, these entries are appended
    // without an equality check.
    while (allUsers.hasMoreElements()) {
      ProgressPrincipal user = (ProgressPrincipal) allUsers.nextElement();
      // ignore groups
      if (user instanceof ProgressGroup)
        continue;
      try {
        // $ISYS.admin.<user> -> [ <user>: permission 1 ]
        subject = "$ISYS.admin." + user.getName();
        // Reads the field, which the constructor has already set to the same table passed in as
        // subjectACLEntries.
        acls = (Vector) m_subjectACLEntries.get(subject);
        if (acls == null) {
          acls = new Vector();
          m_subjectACLEntries.put(subject, acls);
        }
					        sae = new SubjectAclEntry(user);
					        sae.addPermission((byte) 1);
					        ((ProgressPrincipal) sae.getPrincipal()).addAclSubject(subject);
					        acls.addElement(sae);

					        // $ISYS.USERS.*.<user> -> [ <user>: permission 2 ]
					        subject = "$ISYS.USERS.*." + user.getName();
					        acls = (Vector) m_subjectACLEntries.get(subject);
					        if (acls == null) {
					          acls = new Vector();
					          m_subjectACLEntries.put(subject, acls);
					        }
					        sae = new SubjectAclEntry(user);
					        sae.addPermission((byte) 2);
					        ((ProgressPrincipal) sae.getPrincipal()).addAclSubject(subject);
					        acls.addElement(sae);
					      }
					      catch (ESecuritySemanticsViolation e) {
					        // As above, a violation here aborts with EAssertFailure, this time
					        // naming the user being processed.
					        String mf287 = prAccessor.getString("STR105");
					        Object[] ob287 = { user.getName(), e };
					        throw new EAssertFailure(MessageFormat.format(mf287, ob287), e);
					      }
					    }
					  }

					  /**
					   * associates the security cache with its parent security bean
					   */
					  public final void setParent(SecurityBean parent)
					  {
					    m_parent = parent;
					  }

					  /**
					   * sets the start time against which incoming events are checked
					   */
					  public final void setStartTime(long startTime)
					  {
					    m_startTime = startTime;
					  }

					  /**
					   * adds a user directly to this cache. We leave it to the caller to make sure no
					   * security violations are caused.
					   * 
					   * @param user
					   *          The user to add.
					   */
					  public final void addUser(ProgressPasswordUser user)
					  {
					    // Replaces any principal already stored under that name, without unlinking
					    // the old one from ACLs or groups. It also adds none of the default ACLs
					    // that the NewUserEvent path adds.
					    m_principals.put(user.getName(), user);
					  }

					  /**
					   * adds an group directly to this cache. We leave it to the caller to make sure no
					   * security violations are caused.
					   */
					  public final void addGroup(ProgressGroup group)
					  {
					    // Same direct replacement as addUser, keyed by the group's name.
					    m_principals.put(group.getName(), group);
					  }

					  /**
					   * creates the ACLEntries Hashtable if it doesn't exist yet.
					   */
					  public final void setACLHashtable()
					  {
					    // Acts only when the table is null, sizing the new table at twice the
					    // principal count, or at the default size when there are no principals.
					    if (m_subjectACLEntries == null) {
					      if (m_principals != null)
					        m_subjectACLEntries = new Hashtable(2 * m_principals.size());
					      else
					        m_subjectACLEntries = new Hashtable();
					    }
					  }

					  final Vector getSecureSubjects()
					  {
					    // Lists every subject that has ACL entries, then every subject that has
					    // only a QOP, so each subject appears once. Capacity starts at the
					    // combined size and grows by 1.
					    Vector ret = new Vector(m_subjectACLEntries.size() + m_qops.size(), 1);
					    Enumeration enu = m_subjectACLEntries.keys();
					    while (enu.hasMoreElements())
					      ret.addElement(enu.nextElement());
					    // check if QOPs without security defs
					    enu = m_qops.keys();
					    while (enu.hasMoreElements()) {
					      String sub = (String) enu.nextElement();
					      if (!m_subjectACLEntries.containsKey(sub))
					        ret.addElement(sub);
					    }
					    return ret;
					  }

					  final QOP getQOP(String subject)
					  {
					    // Returns null when the subject has no QOP.
					    return (QOP) m_qops.get(subject);
					  }
					  
					  final Vector getAclEntries(String subject)
					  {
					    // Never returns null: an unknown subject yields a new empty Vector, while
					    // a known subject yields the stored list itself, so changes to it change
					    // the cache.
					    Vector ret = (Vector) m_subjectACLEntries.get(subject);
					    return ret == null ? new Vector() : ret;
					  }
					  
					  final Vector getRoutingUserACLs(String node)
					  {
					    // Returns a shallow clone, so changes to the returned Vector do not touch
					    // the stored list, although the entries themselves are shared. Returns
					    // null when the node has no list.
					    Vector retv = null;
					    if (m_routingUserACLEntries != null) {
					      Vector v = (Vector) m_routingUserACLEntries.get(node);
					      if (v != null)
					        retv = (Vector) v.clone();
					    }
					    return retv;
					  }

					  /** methods to read the security state */

					  /**
					   * 
					   * Check if a particular user is allowed to initiate a ROUTING connection
					   * 
					   * @param node
					   *          the name of the node that is trying to initiate a routing connection
					   * @param principal
					   *          the Principal which connect as the configured routing user.
					   * 
					   * @return <code>true</code> if successful, <code>false</code> otherwise.
					   */
					  public final boolean isRoutingUserAuthorized(String node, Principal principal)
					  {
					    // Only the first entry whose principal name exactly equals the given name
					    // is checked, and its checkPermission decides. No list for the node, or no
					    // match, gives false.
					    Vector acls = (Vector) m_routingUserACLEntries.get(node);
					    if (acls == null)
					      return false;

					    Enumeration entries = acls.elements();

					    boolean authenticate = false;
					    while (entries.hasMoreElements()) {
					      RoutingUserAclEntry ruae = (RoutingUserAclEntry) entries.nextElement();
					      if (ruae.getPrincipal().getName().equals(principal.getName())) {
					        authenticate = ruae.checkPermission();
					        break;
					      }
					    }
					    return authenticate;
					  }

					  /**
					   * Remove a routing user ACL entry from a node.
					   * 
					   * @param node
					   *          the node from which the entry will be removed.
					   * @param principal
					   *          the principal which will be removed.
					   * 
					   */
					  public final void removeRoutingUserACL(String node, Principal principal)
					  {
					    // Removes only the first entry whose name matches exactly; the node's list
					    // stays in the table even when it becomes empty.
					    Vector acls = (Vector) m_routingUserACLEntries.get(node);
					    if (acls == null)
					      return;

					    Enumeration entries = acls.elements();
					    RoutingUserAclEntry ruae = null;
					    boolean match = false;
					    while (entries.hasMoreElements()) {
					      ruae = (RoutingUserAclEntry) entries.nextElement();
					      if (ruae.getPrincipal().getName().equals(principal.getName())) {
					        match = true;
					        break;
					      }
					    }

					    // The match flag is needed because ruae still holds the last examined
					    // entry when the loop ends without a match.
					    if (ruae != null && match)
					      acls.remove(ruae);
					  }

					  /**
					   * Remove a Principal from all Routing User ACLs
					   * 
					   * @param principal
					   *          to be removed
					   * 
					   */
					  public final void removeRoutingUserACLs(Principal principal)
					  {
					    // Removes at most one exact-name match from each node's list and keeps
					    // emptied lists in the table; a null principal or empty table returns at
					    // once.
					    if (principal == null || m_routingUserACLEntries.isEmpty())
					      return;

					    Enumeration nodes = m_routingUserACLEntries.elements();
					    Vector acls = null;
					    while (nodes.hasMoreElements()) {
					      acls = (Vector) nodes.nextElement();
					      if (acls == null)
					        continue;

					      Enumeration entries = acls.elements();
					      RoutingUserAclEntry ruae = null;
					      boolean match = false;
					      while (entries.hasMoreElements()) {
					        ruae = (RoutingUserAclEntry) entries.nextElement();
					        if (ruae.getPrincipal().getName().equals(principal.getName())) {
					          match = true;
					          break;
					        }
					      }
					      if (ruae != null && match)
					        acls.remove(ruae);
					    }
					    return;
					  }

					  /**
					   * Remove a node's routing user ACL list
					   * 
					   * @param node
					   *          the node from which the entry will be removed.
					   * 
					   */
					  public final void removeRoutingUserACLs(String node)
					  {
					    // Takes the node's list out of the table and also clears it, so anyone
					    // holding that Vector, for example through getRoutingUserACLEntries, sees
					    // it empty.
					    Vector acls = (Vector) m_routingUserACLEntries.get(node);
					    if (acls == null)
					      return;

					    m_routingUserACLEntries.remove(node);
					    acls.clear();
					  }

					  /**
					   * returns Enumeration of all principals
					   */
					  public final Enumeration<ProgressPrincipal> getPrincipals()
					  {
					    // Enumerates the live table's values, both users and groups.
					    return m_principals.elements();
					  }

					  /**
					   * returns principal with the given name
					   */
					  public final ProgressPrincipal getPrincipal(String name)
					  {
					    return (ProgressPrincipal) m_principals.get(name);
					  }

					  final long getStartTime()
					  {
					    return m_startTime;
					  }

					  /** methods that change the security state */

					  final SetQOPEvent prepareSetQOPEvent(String subject, QOP qop)
					  {
					    // Only builds the event with the next vtime; nothing changes until
					    // processEvent applies it.
					    return new SetQOPEvent(m_parent, m_startTime, m_vtime + 1, subject, qop);
					  }

					  final void processSetQOPEvent(SetQOPEvent evt)
					  {
					    // Setting a QOP on "#" also stores the same QOP for the root subject.
					    m_qops.put(evt.getSubject(), evt.getQOP());
					    if (evt.getSubject().equals("#"))
					      m_qops.put("$SonicMQ-Root-Subject", evt.getQOP());
					  }

					  final DelQOPEvent prepareDelQOPEvent(String subject)
					  {
					    // Returns null when the subject has no QOP; otherwise the event carries
					    // the QOP being removed.
					    QOP q = (QOP) m_qops.get(subject);
					    if (q == null)
					      return null;
					    return new DelQOPEvent(m_parent, m_startTime, m_vtime + 1, subject, q);
					  }

					  final void processDelQOPEvent(DelQOPEvent evt)
					  {
					    // Deleting the QOP on "#" also removes the root subject's QOP, mirroring
					    // the set case.
					    m_qops.remove(evt.getSubject());
					    if (evt.getSubject().equals("#"))
					      m_qops.remove("$SonicMQ-Root-Subject");
					  }

					  /**
					   * Prepares a new routing user ACL entry for a node; processing the event
					   * replaces any existing entry for the same principal
					   */
					  final SecurityEvent prepareSetRoutingUserAclEntryEvent(String nodeName,
					      RoutingUserAclEntry newEntry) throws EUnknownPrincipal
					  {

					    // Only checks that the principal has a name; unlike subject ACLs, the
					    // principal is not looked up in the principal table.
					    String principalName = newEntry.getPrincipal().getName();

					    if (principalName == null) {
					      throw new EUnknownPrincipal("Invalid principal");
					    }

					    return new NewRoutingUserAclEntryEvent(m_parent, m_startTime, m_vtime + 1, nodeName,
					        newEntry);
					  }

					  /**
					   * Adds the event's routing user ACL entry to its node, dropping any existing
					   * entry for the same principal
					   */
					  final void processNewRoutingUserAclEntryEvent(NewRoutingUserAclEntryEvent evt)
					  {
					    // For routing events the event's subject field carries the node name.
					    String nodeName = evt.getSubject();
					    Vector acls = (Vector) m_routingUserACLEntries.get(nodeName);
					    if (acls == null) {
					      acls = new Vector();
					      m_routingUserACLEntries.put(nodeName, acls);
					    }

					    RoutingUserAclEntry ruae = evt.getAcl();

					    // The match is case-insensitive, while isRoutingUserAuthorized matches
					    // names exactly.
					    for (int i = 0; i < acls.size(); i++) {
					      if (((RoutingUserAclEntry) acls.elementAt(i)).getPrincipal().getName()
					          .equalsIgnoreCase(ruae.getPrincipal().getName())) {
					        // Remove the existing routing user entry. It will be replaced
					        acls.removeElementAt(i);
					        break;
					      }
					    }
					    // The new entry is always appended, so a replaced principal's entry moves
					    // to the end of the list.
					    acls.addElement(ruae);
					  }

					  final SecurityEvent prepareSetAclEntryEvent(String subject,
					      SubjectAclEntry newEntry) throws EUnknownPrincipal
					  {
					    ProgressPrincipal p = null;
					    // Resolves the principal by taking the table's object under that name
					    // first, then the entry's own principal if it is a ProgressPrincipal, and
					    // otherwise throws EUnknownPrincipal. The entry is then rebuilt with
					    // copyForPrincipal for that principal.
					    String principalName = newEntry.getPrincipal().getName();
					    Principal p1 = newEntry.getPrincipal();
					    p = (ProgressPrincipal) m_principals.get(principalName);

					    if (p == null && p1 instanceof ProgressPrincipal)
					      p = (ProgressPrincipal) p1;
					    if (p == null) {
					      throw new EUnknownPrincipal(principalName);
					    }
					    newEntry = newEntry.copyForPrincipal(p);

					    // If an equal entry already exists for the subject, the result is an
					    // update event pairing the stored entry with the new one; otherwise it is
					    // a new-entry event.
					    Vector acls = (Vector) m_subjectACLEntries.get(subject);
					    if (acls != null && acls.contains(newEntry))
					      return new UpdateAclEntryEvent(m_parent, m_startTime, m_vtime + 1, subject,
					          (SubjectAclEntry) acls.elementAt(acls.indexOf(newEntry)), newEntry);
					    else
					      return new NewAclEntryEvent(m_parent, m_startTime, m_vtime + 1, subject,
					          newEntry);

					  }

					  final void processNewAclEntryEvent(NewAclEntryEvent evt)
					  {
					    String subject = evt.getSubject();
					    Vector acls = (Vector) m_subjectACLEntries.get(subject);
					    if (acls == null) {
					      acls = new Vector();
					      m_subjectACLEntries.put(subject, acls);
					    }

					    // Recording the subject on the principal lets processDelPrincipalEvent
					    // find this entry again when the principal is deleted.
					    SubjectAclEntry sae = evt.getAclEntry();
					    ((ProgressPrincipal) sae.getPrincipal()).addAclSubject(subject);
					    acls.addElement(sae);
					  }

					  final void processUpdateAclEntryEvent(UpdateAclEntryEvent evt)
					  {
					    SubjectAclEntry newEntry = evt.getNewEntry();
					    String principalName = newEntry.getPrincipal().getName();

					    // Applies only one side to the stored entry, with the flag true: the
					    // positive permissions if they are non-zero, otherwise the negative ones.
					    // Example: pos 0 and neg 2 passes 2. Any exception is printed and rethrown
					    // as EAssertFailure.
					    byte pos = newEntry.getPosPermissions();
					    byte neg = newEntry.getNegPermissions();

					    try {
					      if (pos != 0)
					        evt.getAclEntry().addPermission(pos, true);
					      else
					        evt.getAclEntry().addPermission(neg, true);
					    }
					    catch (Exception ex) {
					      ex.printStackTrace();
					      String msg = prAccessor.getString("STR141");
					      Object[] ob = { principalName, ex };
					      throw new EAssertFailure(MessageFormat.format(msg, ob), ex);
					    }
					  }

					  final DelAclEntryEvent prepareDelAclEntryEvent(String subject, Principal principal)
					  {
					    // Resolves the principal from the argument if it is a ProgressPrincipal,
					    // otherwise by name. Returns null when the principal, the subject's list
					    // or an equal entry is missing.
					    SubjectAclEntry sae = null;
					    String principalName = principal.getName();
					    ProgressPrincipal p = null;
					    if (principal instanceof ProgressPrincipal)
					      p = (ProgressPrincipal) principal;
					    if (p == null)
					      p = (ProgressPrincipal) m_principals.get(principalName);
					    if (p != null) {
					      Vector acls = (Vector) m_subjectACLEntries.get(subject);
					      if (acls != null) {
					        SubjectAclEntry dummyAcl = new SubjectAclEntry(p);
					        if (acls.contains(dummyAcl)) {
					          sae = (SubjectAclEntry) acls.elementAt(acls.indexOf(dummyAcl));
					        }
					      }
					    }
					    if (sae != null)
					      return new DelAclEntryEvent(m_parent, m_startTime, m_vtime + 1, subject, sae);
					    return null;
					  }

					  final void processDelAclEntryEvent(DelAclEntryEvent evt)
					  {
					    // Removes the stored entry, drops the subject once its list is empty, and
					    // removes the subject from the principal's own list. The event is built
					    // from an existing list, so the subject is expected to have one.
					    String subject = evt.getSubject();
					    ProgressPrincipal p = (ProgressPrincipal) evt.getAclEntry().getPrincipal();
					    Vector acls = (Vector) m_subjectACLEntries.get(subject);
					    acls.removeElement(evt.getAclEntry());
					    if (acls.isEmpty())
					      m_subjectACLEntries.remove(subject);
					    p.removeAclSubject(subject);
					  }



					  final DelRoutingUserAclEntryEvent prepareDelRoutingUserAclEntryEvent(String nodeName,
					      Principal principal)
					  {
					    // Finds the first entry whose name matches exactly; returns null when the
					    // node has no list or nothing matches.
					    String principalName = principal.getName();
					    Vector acls = (Vector) m_routingUserACLEntries.get(nodeName);

					    if (acls != null) {

					      int len = acls.size();
					      RoutingUserAclEntry ruae = null;
					      boolean match = false;
					      int i = 0;

					      for (i = 0; i < len; i++) {
					        ruae = (RoutingUserAclEntry) acls.elementAt(i);
					        if (ruae.getPrincipal().getName().equals(principalName)) {
					          match = true;
					          break;
					        }
					      }
					      if (match && ruae != null) {
					        return new DelRoutingUserAclEntryEvent(m_parent, m_startTime, m_vtime + 1,
					            nodeName, ruae);
					      }
					      return null;
					    }
					    else {
					      return null;
					    }

					  }

					  final void processDelRoutingUserAclEntryEvent(DelRoutingUserAclEntryEvent evt)
					  {
					    // Removes the first entry whose name matches the event principal's name
					    // ignoring case, and drops the node from the table once its list is empty.
					    String nodeName = evt.getSubject();
					    ProgressPrincipal p = (ProgressPrincipal) evt.getAcl().getPrincipal();
					    if (p != null) {
					      Vector acls = (Vector) m_routingUserACLEntries.get(nodeName);
					      if (acls != null) {
					        int len = acls.size();
					        RoutingUserAclEntry ruae = null;
					        boolean match = false;
					        int i = 0;
					        for (i = 0; i < len; i++) {
					          ruae = (RoutingUserAclEntry) acls.elementAt(i);
					          if (ruae.getPrincipal().getName().equalsIgnoreCase(p.getName())) {
					            match = true;
					            break;
					          }
					        }
					        if (match && ruae != null) {
					          acls.removeElementAt(i);
					          if (acls.isEmpty()) {
					            m_routingUserACLEntries.remove(nodeName);
					            return;
					          }
					        }
					      }
					    }
					  }

					  final SecurityEvent prepareSetUserEvent(ProgressPasswordUser user)
					      throws EPrincipalExists, EPrincipalConflict, EDatabaseException
					  {
					    // A name already held by a group is rejected. An unknown name becomes a
					    // NewUserEvent with three sub-events: join PUBLIC, value 1 on
					    // "$ISYS.admin.<name>", and value 2 on "$ISYS.USERS.*.<name>", the same
					    // entries addInternalACLs gives users at load. A known user becomes an
					    // UpdateUserEvent.
					    ProgressPrincipal p = (ProgressPrincipal) m_principals.get(user.getName());
					    if (p instanceof ProgressGroup)
					      throw new EPrincipalExists(user.getName());

					    if (p == null) {
					      String userName = user.getName();
					      // The parent bean decides whether the new name conflicts; if so,
					      // EPrincipalConflict is thrown and no event is built.
					      if (m_parent.isUserConflict(userName))
					        throw new EPrincipalConflict(userName);

					      // now try to add default permissions for new users
					      SecurityEvent[] subevts = new SecurityEvent[3];
					      // Sub-events share the parent event's vtime; processNewUserEvent
					      // dispatches them directly, not through processEvent, so their vtime is
					      // never checked.
					      subevts[0] = new AddGroupMemberEvent(m_parent, m_startTime, m_vtime + 1,
					          (ProgressGroup) getPrincipal("PUBLIC"), user);
					      try {
					        SubjectAclEntry sae = new SubjectAclEntry(user);
					        sae.addPermission((byte) 1);
					        subevts[1] = new NewAclEntryEvent(m_parent, m_startTime, m_vtime + 1,
					            "$ISYS.admin." + user.getName(), sae);
					        sae = new SubjectAclEntry(user);
					        sae.addPermission((byte) 2);
					        subevts[2] = new NewAclEntryEvent(m_parent, m_startTime, m_vtime + 1,
					            "$ISYS.USERS.*." + user.getName(), sae);
					      }
					      catch (ESecuritySemanticsViolation e) {
					        String mf287 = prAccessor.getString("STR105");
					        Object[] ob287 = { userName, e };
					        throw new EAssertFailure(MessageFormat.format(mf287, ob287), e);
					      }
					      return new NewUserEvent(m_parent, m_startTime, m_vtime + 1, user, subevts);
					    } // end of if (p == null)

					    return new UpdateUserEvent(m_parent, m_startTime, m_vtime + 1,
					        (ProgressPasswordUser) p, user);
					  }

					  final void processNewUserEvent(NewUserEvent evt)
					  {
					    ProgressPasswordUser u = evt.getUser();
					    // Stores the user first, then dispatches each sub-event, which links the
					    // user to PUBLIC and adds its two ACL entries.
					    m_principals.put(u.getName(), u);
					    SecurityEvent subevts[] = evt.getSubevents();
					    for (int i = 0; i < subevts.length; i++)
					      subevts[i].callProcessMethod(this);
					  }

					  final void processUpdateUserEvent(UpdateUserEvent evt)
					  {
					    // Updates the stored user in place from the new one: the test pattern
					    // becomes the password hash and the routing node name is copied, while
					    // group links and ACLs stay unchanged.
					    evt.getUser().setPasswordHash(evt.getNewUser().getTestPattern());
					    evt.getUser().setRoutingNodeName(evt.getNewUser().getRoutingNodeName());
					  }

					  final NewGroupEvent prepareNewGroupEvent(String name) throws EPrincipalExists
					  {
					    // Fails if any principal, user or group, already uses the name.
					    if (m_principals.get(name) != null)
					      throw new EPrincipalExists(name);
					    return new NewGroupEvent(m_parent, m_startTime, m_vtime + 1, new ProgressGroup(name));
					  }

					  final void processNewGroupEvent(NewGroupEvent evt)
					  {
					    ProgressGroup g = evt.getGroup();
					    m_principals.put(g.getName(), g);
					  }

					  final DelPrincipalEvent prepareDelPrincipalEvent(String name)
					  {
					    // Returns null for an unknown name. The event carries a clone of the
					    // principal's ACL subjects, because deleting ACL entries removes subjects
					    // from the principal's own list.
					    ProgressPrincipal p = (ProgressPrincipal) m_principals.get(name);
					    // check if exists
					    if (p == null)
					      return null;
					    return new DelPrincipalEvent(m_parent, m_startTime, m_vtime + 1, p,
					        (Vector) p.getAclSubjects().clone());
					  }

					  final void processDelPrincipalEvent(DelPrincipalEvent evt)
					  {
					    // remove all ACL entries, including group memberships if appropriate
					    ProgressPrincipal p = evt.getPrincipal();
					    // First removes each ACL entry by building and applying a DelAclEntryEvent
					    // directly, which bypasses processEvent and its vtime check; a null event
					    // is skipped.
					    Vector aclsubs = evt.getDeletedAclSubjects();
					    int numsubs = aclsubs.size();
					    for (int i = 0; i < numsubs; i++) {
					      // create and apply DelAclEntryEvent
					      DelAclEntryEvent daee = prepareDelAclEntryEvent((String) aclsubs.elementAt(i), p);
					      if (daee != null)
					        daee.callProcessMethod(this);
					    }
					    // if it was a user, make sure she's deleted from all groups
					    if (p instanceof ProgressPasswordUser) {
					      ProgressPasswordUser u = (ProgressPasswordUser) p;
					      // The groups are cloned because each applied RemoveGroupMemberEvent
					      // removes the group from the user's own list. An EUnknownPrincipal is
					      // logged and the loop continues with the next group.
					      Vector groups = (Vector) u.getGroups().clone();
					      for (int i = groups.size() - 1; i >= 0; i--) {
					        try {
					          RemoveGroupMemberEvent rgme = prepareRemoveGroupMemberEvent(((ProgressGroup) groups
					              .elementAt(i)).getName(), u.getName());
					          rgme.callProcessMethod(this); // remove it
					        }
					        catch (EUnknownPrincipal e) {
					          BrokerComponent
					              .getComponentContext()
					              .logMessage(
					                  prAccessor.getString("STR106")
					                      + u.getName()
					                      + prAccessor.getString("STR107")
					                      + ((ProgressGroup) groups.elementAt(i)).getName() + ": "
					                      + e.getMessage(), e, 2);
					        }
					      }
					    }
					    else if (p instanceof ProgressGroup) {
					      ProgressGroup g = (ProgressGroup) p;
					      // For a group, each member's group list loses the group; the group
					      // object itself is then dropped from the table below.
					      for (Enumeration users = g.members(); users.hasMoreElements();)
					        ((ProgressPasswordUser) users.nextElement()).getGroups().removeElement(g);
					    }
					    // finally remove from master list
					    m_principals.remove(p.getName());
					  }

					  final AddGroupMemberEvent prepareAddGroupMemberEvent(String groupname, String username)
					      throws EUnknownPrincipal
					  {
					    ProgressGroup g = null;
					    ProgressPasswordUser u = null;
					    try {
					      // A non-group stored under the name raises ClassCastException, which is
					      // swallowed so g stays null and the unknown-principal error is thrown.
					      g = (ProgressGroup) m_principals.get(groupname);
					    }
					    catch (ClassCastException e) {
					    }
					    if (g == null) {
					      String mf403 = prAccessor.getString("STR108");
					      Object[] ob403 = { groupname };
					      throw new EUnknownPrincipal(MessageFormat.format(mf403, ob403));
					    }

					    try {
					      u = (ProgressPasswordUser) m_principals.get(username);
					      // A missing name containing '.' is retried with every '.' replaced by
					      // '$'; for example, "a.b" is retried as "a$b", the form
					      // updateExternalUsers uses for stored names.
					      if ((u == null) && (username.indexOf(".") != -1)) {
					        String s = username.replace('.', '$');
					        u = (ProgressPasswordUser) m_principals.get(s);
					      }
					    }
					    catch (ClassCastException e) {
					    }
					    if (u == null) {
					      // Create a temp user object and do the rest of the work. If a user is not
					      // found in the local table, default permissions will not be applied.
					      if ((BrokerComponent.getBrokerComponent().getTraceMask().intValue() & 0x80) > 0) {
					        Object[] obj = { username.replace('$', '.'), groupname };
					        String s = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR358"), obj);
					        BrokerComponent.getComponentContext().logMessage(s, 7);
					      }
					      
					      // When the user is still missing, a temporary non-internal user with an
					      // empty password and no external groups stands in, so the membership is
					      // still added; it is not put into m_principals. The trace message is
					      // logged only when bit 0x80 of the trace mask is set.
					      u = new ProgressPasswordUser(username, "");
								u.setInternalPrincipal(false);
								u.setExternalGroups(null);
					    } // end of if (u == null)

					    if (u == null) {
					      String mf409 = prAccessor.getString("STR109");
					      Object[] ob409 = { username };
					      String error = MessageFormat.format(mf409, ob409);
					      throw new EUnknownPrincipal(error);
					    }
							return new AddGroupMemberEvent(m_parent, m_startTime, m_vtime + 1, g, u);
					  }

					  final void processAddGroupMemberEvent(AddGroupMemberEvent evt)
					  {
					    // Links both sides: the user joins the group's members and the group joins
					    // the user's groups.
					    ProgressGroup g = evt.getGroup();
					    ProgressPasswordUser u = evt.getUser();
					    g.addMember(u);
					    u.addGroup(g);
					  }

					  final RemoveGroupMemberEvent prepareRemoveGroupMemberEvent(String groupname,
					      String username) throws EUnknownPrincipal
					  {
					    ProgressGroup g = null;
					    ProgressPasswordUser u = null;
					    try {
					      // As in the add case, a non-group under this name leaves g null and
					      // leads to EUnknownPrincipal.
					      g = (ProgressGroup) m_principals.get(groupname);
					    }
					    catch (ClassCastException e) {
					    }
					    if (g == null) {
					      String mf434 = prAccessor.getString("STR110");
					      Object[] ob434 = { groupname };
					      throw new EUnknownPrincipal(MessageFormat.format(mf434, ob434));
					    }

					    try {
					      u = (ProgressPasswordUser) m_principals.get(username);
					    }
					    catch (ClassCastException e) {
					    }
					    // A missing user is stood in for by a temporary user marked as created for
					    // an ACL entry. It is kept only if g.isMember accepts it; otherwise
					    // EUnknownPrincipal is thrown.
					    if (u == null) {
					      // Create a temp user object and do the rest of the work
					      u = new ProgressPasswordUser(username, "");
					      u.setInternalPrincipal(false);
					      u.setCreatedDueToACLEntry(true);
					      u.setExternalGroups(null);
					      if (!g.isMember(u))
					        u = null;
					    } // end of if (u == null)

					    if (u == null) {
					      String mf440 = prAccessor.getString("STR111");
					      Object[] ob440 = { username };
					      throw new EUnknownPrincipal(MessageFormat.format(mf440, ob440));
					    }
					    return new RemoveGroupMemberEvent(m_parent, m_startTime, m_vtime + 1, g, u);
					  }

					  final void processRemoveGroupMemberEvent(RemoveGroupMemberEvent evt)
					  {
					    // Unlinks both sides, the reverse of processAddGroupMemberEvent.
					    ProgressGroup g = evt.getGroup();
					    ProgressPasswordUser u = evt.getUser();
					    g.removeMember(u);
					    u.removeGroup(g);
					  }

					  final SecDBReinitEvent prepareSecDBReinitEvent()
					  {
					    // The event has no parent, a zero start time and a zero vtime, and carries
					    // the live ACL and QOP tables rather than copies.
					    return new SecDBReinitEvent(null, 0L, 0, m_subjectACLEntries, m_qops);
					  }

					  /**
					   * Applies a security state change.
					   * 
					   * @param evt
					   *          The security state change event to be applied to this cache
					   * 
					   * @return <code>true</code> if the event was successfully applied; <code>false</code>
					   *         if not. If <code>false</code> is returned, either the start time of the
					   *         event did not match the start time of the cache, or the virtual time of
					   *         the event was not later than the virtual time of the cache.
					   */
					  final boolean processEvent(SecurityEvent evt)
					  {
					    // check if the start time is the same
					    if (evt.getStartTime() != m_startTime)
					      return false;
					    // check if the vtime is later
					    int evttime = evt.getVTime();
					    // Example: with m_vtime at 5, vtime 5 or lower is dropped, 6 is applied,
					    // and 8 is logged as out of sequence (6 expected) but still applied, so
					    // gaps are tolerated.
					    if (evttime <= m_vtime)
					      return false;
					    else if (evttime > m_vtime + 1) {
					      BrokerComponent.getComponentContext().logMessage(
					          prAccessor.getString("STR112") + evttime + " (expected " + (m_vtime + 1)
					              + ")", 2);
					    }
					    // The vtime advances before dispatch, so it stays advanced even if the
					    // process method throws.
					    m_vtime = evttime;
					    // call the event's process method
					    evt.callProcessMethod(this);
					    return true;
					  }

					  /**
					   * @return Hashtable keyed by subjects, of Vectors of SubjectACLEntry objects
					   */
					  public final Hashtable<String, Vector<SubjectAclEntry>> getSubjectACLEntries()
					  {
					    // Returns the live table, so changes made by the caller change this cache.
					    return m_subjectACLEntries;
					  }

					  /**
					   * @return Hashtable keyed by node names, of Vectors of RoutingUserAclEntry objects
					   */
					  public final Hashtable<String, Vector<RoutingUserAclEntry>> getRoutingUserACLEntries()
					  {
					    // Returns the live table, shared with this cache in the same way.
					    return m_routingUserACLEntries;
					  }

					  public boolean updateExternalUsers(String[] uids) throws ConnectionException {
					    try {
					      // Returns false when no authentication SPI is registered. A null or
					      // empty uids array means every non-internal user is refreshed. Names are
					      // rewritten in place from '$' to '.' before the SPI call, changing the
					      // caller's array; for example, "a$b" is sent as "a.b".
					      IAuthentication aspi = AgentRegistrar.getAuthenticationSPI();
					      if (aspi == null)
					        return false;
					      
					      // in case no uids are passed in, then update them all
					      if (uids == null || uids.length == 0)
					        uids = getExternalUsers();
					      
					      // need to replace the $ signs in the uids that represent . in the broker database
					      for (int i = 0; i < uids.length; i++)
					        uids[i] = uids[i].replace('$', '.');
					      
					      // load the updated users 
					      IPasswordUser[] users = aspi.updateUserInfo(uids);
					      if (users != null) {
					        for (int i = 0; i < users.length; i++) {
					          IPasswordUser user = users[i];
					          if (user != null) {
					            // Each returned user is rebuilt as a non-internal
					            // ProgressPasswordUser, its name converted back from '.' to '$',
					            // with its group names. It is then handed to the agent registrar;
					            // this method itself does not write m_principals.
					            ProgressPasswordUser p = new ProgressPasswordUser(user.getName().replace('.', '$'), user.getPassword());
					            p.setInternalPrincipal(false);
					            String[] externalGroup = user.getGroups();
					            if (externalGroup != null) {
					              ArrayList g = new ArrayList();
					              for (int j=0; j<externalGroup.length; j++)
					                g.add(externalGroup[j]);
					              p.setExternalGroups(g);
					            }
					            AgentRegistrar.getAgentRegistrar().processExternalUsersAndGroupMap(p);
					          }
					        }
					      }
					      return true;
					    }
					    catch (ConnectionException e) {
					      throw e;
					    }
					    catch (Throwable e) {
					      throw new ConnectionException(e.getMessage());
					    }          
					  }
					  
					  public String[] getExternalUsers() throws ConnectionException {
					    // Collects the names of every ProgressPasswordUser whose
					    // isInternalPrincipal is false, skipping groups, in Hashtable enumeration
					    // order. Returns an empty array when there are none.
					    ArrayList externalUsers = new ArrayList();
					    
					    // extract all of the external users from the user table
					    Enumeration entries = m_principals.elements();
					    if (entries != null) {
					      while (entries.hasMoreElements()) {
					        Object element = entries.nextElement();
					        if (element != null) {
					          if (element instanceof ProgressPasswordUser) {
					            ProgressPasswordUser p = (ProgressPasswordUser) element;
					            if (p.isInternalPrincipal() == false)
					              externalUsers.add(p.getName());
					          }
					        }
					      }
					    }
					    String[] users = new String[externalUsers.size()];
					    externalUsers.toArray(users);
					    return users;
					  }
					}
