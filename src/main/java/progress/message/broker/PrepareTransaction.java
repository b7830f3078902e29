/*
 * Handles a request to prepare a transaction: it takes a uid from the envelope subject and reads
 * an int transaction id, then a UTF string, from the request. It prepares through the registrar's
 * transaction manager and replies with a short status code.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Handles requests to prepare a transaction and replies with a
 * status code.
 */
public final class PrepareTransaction
  implements IMessageHandler
{
  private AgentRegistrar m_reg = null;

  PrepareTransaction(AgentRegistrar reg) {
    m_reg = reg;
  }

  public void handleMessage(Session s, Envelope env) {
    try {
      Message req = env.getMessage();
      Message rep = new Message();
      // If the subject is not a valid admin address, the outer catch logs it and no reply is sent
      // at all, unlike the global handler.
      int uid = AddrUtil.getUidFromAdmin(env.getSubject());
      try {
        // Java evaluates arguments left to right, so readInt runs before readUTF, matching the
        // wire order.
        m_reg.getTransactionMgr().prepare(req.readInt(), uid, req.readUTF());
        rep.writeShort((short)0);
      }
      catch (InterruptedException ie)
      {
          Thread.currentThread().interrupt();
          return;
      }
      catch (ETxnNotFound e
        ) {
        rep.writeShort((short)2);
      } catch (ETxnSequenceError e) {
        rep.writeShort((short)3);
      } catch (ETxnAborted e) {
        rep.writeShort((short)4);
      } catch (ETxnAccessViolation e) {
        rep.writeShort((short)6);
      } catch (EGeneralException e) {
        // Code 5 is used only by this handler.
        rep.writeShort((short)5);
      } catch (IOException e) {
        rep.writeShort((short)1); // Generic failure
      }
      s.reply(rep, env);
    }
    catch (EInvalidAdminAddress e) {
      BrokerComponent.getComponentContext().logMessage(e, 2);
    }
    catch (IOException e) {
      // An IOException raised while replying is logged only when the broker is not shutting down.
      if (!Broker.isInShutdown()) {
        BrokerComponent.getComponentContext().logMessage(e, 2);
      }
    }
  }

}
