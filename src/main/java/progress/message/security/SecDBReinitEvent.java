package progress.message.security;

import java.util.Hashtable;

import progress.message.broker.AgentSubjectSpace;

/**
 * The security data base was set up again: its ACL entries (by subject) and QOPs (by subject) are the ones given; the subject space loads them anew.
 */
public final class SecDBReinitEvent extends SecurityEvent
{
    private final Hashtable m_subjectACLEntries;
    private final Hashtable m_qops;

    SecDBReinitEvent(SecurityBean source, long starttime, int vtime, Hashtable subjectACLEntries,
                     Hashtable qops)
    {
        super(source, starttime, vtime);
        m_subjectACLEntries = subjectACLEntries;
        m_qops = qops;
    }

    public Hashtable getSubjectACLEntries()
    {
        return m_subjectACLEntries;
    }

    public Hashtable getQOPs()
    {
        return m_qops;
    }

    /** The cache already holds these tables. */
    void callProcessMethod(SecurityCache cache)
    {
    }

    short getType()
    {
        return 14;
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // The subject space reloads its policies itself; the tables carried here are not handed to
        // it.
        ss.loadPolicies();
        // Runs after the load, so no match from the old policies outlives it.
        ss.resetCache();
    }
}
