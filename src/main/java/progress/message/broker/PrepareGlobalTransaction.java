/*
 * Handles a request to prepare a global transaction: it reads a serialized xid and an int
 * transaction id, takes the client id from the envelope subject, and asks the registrar's
 * transaction manager to prepare. It then replies with a short status code.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Handles requests to prepare a global transaction and replies with a
 * status code.
 */
public final class PrepareGlobalTransaction
  implements IMessageHandler
{
  private AgentRegistrar m_reg = null;

  PrepareGlobalTransaction(AgentRegistrar reg) {
    m_reg = reg;
  }

  public void handleMessage(Session s, Envelope env) {
    Message req = env.getMessage();
    Message rep = new Message();
    try {
      long clientId = AddrUtil.getIdFromAdmin(env.getSubject());
      // The xid object must be read before the int, matching the order the sender wrote them.
      Object xid = req.readObject();
      int tid = req.readInt();
      m_reg.getTransactionMgr().prepareTxn(tid, xid, clientId);
      // 0 means success. Failures are coded 1 (class not found, broker failure or IO), 2 (not
      // found), 3 (sequence error), 4 (aborted), 6 (access violation) and 12 (no such xid).
      rep.writeShort((short)0);
    }
    catch (InterruptedException ie)
    {
        // When interrupted, no reply is sent, and the interrupt flag is restored for the caller.
        Thread.currentThread().interrupt();
        return;
    }
    catch (ClassNotFoundException e) {
      rep.writeShort((short)1);
    } catch (EXAThereIsNoXidException e) {
      rep.writeShort((short)12);
    } catch (ETxnNotFound e) {
      rep.writeShort((short)2);
    } catch (ETxnSequenceError e) {
      rep.writeShort((short)3);
    } catch (ETxnAborted e) {
      rep.writeShort((short)4);
    } catch (ETxnAccessViolation e) {
      rep.writeShort((short)6);
    } catch (EInvalidAdminAddress e) {
      // No status is written here, so the reply still goes out, but with an empty body.
      BrokerComponent.getComponentContext().logMessage(e, 2);
    } catch (EBrokerTxnFailure e) {
      rep.writeShort((short)1);
    } catch (IOException e) {
      rep.writeShort((short)1); // Generic failure
    }
    try {
      s.reply(rep, env);
    }
    catch (EGeneralException e) {
      if (!Broker.isInShutdown()) {
        BrokerComponent.getComponentContext().logMessage(e, 2);
      }
    }
  }

}
