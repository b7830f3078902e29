package progress.message.security;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;

/**
 * A user becomes a member of a group.
 */
public final class AddGroupMemberEvent extends SecurityEvent
{
    private final ProgressGroup m_group;
    private final ProgressPasswordUser m_user;

    AddGroupMemberEvent(SecurityBean source, long starttime, int vtime, ProgressGroup group, ProgressPasswordUser user)
    {
        super(source, starttime, vtime);
        m_group = group;
        m_user = user;
    }

    public ProgressGroup getGroup()
    {
        return m_group;
    }

    public ProgressPasswordUser getUser()
    {
        return m_user;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processAddGroupMemberEvent(this);
    }

    short getType()
    {
        // Kind code 10; each event class returns its own code.
        return 10;
    }

    /** The user's rights from the group's ACL entries change: matches found before are stale. */
    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
        // Only the cached matches are dropped; the subject space keeps its entries, and the next
        // lookup sees the new membership.
        ss.resetCache();
    }
}
