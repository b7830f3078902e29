package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;

/**
 * An event that occurs when an ACL entry is removed from a particular
 * subject's ACL. 
 */
public final class DelAclEntryEvent extends SecurityEvent 
{
  /**
   * Constructor for <code>DelAclEntryEvent</code> that specifies 
   * the <code>SecurityBean</code> firing the event, the subject
   * of the ACL entry being removed, and the entry.
   *
   * @param source the source <code>SecurityBean</code>.
   * @param starttime START time
   * @param vtime vector time
   * @param subject the subject
   * @param sae the ACL entry being removed
   */
  DelAclEntryEvent(SecurityBean source, 
                   long starttime, int vtime, String subject, SubjectAclEntry sae)
  {
    // The start time and vector time identify this event for the commit check in the bean.
    super(source, starttime, vtime);
    m_subject = subject;
    m_aclEntry = sae;
  }
  /** constructor used when deserializing */
  DelAclEntryEvent()
  {
  }
  /**
   * Double dispatch: lets the cache pick the handler for a delete-entry event without testing the
   * type.
   */
  void callProcessMethod(SecurityCache cache)
  {
    cache.processDelAclEntryEvent(this);
  }
  public void updateSubjectSpace(AgentSubjectSpace ss)
  {
    // The cached view is reset after the removal so later lookups see the entry gone.
    ss.removeSubjectObject(m_subject, m_aclEntry);
    ss.resetCache();
  }
  // specify the type of event (delete ACL entry)
  short getType()
  {
    // Type code for delete-ACL-entry; it must stay distinct from the codes of the other event
    // types.
    return 5;
  }
  /**
   * Writes this object to the given output stream.
   * @param out the stream to write to
   */
  void serialize(ObjectOutput out) throws IOException
  {
    // Only the subject and principal name are written; the entry's permissions are not, so reading
    // it back rebuilds the entry from the cache.
    super.serialize(out);
    out.writeUTF(m_subject); 
    // writeUTF throws on null, so the entry must have a principal with a name.
    out.writeUTF(m_aclEntry.getPrincipal().getName());
  }
  /**
   * Reads this object in from the given input stream.
   * @param in the stream to be read from
   */
  void unserialize(ObjectInput in, SecurityCache cache) throws IOException
  {
    super.unserialize(in, cache);
    m_subject = in.readUTF();
    String pname = in.readUTF();
    // A principal unknown to the cache is rebuilt as a group of that name.
    ProgressPrincipal p = null;
    if ((p = cache.getPrincipal(pname)) == null) 
      p = new ProgressGroup(pname);
    // re-use the existing entry of the subject if there is one
    m_aclEntry = new SubjectAclEntry(p);
    // Uses the cached entry when an equal one exists, so the removal acts on the same object the
    // subject holds.
    Vector acls = cache.getAclEntries(m_subject);
    if (acls.contains(m_aclEntry))
    {
      m_aclEntry = (SubjectAclEntry) (acls.elementAt(acls.indexOf(m_aclEntry)));
    }
  }
}
