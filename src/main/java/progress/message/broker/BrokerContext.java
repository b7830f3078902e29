/*
 * Answers load-balancing queries either for the local broker or for one interbroker neighbor. The
 * choice is fixed at construction. Local answers come from Config, Broker, GetStats and the stats
 * manager. Neighbor answers are delegated to the wrapped INeighbor, and most local-only features
 * return null or -1 for a neighbor.
 */
package progress.message.broker;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.TopicConnection;

import progress.message.broker.loadbalancing.IBrokerContext;

// 
// Implementation of IBrokerContext interface
// WARNING: not synchronized.
// 
public class BrokerContext implements IBrokerContext {

	/**
	 * Set only by the constructors; every method branches on it.
	 */
	private boolean m_isLocal;
	/**
	 * Stays null for the local context, so neighbor calls are reached only when m_isLocal is
	 * false.
	 */
	private INeighbor m_neighbor;
	/**
	 * Set only for the local context; getMetric reads it only on the local path.
	 */
	private StatsManager m_stats;

	//	Local
	BrokerContext() {
		
		m_isLocal = true;
		m_stats = AgentRegistrar.getAgentRegistrar().getStatsManager();
	}

	// From INeighbor
	BrokerContext(INeighbor n) {
		
		m_isLocal = false;
		m_neighbor = n;
	}

	public String getBrokerName() {
		
		if (m_isLocal) {
			return Config.BROKER_NAME;
		}
		
		return m_neighbor.getName();
	}
	
	public String getRedirectURLs(String acceptorName) {
		if (acceptorName == null) return null;
		if (m_isLocal) {
			return Broker.getBroker().getRedirectURLs(acceptorName);
		} else {
			return m_neighbor.getRedirectURLs(acceptorName);
		}
	}
	
	public String getClusterName() {
		
		// Unless interbroker support is enabled and the hook is set, both local and neighbor
		// contexts report no cluster name.
		if(Config.ENABLE_INTERBROKER &&  InterbrokerHook.isSet()) {
			if (m_isLocal) {
				// This returns the first collective name.
				String[] s =  InterbrokerHook.getCollectiveNames();
				return s[0];
			}	
			return m_neighbor.getCollectiveName();
		}
		
		return null;		
	}

	public int getLoadBalancingWeight() {
		
		if(Config.ENABLE_INTERBROKER &&  InterbrokerHook.isSet()) {
			if (m_isLocal) {
				return Config.LOAD_BALANCING_WEIGHT;
			}
			
			return m_neighbor.getWeight();
		}
		
		// The weight falls back to 1 when interbroker support is off.
		return 1;
	}

	// Remote metrics are not supported; they return -1.
	public long getMetric(String name) {
		
		if (m_isLocal) {
			int metricId = GetStats.getMetricId(name);
			// A metric id of zero or below is treated as an unknown name and yields -1.
			if(metricId > 0) {
				return m_stats.getMetric(metricId);
			}					
			return -1;
		} 
		
		return -1;
	}

	// Remote metric keys are not supported; they return null.
	public Enumeration getMetricKeys() {
		
		if (m_isLocal) {
			return GetStats.getMetricKeys().keys();
		} 
		
		return null;
	}

	public TopicConnection createTopicConnection() {
		
		if (!m_isLocal) {
			return null;
		}

		// Topic connections are not supported here.
		return null;
	}

	public TopicConnection createTopicConnection(String username, String password) {
		
		if (!m_isLocal) {
			return null;
		}

		// Topic connections are not supported here.
		return null;
	}

	public IBrokerContext[] getBrokerContexts() {
		
		// Get all our active neighbors.
		return getBrokerContexts(false);
	}
	
	public IBrokerContext[] getBrokerContexts(boolean excludeWeightless) {
		
		if (!m_isLocal) {
			return null;
		}

		if(Config.ENABLE_INTERBROKER &&  InterbrokerHook.isSet()) {
			INeighbor[] nlist =  InterbrokerHook.getActiveNeighbors();
			Vector v = new Vector();
			int howmany = nlist.length;
			for(int i = 0; i < howmany; i++) {
				// With excludeWeightless set, neighbors whose weight is 0 or negative are skipped;
				// e.g. weights {2, 0, 1} give two contexts.
				if(excludeWeightless == false || nlist[i].getWeight() > 0) {
					v.add(new BrokerContext(nlist[i]));
				}
			}
			// Each kept neighbor gets a new neighbor context, whose own getBrokerContexts returns
			// null.
			return (BrokerContext[])v.toArray(new BrokerContext[v.size()]);
		}
		
		return null;		
	}
}
