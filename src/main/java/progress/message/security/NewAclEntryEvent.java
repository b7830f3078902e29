package progress.message.security;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.Subject;

/**
 * A principal gets an ACL entry on a subject (pattern).
 */
public final class NewAclEntryEvent extends SecurityEvent
{
    NewAclEntryEvent(SecurityBean source, long starttime, int vtime, String subject, SubjectAclEntry sae)
    {
        super(source, starttime, vtime);
        m_subject = subject;
        // The entry goes in the shared m_aclEntry field, read through getAclEntry.
        m_aclEntry = sae;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processNewAclEntryEvent(this);
    }

    short getType()
    {
        // Kind code 3.
        return 3;
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        try
        {
            ss.put(new Subject(m_subject), m_aclEntry);
        }
        catch (EInvalidSubjectSyntax e)
        {
            // the subject was checked when the entry was set; nothing to match then
        }
        // Cached matches are dropped even when the subject did not parse and nothing was put.
        ss.resetCache();
    }
}
