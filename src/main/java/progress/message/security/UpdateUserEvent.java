package progress.message.security;

import progress.message.zclient.ProgressPasswordUser;

/**
 * An existing user gets a new password or routing node.
 */
public final class UpdateUserEvent extends SecurityEvent
{
    private final ProgressPasswordUser m_user;
    private final ProgressPasswordUser m_newUser;

    UpdateUserEvent(SecurityBean source, long starttime, int vtime, ProgressPasswordUser user,
                    ProgressPasswordUser newUser)
    {
        super(source, starttime, vtime);
        // m_user is the cache's own object; m_newUser only carries the new password or routing
        // node.
        m_user = user;
        m_newUser = newUser;
    }

    /** the user held by the cache */
    public ProgressPasswordUser getUser()
    {
        return m_user;
    }

    /** the user with the new settings */
    public ProgressPasswordUser getNewUser()
    {
        return m_newUser;
    }

    void callProcessMethod(SecurityCache cache)
    {
        cache.processUpdateUserEvent(this);
    }

    /**
     * Kind code 7; updateSubjectSpace stays the base no-op.
     */
    short getType()
    {
        return 7;
    }
}
