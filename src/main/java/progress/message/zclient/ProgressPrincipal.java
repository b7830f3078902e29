package progress.message.zclient;

import java.security.Principal;
import java.util.Vector;

/**
 * A user or group of the broker's security: a named principal with the subjects its access
 * control entries name.
 */
public abstract class ProgressPrincipal extends DebugObject implements Principal {
  /** whether the principal is kept in the broker's own security store (not an external one) */
  protected boolean m_isInternalUser = true;
  private boolean m_createdDueToACLEntry = false;
  /**
   * Holds no duplicates, because addAclSubject checks before adding.
   */
  private final Vector m_aclSubjects = new Vector();

  protected ProgressPrincipal(String debugName) {
    super(debugName);
  }

  public boolean isInternalPrincipal() {
    return m_isInternalUser;
  }

  public void setInternalPrincipal(boolean internal) {
    m_isInternalUser = internal;
  }

  /** Whether the principal was made only because an access control entry named it. */
  public boolean isCreatedDueToACLEntry() {
    return m_createdDueToACLEntry;
  }

  public void setCreatedDueToACLEntry(boolean value) {
    m_createdDueToACLEntry = value;
  }

  public synchronized void addAclSubject(String subject) {
    if (!m_aclSubjects.contains(subject)) {
      m_aclSubjects.addElement(subject);
    }
  }

  public synchronized void removeAclSubject(String subject) {
    m_aclSubjects.removeElement(subject);
  }

  /** The subjects with access control entries for this principal. */
  public Vector getAclSubjects() {
    // The live Vector, not a copy; changes made by add and remove show through it.
    return m_aclSubjects;
  }
}
