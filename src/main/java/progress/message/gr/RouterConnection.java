/*
 * Wraps a socket to a peer broker as an agent connection used for routing. The constructor wires
 * an AgentSender and a RouterListener to the connection and keeps the peer. The connection then
 * reports the type "Routing" and the peer's node and broker names among its member properties.
 */
package progress.message.gr;

import java.io.IOException;
import java.util.Map;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentSender;
import progress.message.net.ISocket;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ProgressSecureRandom;

class RouterConnection extends AgentConnection {

	RemoteBroker m_remoteBroker = null;

	RouterConnection (ISocket so, RemoteBroker peerBroker) 
		throws IOException 
	{
		super(so, ProgressSecureRandom.theSecureRandom().nextLong(), false);
		// The sender and listener are attached before m_remoteBroker is assigned, so the listener
		// receives the peer as an argument rather than reading the field.
		setAgentSender(new AgentSender(this));
		setAgentListener(new RouterListener(this, peerBroker));

		m_remoteBroker = peerBroker;
		return;
	}


        @Override
        protected String getInstanceMetricName() {
		String name = null;
		ClientSecurityContext csc = getSecurityContext(0);
		if (csc != null) {
			ClientSecurityContext.ISecurityContextDisplayInfo di = csc.getDisplayInfo();
			// Only a display info of type 3 yields a metric name; a missing security context or
			// any other type leaves the result null.
			if (di.getType() == 3) {
				name = di.getName();
			}
		}
		return name;
        }

	@Override
	public void appendConnectionMemberProperties(Map properties) {
		super.appendConnectionMemberProperties(properties);
		properties.put("ConnectionType", "Routing");
		// With no peer given, the node and broker entries are skipped and only the connection type
		// is added.
		if (m_remoteBroker != null) {
			properties.put("RemoteNode", m_remoteBroker.getNodeName());
			properties.put("RemoteBroker",m_remoteBroker.getBrokerName());
		}
	}


}
