package progress.message.security;

/**
 * Is told of each change of the broker's security state, after the security cache applied it.
 */
public interface SecurityListener
{
    /**
     * getSubject and getAclEntry may be null, depending on the kind of event.
     */
    public void securityUpdate(SecurityEvent evt);
}
