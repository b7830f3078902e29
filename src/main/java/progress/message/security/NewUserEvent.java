package progress.message.security;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressPasswordUser;

/**
 * A user is added, with the changes that come with a new user (its group membership and default ACL entries).
 */
public final class NewUserEvent extends SecurityEvent
{
    private final ProgressPasswordUser m_user;
    /**
     * Must not be null, though single elements may be.
     */
    private final SecurityEvent[] m_subevents;

    NewUserEvent(SecurityBean source, long starttime, int vtime, ProgressPasswordUser user,
                 SecurityEvent[] subevents)
    {
        super(source, starttime, vtime);
        m_user = user;
        m_subevents = subevents;
    }

    public ProgressPasswordUser getUser()
    {
        return m_user;
    }

    public SecurityEvent[] getSubevents()
    {
        return m_subevents;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processNewUserEvent(this);
    }

    short getType()
    {
        return 6;
    }

    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // Sub-events update the subject space in array order, and null elements are skipped. This
        // event adds no reset of its own, so an array without sub-events changes nothing.
        for (int i = 0; i < m_subevents.length; i++)
            if (m_subevents[i] != null)
                m_subevents[i].updateSubjectSpace(ss);
    }
}
