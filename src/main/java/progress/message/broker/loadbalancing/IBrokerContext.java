package progress.message.broker.loadbalancing;

/**
 * Read-only view of one broker and its cluster, handed to a load balancer at initialization. The
 * cluster lookups return arrays that the contract says are never null, so an empty cluster comes
 * back as an empty array.
 */
public interface IBrokerContext
{
    /**
     * @return The name of the broker
     */
    public String getBrokerName();
    
    /**
     *
     * @return The broker URLs for which redirection to clients by the connected acceptor is allowed.
     *         This can be an empty string
     */
    public String getRedirectURLs(String acceptorName);

    /**
     * 
     * @return The name of the cluster that the broker belongs to
     */
    public String getClusterName();
    
    /**
     * 
     * @return The static load balancing weight for the broker
     */
    public int getLoadBalancingWeight();
    /**
     * 
     * @return The contexts for all the brokers in the cluster. Never null
     */
    public IBrokerContext[] getBrokerContexts();
    /**
     * 
     * @param onlyActive If true only the active brokers are considered
     * @return The contexts for all the brokers in the cluster.
     * Never null
     */
    public IBrokerContext[] getBrokerContexts(boolean onlyActive);
}
