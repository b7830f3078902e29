package progress.message.security;

import progress.message.zclient.ProgressGroup;

/**
 * A group is added.
 */
public final class NewGroupEvent extends SecurityEvent
{
    private final ProgressGroup m_group;

    NewGroupEvent(SecurityBean source, long starttime, int vtime, ProgressGroup group)
    {
        super(source, starttime, vtime);
        m_group = group;
    }

    public ProgressGroup getGroup()
    {
        return m_group;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processNewGroupEvent(this);
    }

    /**
     * Kind code 8. updateSubjectSpace stays the base no-op, so a new group changes nothing in the
     * subject space.
     */
    short getType()
    {
        return 8;
    }
}
