package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EXAThereIsNoXidException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class handles an admin message which requests that the work on a global
 * transaction branch be suspended.
 */
public final class SuspendGlobalTransaction implements IMessageHandler
{
    private AgentRegistrar m_reg;

    SuspendGlobalTransaction(AgentRegistrar reg)
    {
        m_reg = reg;
    }

	public void handleMessage(Session sess, Envelope env)
	{
		try
		{
			// The request holds the branch xid as an object, then the transaction id as an int.
			Message req = env.getMessage();
			Object xid = req.readObject();
			int tid = req.readInt();

			Message rep = new Message();
			try
			{
				m_reg.getTransactionMgr().suspendTxn(tid, xid);
				// Reply status: 0 suspended, 12 no such xid, 2 transaction not found, 3 operation
				// out of sequence.
				rep.writeShort(0);
			} catch (EXAThereIsNoXidException e) {
				rep.writeShort(12);
			} catch (ETxnNotFound e) {
				rep.writeShort(2);
			} catch (ETxnSequenceError e) {
				rep.writeShort(3);
			}

			// A reply is sent only when the request could be read; on the errors below the sender
			// gets none.
			sess.reply(rep, env);
		} catch (IOException e) {
			if (!Broker.isInShutdown())
			{
				BrokerComponent.
					getComponentContext().logMessage(e, 2);
			}
		} catch (ClassNotFoundException e) {
			BrokerComponent.getComponentContext().
					logMessage(e, 2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
