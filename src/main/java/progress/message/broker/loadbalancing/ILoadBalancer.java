package progress.message.broker.loadbalancing;

/**
 * Plug-in contract. The broker calls initialize once, then onConnect for each accepted connection,
 * then shutdown. Redirecting is only meaningful when the broker context belongs to a cluster.
 */
public interface ILoadBalancer {
	
    /**
     * Called to initialize the load balancer. 
     *
     * @param brokerContext the broker context
     */
    public void initialize(IBrokerContext brokerContext);

    /**
     * Called when a client tries to connect to the Broker.
     * This is called just after successfully accepting the initial request from the client.
     * This can be called to redirect clients to other brokers if the broker context that 
     * was passed during {@link #initialize(IBrokerContext)} is part of cluster.
     *
     * @param connectionContext information about the connection attempt
     */
    public void onConnect(IConnectionContext connectionContext);


    /**
     * Called by the Broker during the shutdown process.
     */
    public void shutdown();

}
