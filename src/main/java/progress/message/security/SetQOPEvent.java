package progress.message.security;

import progress.message.broker.AgentSubjectSpace;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.QOP;
import progress.message.zclient.Subject;

/**
 * A subject (pattern) gets a quality of protection.
 */
public final class SetQOPEvent extends SecurityEvent
{
    private final QOP m_qop;

    SetQOPEvent(SecurityBean source, long starttime, int vtime, String subject, QOP qop)
    {
        super(source, starttime, vtime);
        m_subject = subject;
        m_qop = qop;
    }

    public QOP getQOP()
    {
        return m_qop;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processSetQOPEvent(this);
    }

    short getType()
    {
        // Kind code 1; DelQOPEvent has 2.
        return 1;
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        try
        {
            // The QOP is put under the subject pattern.
            ss.put(new Subject(m_subject), m_qop);
        }
        catch (EInvalidSubjectSyntax e)
        {
            // the subject was checked when the QOP was set; nothing to match then
        }
        // Cached matches are dropped even when the subject did not parse and nothing was put.
        ss.resetCache();
    }
}
