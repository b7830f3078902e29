package progress.message.broker.gs;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.MergedBrokerSubscription;
import progress.message.broker.UnsubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * handler for globalAdminDelete control message
 * allows the admin API to remotely delete all subscriptions on a given remote
 * node
 */
class GSAdminDeleteHandler extends DebugObject implements IMessageHandler {
    private AgentRegistrar m_reg;
    private GSTransport m_transport;
    private GSManager m_manager;

    GSAdminDeleteHandler(AgentRegistrar reg, GSManager manager, GSTransport transport) {
        super("GSAdminDeleteHandler");
        m_reg = reg;
        m_manager = manager;
        m_transport = transport;
    }

@SuppressWarnings("unchecked")
public void handleMessage(Session session, Envelope env)
{
	// Messages that arrive while the broker is not active are dropped before the payload is read.
	if (!BrokerStateManager.getBrokerStateManager().isActive())
		return;

	IClientContext cc = null;

	try
	{

		IMgram mgram = env.getMgram();
		DataInput in = mgram.getPayloadInputStreamHandle();

		// The payload is read in a fixed field order: version byte, origin broker name, reason
		// code, remote node name. The reads must match the order the sender writes them.
		in.readByte();			// discard version
		String originBroker = in.readUTF();

		final int reason = in.readInt(); // 0 = deleted, otherwise expired
		final String rn = in.readUTF();

		if (DEBUG) debug("Received AdminDelete:node=" + rn + " reason=" + reason + " from broker=" + originBroker);


		// first get the client id from the node name
		// if no client is registered for it, silently return
        IClientContext remoteNodeCC = null;
		// An unknown node makes getClient throw EClientNotRegistered. The message is then dropped
		// with no unsubscribes, no cleanup notification and no management event.
		long remoteNodeClientID = m_reg.getRouterManager().getRemoteNodeGSClientID(rn);
		try
		{
			remoteNodeCC = m_reg.getClient(remoteNodeClientID);
		}
		catch (EClientNotRegistered ex)
		{
			if (DEBUG) debug("CC for remote node " + rn + " not found");
			return;
		}

		Hashtable nodeSubs = remoteNodeCC.getSubscriptions();

		// take a shallow clone in a synchronized (nodeSubs)
		// to avoid ConcurrentModificationException while calling into m_reg.unsubscribe() 
		Hashtable nodeShallowClone = null;
		synchronized (nodeSubs)
		{
			nodeShallowClone = (Hashtable) nodeSubs.clone();
		}

		// obtain an enumeration of the shallowClone OUTSIDE the sync block
		Enumeration nodeEnum = nodeShallowClone.elements();
		while (nodeEnum.hasMoreElements())
		{
			BrokerSubscription nbs = (BrokerSubscription) nodeEnum.nextElement();
			// Only merged subscriptions are unwound, one unsubscribe per contributor. All other
			// subscription types on the node are left in place.
			if (!(nbs instanceof MergedBrokerSubscription))
				continue;

			MergedBrokerSubscription mbs = (MergedBrokerSubscription) nbs;

			LongHashTable subs = mbs.getContributors();

			// take a shallow clone in a synchronized (subscriptions) 
			// to avoid ConcurrentModificationException while calling into m_reg.unsubscribe()
			LongHashTable shallowClone = null;
			synchronized (subs)
			{
				shallowClone = (LongHashTable) subs.clone();
			}

			// obtain an enumeration of the shallowClone OUTSIDE the sync block
			Enumeration entries = shallowClone.elements();
			while (entries.hasMoreElements())
			{
				BrokerSubscription bs = (BrokerSubscription) entries.nextElement();

				// an I/O error on a single delete is only logged; the remaining
				// deletes still go ahead
				try
				{
					if (DEBUG) debug("Deleting " + bs.getSubject() + ", " + rn);
					// Each contributor's unsubscribe is built with a null envelope and a null
					// virtual clock.
					m_reg.unsubscribe(new UnsubscribeEvt(null, bs.getClientId(), bs.getSubject(), null));
				}
				catch (InterruptedException e)
				{
					// Restores the interrupt flag and abandons the remaining deletes. The cleanup
					// notification and the management event below are then never sent.
					Thread.currentThread().interrupt();
					return;
				}
				catch (IOException ioe)
				{
					SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());
				}
			}

		}

        
        
		// now let the cleanup thread know the remote subscriptions for this node are gone
		if (m_manager.locateGSTracker(rn) == null)
		{
			// The cleanup thread is told only when no tracker exists for the node any more. While
			// a tracker is still located, neither the notification nor the management event
			// happens.
			if (DEBUG) debug("Notifying the cleanup thread");
			m_reg.getQueueProc().getCleanupThread().notifyRemoteSubscriptionDeletion(rn);
		
			// if we are the broker generating the event
			if (originBroker.equals(Config.BROKER_NAME))
			{
				// generate remote subscriptions deleted/expired management event
				if (DEBUG) debug("Sending management notification");
				// Only the broker named as origin raises the management event; other brokers that
				// receive the same message do not. Reason 0 maps to deleted, and any other value
				// to expired.
				if (reason == 0)
					BrokerManagementNotificationsHelper.sendRemoteSubscriptionsDeletedNotification(rn, Config.ROUTING_NODE_NAME);
				else
					BrokerManagementNotificationsHelper.sendRemoteSubscriptionsExpiredNotification(rn, Config.ROUTING_NODE_NAME);
			}
		}

		if (DEBUG) debug("Delete was successful");
	}
	catch (IOException ioe)
	{
		SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());
	}
	finally
	{
		if (cc != null)
			cc.unlock();
	}
}

}
