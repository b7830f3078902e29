/*
 * Admin request handler that answers whether a client may perform an operation on a subject. It
 * reads an operation name and a subject string, then asks Authorize about the principal of the
 * requesting client. It always replies with a single boolean unless the admin address is invalid
 * or I/O fails.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

final class IsOperationAllowed extends DebugObject implements IMessageHandler
{
    private AgentRegistrar m_reg;

    IsOperationAllowed(AgentRegistrar reg)
    {
	super(DebugState.GLOBAL_DEBUG_ON ? "IsOperationAllowed handler" : null);
	m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
	try {
	    Message req   = env.getMessage();
	    // Throws EInvalidAdminAddress when the sender's subject is not a valid admin address, and
	    // then no reply is sent.
	    long requestor = AddrUtil.getIdFromAdmin(env.getSubject());

	    boolean ret = true;
	    String op = null;
	    ISubject  sub = null;
	    try {
		op  = req.readUTF();
		sub = new Subject(req.readUTF());
		// With security disabled, the answer stays true without any check.
		if (Config.ENABLE_SECURITY) {
		    if (DEBUG) debug("Operation: " + op + ", Subject: " + sub);
		    int operation = 0;
		    if (op.equals("PUBLISH")) {
			operation = 1;
		    }
		    else if (op.equals("SUBSCRIBE")) {
			operation = 2;
		    }
		    else if (op.equals("GUARANTEE")) {
			operation = 4;
		    }

		    ClientSecurityContext csc =
			m_reg.getClientSecurityContext(requestor);
		    ret = Authorize.checkPermission(csc.getPrincipal(), sub,
						    operation);
		}
	    }
	    catch (Exception e) {
		if (DEBUG) debug("Exception: " + e);
		if (Config.ENABLE_SECURITY) {
		    // Errors while reading or checking deny the request when security is on, and allow it
		    // when security is off.
		    ret = false;
		}
	    }

	    Message rep = new Message();
	    rep.writeBoolean(ret);
	    if (DEBUG) debug("sending reply");
	    s.reply(rep, env);
	    if (DEBUG) debug("done");

	}
	catch (EInvalidAdminAddress e) {
	    BrokerComponent.getComponentContext().logMessage(e, 2);
	}
	catch (IOException e) {
	    // During shutdown an I/O failure is expected and is not logged.
	    if (!Broker.isInShutdown())
		BrokerComponent.getComponentContext().logMessage(e, 2);
	}
    }

}
