package progress.message.gr;

import java.util.Properties;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;

/**
 * The factory of routing targets that are brokers of another routing node, reached over the
 * broker's own protocol (route type 0): each is a RemoteBroker, not yet bound to a connection.
 * Any other route type goes on to the next factory of the chain.
 */
public class SonicMQTargetFactory extends RoutingTargetFactory
{
    public SonicMQTargetFactory(RouterManager rmg, AgentRegistrar reg, RoutingTargetFactory next)
    {
        // No properties are given, so the base class gets null.
        super(rmg, reg, (Properties) null, next);
    }

    public SonicMQTargetFactory(RouterManager rmg, AgentRegistrar reg, Properties properties,
                                RoutingTargetFactory next)
    {
        super(rmg, reg, properties, next);
    }

    protected IRemoteBroker create(RoutingConnectionInfo connectInfo, String pendingQueueName)
    {
        // Returning null passes the route type on to the next factory of the chain. A null
        // connectInfo is treated the same way.
        if (connectInfo == null || connectInfo.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC)
            return null;
        // The new RemoteBroker is not yet bound to a connection.
        return new RemoteBroker(m_routerManager, connectInfo);
    }
}
