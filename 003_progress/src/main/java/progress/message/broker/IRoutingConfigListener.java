package progress.message.broker;

/**
 * DOC
 */
public interface IRoutingConfigListener
{
    public void IRoutingConfigChanged(RoutingConnectionInfo newRouting, RoutingConnectionInfo oldRouting);
    public int getRoutingConfigIndex();
    public void setRoutingConfigIndex(int index);
}
