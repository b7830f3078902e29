package progress.message.security;

import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.Subject;

/**
 * A user or group is removed, with its ACL entries (on the subjects listed) and its group memberships.
 */
public final class DelPrincipalEvent extends SecurityEvent
{
    private final ProgressPrincipal m_principal;
    /**
     * Names of the subjects on which the principal held ACL entries; each element is cast to
     * String.
     */
    private final Vector m_deletedAclSubjects;

    DelPrincipalEvent(SecurityBean source, long starttime, int vtime, ProgressPrincipal principal,
                      Vector deletedAclSubjects)
    {
        super(source, starttime, vtime);
        m_principal = principal;
        m_deletedAclSubjects = deletedAclSubjects;
    }

    public ProgressPrincipal getPrincipal()
    {
        return m_principal;
    }

    public Vector getDeletedAclSubjects()
    {
        return m_deletedAclSubjects;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processDelPrincipalEvent(this);
    }

    short getType()
    {
        return 9;
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // ACL entries are equal when they are for the same principal
        SubjectAclEntry probe = new SubjectAclEntry(m_principal);
        // The probe stands for any entry of this principal, so one removal per listed subject
        // takes its entry off; an empty vector removes nothing.
        for (int i = 0; i < m_deletedAclSubjects.size(); i++)
            ss.removeSubjectObject(new Subject((String)m_deletedAclSubjects.elementAt(i)), probe);
        // Runs once, after all removals, and also when no subject was listed.
        ss.resetCache();
    }
}
