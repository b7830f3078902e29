package progress.message.broker.gs;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * handles $ISYS.GSA.globalReconcileRejects messages: a remote node sends back the requests of a
 * reconciliation that it does not allow. The node counts as reconciled at the message's virtual
 * clock, and each rejected request is a failure of that request, reported by the rejecting
 * broker with failure code 20 (not authorised).
 */
class GSReconciliationRejectsHandler extends DebugObject implements IMessageHandler {
    /** failure code of a request the remote node does not allow */
    static final int NOT_AUTHORIZED = 20;

    private AgentRegistrar m_reg;
    private GSTransport m_transport;
    private GSManager m_manager;

    GSReconciliationRejectsHandler(AgentRegistrar reg, GSManager manager, GSTransport transport) {
        super("GSReconciliationRejectsHandler");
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

		in.readByte(); // discard version
		int mask = in.readInt();
		// The session id is read only to reach the fields after it.
		in.readInt(); // session
		String rejectingNode = in.readUTF();
		String rejectingBroker = in.readUTF();
		GSVirtualClock master = GSVirtualClock.unserialize(in);

		if (DEBUG) debug("Received: reconcile rejects from " + rejectingNode + "/" + rejectingBroker + ",mask=" + mask);

		// The node counts as reconciled before any failure is reported. That holds even when a
		// later request cannot be read.
		m_manager.onNodeReconciliation(rejectingNode, master);
		while (true)
		{
			GSRequest req = null;
			try
			{
				// An EOFException ends the list, including one partway through a request.
				req = GSRequest.deserialize(in);
			}
			catch (EOFException eofe)
			{
				break;
			}
			if (DEBUG) debug("Rejected:" + req.toString());
			// The rejecting node and broker come from the header. They are reported as the node
			// that failed the request.
			m_manager.onRequestFailure(req.getOpCode(), rejectingNode, req.getTopic(), req.getVirtualClock(),
					NOT_AUTHORIZED, rejectingBroker);
		}
	}
	catch (IOException ioe)
	{
		// A corrupt header means neither the reconciliation nor any failure is recorded.
		SessionConfig.logMessage("Corrupt globalReconcileRejects message:", ioe, SessionConfig.getLevelWarning());
	}
}
}
