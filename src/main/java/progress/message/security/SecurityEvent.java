package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;

/**
 * A change of the broker's security state (users, groups, ACL entries, QOPs), prepared by the
 * security cache, applied to it (callProcessMethod) and then passed to the security listeners,
 * such as the subject space (updateSubjectSpace). The start time and the virtual time of the cache
 * that prepared it place it among the other changes.
 */
public abstract class SecurityEvent
{
    /**
     * Transient and not written by serialize, so an event read back has a null source.
     */
    protected transient SecurityBean m_source;
    protected long m_startTime;
    protected int m_vtime;

    /** the subject (or routing node) the change is for, if any */
    protected String m_subject;

    /** the ACL entry the change is for, if any */
    protected SubjectAclEntry m_aclEntry;

    /**
     * Subject and ACL entry stay null until a subclass sets them.
     */
    protected SecurityEvent(SecurityBean source, long startTime, int vtime)
    {
        m_source = source;
        m_startTime = startTime;
        m_vtime = vtime;
    }

    /** constructor used when deserializing */
    protected SecurityEvent()
    {
    }

    public SecurityBean getSource()
    {
        return m_source;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public int getVTime()
    {
        return m_vtime;
    }

    public String getSubject()
    {
        return m_subject;
    }

    public SubjectAclEntry getAclEntry()
    {
        return m_aclEntry;
    }

    /** Applies the change to the cache (double dispatch to the cache's process method). */
    abstract void callProcessMethod(SecurityCache cache);

    /** The kind of change. */
    abstract short getType();

    /** Brings the broker's subject space up to date; changes that do not show there do nothing. */
    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
    }

    /** Writes the start time and the virtual time. */
    void serialize(ObjectOutput out) throws IOException
    {
        // Only the start time and virtual time are written; subject, ACL entry and source are not.
        out.writeLong(m_startTime);
        out.writeInt(m_vtime);
    }

    /** Reads what serialize wrote. */
    void unserialize(ObjectInput in, SecurityCache cache) throws IOException
    {
        // Read in the order serialize wrote them: a long, then an int.
        m_startTime = in.readLong();
        m_vtime = in.readInt();
    }

    public String toString()
    {
        // For example "progress.message.security.SetQOPEvent[1200:7, a.b]"; the subject part is
        // left out when null.
        return getClass().getName() + "[" + m_startTime + ":" + m_vtime
               + (m_subject != null ? ", " + m_subject : "") + "]";
    }
}
