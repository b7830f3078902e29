package progress.message.broker.gs;

/**
 * Sends the global subscription requests of this broker to the other brokers, on its own thread
 * once started.
 */
public interface IGSRequestSender
{
    public void start();
    public void shutdown();
}
