package progress.message.broker;

/**
 * Counts the client contexts each user has.
 */
public interface IClientContextTracker
{
    /**
     * The count is for one user id.
     */
    public int getCurrentClientContextUsage(String uid);
}
