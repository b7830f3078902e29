/*
 * Admin request handler that reads a transaction id object and replies with a boolean telling
 * whether the transaction manager knows it. Any failure while reading or checking becomes a false
 * reply.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class IsThereXid extends DebugObject implements IMessageHandler
{
    private AgentRegistrar m_reg;

    IsThereXid(AgentRegistrar reg)
    {
	super(DebugState.GLOBAL_DEBUG_ON ? "IsThereXid" : null);
	m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
	try {
	    Message req   = env.getMessage();
	    // The id is discarded. The call still checks the admin address and throws
	    // EInvalidAdminAddress, in which case no reply is sent.
	    AddrUtil.getIdFromAdmin(env.getSubject());

	    boolean ret = false;
	    Object  xid = null;
	    try {
		xid = req.readObject();
		ret = m_reg.getTransactionMgr().isThereXid(xid);
	    }
	    catch (Exception e) {
		// A malformed request gets a false reply rather than no reply.
		if (DEBUG) debug("Exception: " + e);
	    }

	    Message rep = new Message();
	    rep.writeBoolean(ret);
	    if (DEBUG) debug("sending reply: " + ret);
	    s.reply(rep, env);
	    if (DEBUG) debug("done");

	}
	catch (EInvalidAdminAddress e) {
	    BrokerComponent.getComponentContext().logMessage(e, 2);
	}
	catch (IOException e) {
	    if (!Broker.isInShutdown())
		BrokerComponent.getComponentContext().logMessage(e, 2);
	}
    }

}
