package progress.message.broker.gs;

/**
 * Sends the global subscription requests of this broker to the other brokers, on its own thread
 * once started.
 */
public interface IGSRequestSender
{
    /**
     * Requests are sent only from the sender's thread, which this starts.
     */
    public void start();
    public void shutdown();
    /** Queues a request for the broker(s) it is addressed to. */
    public void sendRequest(IGSRemoteRequest request);
    /** Tells the originator of a request that it failed at remoteNode, for the given reason. */
    public void sendRequestFailure(GSRequest gsRequest, String remoteNode, int reason, String reportingBroker);
}
