/*
 * Abstract load-balancer base that keeps the broker context given to initialize for subclasses and
 * provides a shutdown that does nothing; its debug name is set only when global debugging is on.
 */
package progress.message.broker;

import progress.message.broker.loadbalancing.IBrokerContext;
import progress.message.broker.loadbalancing.ILoadBalancer;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

abstract class LoadBalancer extends DebugObject
	implements ILoadBalancer
{
  IBrokerContext m_brokerContext;

	LoadBalancer()
	{
		super(DebugState.GLOBAL_DEBUG_ON?("LoadBalancer"):null);
	}

  public void initialize(IBrokerContext bctx)
  {
    m_brokerContext = bctx;
  }

  // do nothing by default
  public void shutdown()
  {

  }

}
