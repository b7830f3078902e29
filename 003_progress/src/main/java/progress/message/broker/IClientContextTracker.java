package progress.message.broker;

/**
 * DOC
 */
public interface IClientContextTracker
{
    public int getCurrentClientContextUsage(String uid);
}
