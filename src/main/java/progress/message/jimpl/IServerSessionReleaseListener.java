package progress.message.jimpl;

/** Told when a server session has delivered its connection consumer's messages and may be released. */
public interface IServerSessionReleaseListener
{
    /**
     * The given session has finished its delivery and may now be closed.
     */
    public void okToClose(javax.jms.Session session);
}
