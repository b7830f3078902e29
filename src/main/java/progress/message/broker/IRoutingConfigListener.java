package progress.message.broker;

/**
 * Is told when the routing configuration of a node changed.
 */
public interface IRoutingConfigListener
{
    /**
     * Argument order: the new routing comes first, the old routing second.
     */
    public void IRoutingConfigChanged(RoutingConnectionInfo newRouting, RoutingConnectionInfo oldRouting);
    public int getRoutingConfigIndex();
    public void setRoutingConfigIndex(int index);
}
