package progress.message.security;

import progress.message.broker.RoutingUserAclEntry;

/**
 * The routing user ACL entry of a principal for a routing node is removed.
 */
public final class DelRoutingUserAclEntryEvent extends SecurityEvent
{
    private final RoutingUserAclEntry m_acl;

    DelRoutingUserAclEntryEvent(SecurityBean source, long starttime, int vtime, String nodeName, RoutingUserAclEntry acl)
    {
        super(source, starttime, vtime);
        // The node name goes in m_subject, so getSubject returns the node, not a subject.
        m_subject = nodeName;
        m_acl = acl;
    }

    public RoutingUserAclEntry getAcl()
    {
        return m_acl;
    }

    /**
     * updateSubjectSpace stays the base no-op, so the subject space is left as it is.
     */
    void callProcessMethod(SecurityCache cache)
    {
        cache.processDelRoutingUserAclEntryEvent(this);
    }

    short getType()
    {
        return 13;
    }
}
