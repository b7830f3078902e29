package progress.message.security;

import progress.message.broker.RoutingUserAclEntry;

/**
 * A principal gets (or replaces) a routing user ACL entry for a routing node.
 */
public final class NewRoutingUserAclEntryEvent extends SecurityEvent
{
    private final RoutingUserAclEntry m_acl;

    NewRoutingUserAclEntryEvent(SecurityBean source, long starttime, int vtime, String nodeName, RoutingUserAclEntry acl)
    {
        super(source, starttime, vtime);
        // The node name goes in m_subject, so getSubject returns it.
        m_subject = nodeName;
        m_acl = acl;
    }

    public RoutingUserAclEntry getAcl()
    {
        return m_acl;
    }

    /**
     * updateSubjectSpace stays the base no-op; a routing entry leaves the subject space as it is.
     */
    void callProcessMethod(SecurityCache cache)
    {
        cache.processNewRoutingUserAclEntryEvent(this);
    }

    short getType()
    {
        return 12;
    }
}
