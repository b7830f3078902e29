package progress.message.security;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;

/**
 * The ACL entry a principal has on a subject (pattern) gets other permissions; the entry held by the cache (and the subject space) is changed in place.
 */
public final class UpdateAclEntryEvent extends SecurityEvent
{
    private final SubjectAclEntry m_newEntry;

    UpdateAclEntryEvent(SecurityBean source, long starttime, int vtime, String subject,
                        SubjectAclEntry oldEntry, SubjectAclEntry newEntry)
    {
        super(source, starttime, vtime);
        m_subject = subject;
        // m_aclEntry holds the old entry, the object the cache keeps; m_newEntry carries the
        // permissions it takes.
        m_aclEntry = oldEntry;
        m_newEntry = newEntry;
    }

    public SubjectAclEntry getNewEntry()
    {
        return m_newEntry;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processUpdateAclEntryEvent(this);
    }

    short getType()
    {
        return 4;
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // Nothing is replaced in the subject space, because it holds the same entry object,
        // changed in place; only cached matches are dropped.
        ss.resetCache();
    }
}
