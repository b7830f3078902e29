package progress.message.broker.gs;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * handles $ISYS.GSA.globalReconcile and $ISYS.GSA.globalAdminReconcile messages: a remote node
 * sends the full list of its global subscription requests for this node, and each is subscribed
 * again on behalf of its home broker. The requests this node does not allow were already taken
 * out and sent back as globalReconcileRejects (GSTransport.removeProhibitedSubscriptions).
 */
class GSReconciliationHandler extends DebugObject implements IMessageHandler {
    private AgentRegistrar m_reg;
    private GSTransport m_transport;
    private GSManager m_manager;

    GSReconciliationHandler(AgentRegistrar reg, GSManager manager, GSTransport transport) {
        super("GSReconciliationHandler");
        m_reg = reg;
        m_manager = manager;
        m_transport = transport;
    }

public void handleMessage(Session session, Envelope env)
{
	// Messages that arrive while the broker is not active are dropped unread.
	if (!BrokerStateManager.getBrokerStateManager().isActive())
		return;

	try
	{
		IMgram mgram = env.getMgram();
		DataInput in = mgram.getPayloadInputStreamHandle();

		// The fields must be read in the order reconcileBody writes them: version, mask, session
		// id, home node, home broker, master clock.
		in.readByte(); // discard version
		int mask = in.readInt();
		int session_id = in.readInt();
		String homeNode = in.readUTF();
		String homeBroker = in.readUTF();
		GSVirtualClock master = GSVirtualClock.unserialize(in);

		if (DEBUG) debug("Received: reconcile from " + homeNode + "/" + homeBroker + ",mask=" + mask + ",session=" + session_id);

		// The remote broker's client context must exist before its GS client id is looked up.
		// Every subscription below is made under that client id.
		m_manager.createRemoteBrokerCC(homeNode, homeBroker);
		long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID(homeNode, homeBroker);

		// The request count is not sent: the requests run to the end of the payload.
		while (true)
		{
			GSRequest req = null;
			try
			{
				// An EOFException ends the list, whether it falls between requests or partway
				// through one. A cut-off last request is dropped without a warning.
				req = GSRequest.deserialize(in);
			}
			catch (EOFException eofe)
			{
				break;
			}

			if (DEBUG) debug("Reconcile:" + req.toString());

			try
			{
				GSSubscribeEvt evt = new GSSubscribeEvt(env, clientID, new Subject(req.getTopic()), m_manager.getLabel(),
						req.getSelectors(), true, req.getVirtualClock());
				// Each request is subscribed and flushed before the next one is read, so requests
				// take effect in message order.
				m_reg.subscribeAndWaitForFlush(evt, true, false, null);
			}
			catch (InterruptedException e)
			{
				// The interrupt flag is restored and the handler stops at once.
				// onNodeReconciliation is skipped, so the node is not counted as reconciled.
				Thread.currentThread().interrupt();
				return;
			}
			catch (EOldVirtualClockException eovc)
			{
				// A failure of one request is logged or ignored and the loop goes on. One bad
				// request does not stop the rest.
				if (DEBUG)
					debug("re-subscribe rejected stale vc:" + eovc);
			}
			catch (EClientNotRegistered ecnr)
			{
				SessionConfig.logMessage(ecnr, SessionConfig.getLevelWarning());
			}
			catch (ESecurityPolicyViolation espv)
			{
				if (DEBUG)
					debug("re-subscribe rejected not authorised:" + espv);
			}
			catch (EInvalidSubjectSyntax eiss)
			{
				SessionConfig.logMessage(eiss, SessionConfig.getLevelWarning());
			}
			catch (EInvalidTTLException einv)
			{
				SessionConfig.logMessage(einv, SessionConfig.getLevelWarning());
			}
			catch (ParseException pe)
			{
				SessionConfig.logMessage(pe, SessionConfig.getLevelWarning());
			}
		}
		// The node counts as reconciled at the master clock only after every request has been
		// tried.
		m_manager.onNodeReconciliation(homeNode, master);
	}
	catch (IOException ioe)
	{
		// A header that cannot be read lands here too, and the node is then not counted as
		// reconciled.
		SessionConfig.logMessage("Corrupt globalReconcile reconciliation message:", ioe, SessionConfig.getLevelWarning());
	}
}
}
