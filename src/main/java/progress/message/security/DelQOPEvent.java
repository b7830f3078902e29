package progress.message.security;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.QOP;
import progress.message.zclient.Subject;

/**
 * The quality of protection of a subject (pattern) is removed.
 */
public final class DelQOPEvent extends SecurityEvent
{
    private final QOP m_qop;

    DelQOPEvent(SecurityBean source, long starttime, int vtime, String subject, QOP qop)
    {
        super(source, starttime, vtime);
        // The subject goes in the shared m_subject field, so getSubject and toString show it.
        m_subject = subject;
        m_qop = qop;
    }

    public QOP getQOP()
    {
        return m_qop;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processDelQOPEvent(this);
    }

    short getType()
    {
        return 2;
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // This QOP object is taken off that subject before cached matches are dropped.
        ss.removeSubjectObject(new Subject(m_subject), m_qop);
        ss.resetCache();
    }
}
