/*
 * Records whether one principal may send to one node, starting from a denied permission. Copies
 * can be made for another principal or another node, and each copy carries over the permission.
 * Equality and hashing depend only on the principal.
 */
package progress.message.broker;

import java.security.Principal;

public final class RoutingUserAclEntry {
   Principal m_principal;
   String m_node;
   boolean m_canSend;
   boolean m_isGroup;
   boolean m_includesGroupPerms;
   
   public static boolean GRANT = true;
   public static boolean DENY = false;
   public RoutingUserAclEntry(Principal principal,
                              String node) {
      m_principal = principal;
      m_node = node;                              
      m_canSend = DENY;
      // The group flag is derived from the principal's type, so the copy methods recompute it
      // whenever the principal changes.
      m_isGroup = principal instanceof progress.message.zclient.Group;
   }
   
   public Principal getPrincipal() {
      return m_principal;
   }
   
   public String getNode() {
      return m_node;
   }
   
   public synchronized void setPermission(boolean canSend) {
      m_canSend = canSend;
   }
   
   public synchronized void setPosPermission() {
      m_canSend = GRANT;
   }
   
   public synchronized void setNegPermission() {
      m_canSend = DENY;
   }
   
   public synchronized boolean getPermission() {
      return m_canSend;
   }
   
   /**
    * Returns the same flag as getPermission but reads it without taking the monitor.
    */
   public boolean checkPermission() {
      return m_canSend;
   }
   
   /**
    * The copy keeps the send permission and node, takes the given principal, and recomputes the
    * group flag for it.
    */
   public RoutingUserAclEntry copyForPrincipal(Principal principal) {
      RoutingUserAclEntry newEntry = copy();
      newEntry.m_principal = principal;
      newEntry.m_isGroup = principal instanceof progress.message.zclient.Group;
      newEntry.m_node = m_node;
      return newEntry;
   }
   public RoutingUserAclEntry copyForNode(String node) {
      RoutingUserAclEntry newEntry = copy();
      newEntry.m_principal = m_principal;
      newEntry.m_isGroup = m_principal instanceof progress.message.zclient.Group;
      newEntry.m_node = node;
      return newEntry;
   }
   
   /**
    * The constructor resets the permission to DENY, so the current permission is copied explicitly
    * afterwards.
    */
   private RoutingUserAclEntry copy() {
      RoutingUserAclEntry copyEntry = new RoutingUserAclEntry(m_principal, m_node);
      copyEntry.m_isGroup = m_isGroup;
      copyEntry.m_node = m_node;
      copyEntry.m_canSend = m_canSend;
      return copyEntry;
   }
   /**
    * Equality looks only at the principal, so entries for different nodes compare equal; hashCode
    * is likewise based only on the principal.
    */
   public boolean equals(Object obj) {
      return (obj instanceof RoutingUserAclEntry
              && ((RoutingUserAclEntry) obj)
                          .getPrincipal().equals(m_principal));
   }

   public int hashCode() {
      return m_principal == null ? 0 : m_principal.hashCode();
   }


}
