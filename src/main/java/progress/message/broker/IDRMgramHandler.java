package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IDirectSender;
import progress.message.zclient.xonce.IDRInboundAdapter;
import progress.message.zclient.xonce.IDROutboundAdapter;
import progress.message.zclient.xonce.IDoubtResolver;
import progress.message.zclient.xonce.IDoubtResolverCompletionListener;
import progress.message.zclient.xonce.IIDRInboundSupport;
import progress.message.zclient.xonce.IIDROutboundSupport;
import progress.message.zclient.xonce.IIDRTransport;
import progress.message.zclient.xonce.MgramIDRTransport;

/** Adapts IMgram objects to the IDRTransport and vice versa.  It does this by
 * using mgram handle's and tracking which transport views which agent id.
 * 
 */
public class IDRMgramHandler extends DebugObject {

	private AgentRegistrar m_reg = null;
	/**
	 * Shared across all handler instances because it is static; keyed by client appid, so every
	 * client id with the same appid maps to one transport.
	 */
	private static Hashtable m_transports = new Hashtable();
	/**
	 * @param reg the agent registrar used to look up client contexts
	 */
	IDRMgramHandler(AgentRegistrar reg) throws EStartupFailure 
		{
		super(DebugState.GLOBAL_DEBUG_ON ? "IDRMgramHandler" : null);
		m_reg = reg;
		}

	/** A method that analyzes the attached mgram and routes it to the appropriate
	 * transport instance.
	 * @param IMgram m -  IDR mgram or reply (from inbound/outbound fqs (IDRadapter))
	 */
	void processIDR(IMgram m) 
	{
			// mgram handle contains the sender id.
		long cid = m.getBrokerHandle().getSenderID();

		// get a transport for this client id
		IIDRTransport transport = null;

		// Only IOException is caught: it is logged at level 2 and the mgram is dropped, with
		// nothing rethrown to the caller.
		try 
			{
				// An existing transport for the appid is reused, and its sender is refreshed; a
				// new one is built only when none is registered.
				transport = locateTransport(cid);
		
				if (transport == null)
				{
					transport = constructTransport(cid);
				}
			
				transport.handleIDR(m);
			}
		catch (IOException e)
			{
			BrokerComponent.getComponentContext().logMessage(e, 2);
			}
	}

	/**
	 * @return the agent registrar
	 */
	AgentRegistrar getAgentRegistrar()
	{
		return(m_reg);
	}

	/**
	 * Builds both adapters and the transport, gives both adapters one shared completion listener,
	 * and registers the transport under the appid. The entry stays in the map until both adapters
	 * have completed.
	 */
	private IIDRTransport constructTransport(long cid) throws EClientNotRegistered
	{
		IClientContext cc = m_reg.getClient(cid);

			// transports are keyed by the client's appid
		String appid = cc.getAppid();

		// create the two adapter instances
		IIDROutboundSupport outbound = new IDROutboundAdapter(cc);
		IIDRInboundSupport inbound = new IDRInboundAdapter(cc);

		// an instance on which to send commit/abort msgs
		IDirectSender sender = new AgentSenderWrapper(cc.getConnection().getAgentSender());

		// on broker side, i will always be listening..always willing to participate..
		IIDRTransport transport = new MgramIDRTransport(
			true, 					
			cc.getChannel(),
			cc.getAppid(),
			sender,
			outbound,
			inbound
		);

		// Both adapters must report to the same listener, since it counts completions across the
		// pair before removing the transport.
		BrokerIDRListener listener = new BrokerIDRListener(cid, outbound, inbound);
		outbound.setCompletionListener(listener);
		inbound.setCompletionListener(listener);

		// Replaces any transport already stored under this appid.
		m_transports.put(appid, transport);

		return(transport);
	}

	private IIDRTransport locateTransport(long cid) throws EClientNotRegistered
	{
		IIDRTransport transport = null;
		IClientContext cc = m_reg.getClient(cid);
		String appid = cc.getAppid();

		// The transport found may have been built for another client id sharing this appid.
		transport = (IIDRTransport) m_transports.get(appid);

			// make sure its using an up-to-date reference to the current agent
			// sender on this channel.
		if (transport != null)
		{
			// The cast holds because constructTransport, the only writer of the private map,
			// always stores a MgramIDRTransport.
			IDirectSender sender = new AgentSenderWrapper(cc.getConnection().getAgentSender());
			((MgramIDRTransport) transport).setSender(sender);
		}

		return(transport);
	}
	
	/**
	 * Removes by the client's appid, whichever client id created the entry.
	 */
	private void removeTransport(long cid) throws EClientNotRegistered
	{
		IClientContext cc = m_reg.getClient(cid);
		String appid = cc.getAppid();

		m_transports.remove(appid);
	}
	
	// this class' purpose is to adapt the direct sender to agent sender expected methods.
	class AgentSenderWrapper implements IDirectSender
	{
		AgentSender m_as = null;

		AgentSenderWrapper(AgentSender as)
			{
				m_as = as;
			}

		public void sendDirect(IMgram m) throws EGeneralException
		{
			try {
				m_as.sendThrough(m);
			
				}
			catch (IOException ioe)
				{
					// Error code 0; only the IOException's text is carried over.
					EGeneralException ex = new EGeneralException(0, ioe.toString());
					throw ex;
				}
		}
	}

	/**  Listener for life cycle of an instance participating in the idr transport impl for a given agent id
	 */
	class BrokerIDRListener implements IDoubtResolverCompletionListener
	{
		/**
		 * Holds the two adapters of one transport; an entry is removed as each adapter completes.
		 */
		private Vector m_dependents = null;
		private long m_cid = 0;
	
		BrokerIDRListener(long cid, IIDROutboundSupport outbound, IIDRInboundSupport inbound)
		{
			m_cid = cid;
			m_dependents = new Vector();
			m_dependents.add(outbound);
			m_dependents.add(inbound);
		}
	
		public void failed(IDoubtResolver res, IOException ioe)
		{
			BrokerComponent.getComponentContext().logMessage(ioe, 2);
			// After a failure the list is empty, so the next completed() from either adapter
			// removes the transport and may restart delivery.
			m_dependents.clear();
		}
	
		public void completed(IDoubtResolver res, int status)
		{
			m_dependents.remove(res);

			// Only the last of the two adapters to finish removes the transport.
			if (m_dependents.size() == 0)
			{
				try {
					removeTransport(m_cid);

						// all resolvers are done; restart delivery if it had been started for this client
					IClientContext cc = m_reg.getClient(m_cid);
					if (cc.getConnection().getDeliveryStartedFromId(m_cid))
						cc.startDelivery(null);
				
					}
				catch (IOException ex)
					{
					}
			}
	
		}
	
	}
}
