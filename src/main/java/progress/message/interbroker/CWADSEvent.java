/*
 * Builds an interbroker event that carries a CWADS subscription update. The constructor writes a
 * CWADSInfo for the given client context and subscription into a message addressed to the
 * interbroker connection's admin subject. It returns before building anything when no interbroker,
 * session or connection exists. process passes the event to Interbroker.processCWADSUpdate, and
 * getMessage hands out clones of the built request.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.IClientContext;
import progress.message.broker.durable.CWADSInfo;
import progress.message.broker.durable.ESubscriptionNotFound;
import progress.message.client.EGeneralException;
import progress.message.util.DebugState;
import progress.message.zclient.Connection;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;

public class CWADSEvent extends IBEvent
{
	protected CWADSEvent (int eventType,
					IClientContext cc,
					BrokerSubscription sub) throws ESubscriptionNotFound
	{
		// The debug name is passed only when global debugging is on.
		super(DebugState.GLOBAL_DEBUG_ON ? "CWADSEvent" : null);
		Interbroker ib = Interbroker.getInterbroker();
		if(ib == null) return;
		InterbrokerSession ibs = ib.getIBSession();
		if(ibs == null) return;
		Connection conn = ibs.getConnection();
		if(conn == null) return;

		// the update is addressed to the admin subject of the interbroker connection
		m_req = new Message(SessionConfig.getAdminPrefix(conn.getEffectiveUid(),
							 conn.getApplicationId())+".CWADSUpdate");

		m_currentInfo = new CWADSInfo(cc,sub);
		// The event type is set before serialization so that it is written into the request.
		m_currentInfo.setType(eventType);

		try
		{
			m_currentInfo.serializeInfo(m_req);
		}
		catch (IOException ioe)
		{
			// A serialization failure is logged at severe level rather than thrown, so
			// construction still completes.
			BrokerComponent.getBrokerComponent().logMessage("Error serializing cwads request",
	  								ioe,
	  								BrokerComponent.getLevelSevere());
		}
	}

	public void process (Interbroker ib)
	{
		try
		{
			// Any EGeneralException raised while processing the update is ignored.
			ib.processCWADSUpdate(this);
		}
		catch(EGeneralException ege)
		{
		}
	}

	Message getMessage()
	{
		// Each caller gets its own clone rather than the shared request.
		return (Message)m_req.protectedClone();
	}

	private CWADSInfo m_currentInfo;
	private Message   m_req;
}
