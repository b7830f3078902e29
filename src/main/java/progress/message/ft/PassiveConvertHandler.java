/*
 * Handles the two-step exchange with the failover partner; the first byte of each message picks
 * the step. A GET_TOKEN request stores the partner's broker state. If the reply address matches
 * this connection, it also converts the local side to passive, checks the replication direction
 * against the partner's versions and replies with a token and the local state. A later DONE
 * message restarts delivery for the named client while the connection manager is active. Any other
 * op value, RESET included, falls through the switch and does nothing.
 */
package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.IClientContext;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.util.VersionData;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

class PassiveConvertHandler implements IMessageHandler
{
  public static final byte RESET = 0;
  public static final byte GET_TOKEN = 1;
  public static final byte DONE = 2;

  private ConnectionManager        m_connMgr;
  
  PassiveConvertHandler(ConnectionManager connMgr)
  {
    m_connMgr = connMgr;
  }

  public void handleMessage(Session session, Envelope envelope)
  {
    Message m = envelope.getMessage();
    Message rm;
    byte[] array=null;
    try {
      // The op byte must come off first, because the rest of the payload is read in order from the
      // same message.
      byte op = m.readByte();
      if (FailoverConfig.DEBUG)System.out.println("PassiveConvertHandler: received mgram of " + m.getSubject()+", op = " + op);

      switch (op) {
      case GET_TOKEN:
        if (envelope.isRequest()) {
          // Request carries the remote broker state: boolean, int, boolean

          long rid = -1;
          boolean okToContinue = true;
          try {
            // If the reply subject cannot be parsed, rid stays at -1 and fails the connect ID
            // check below, so the reply goes out empty.
            rid = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
          } catch (Exception ex) {}

          // Java evaluates arguments left to right, so the fields are read as boolean, int,
          // boolean; the state is stored even when the reply stays empty.
          m_connMgr.setRemoteBrokerState(m.readBoolean(), m.readInt(), m.readBoolean());

          rm = new Message(); // reply message

          if (rid == m_connMgr.getConnectID()) {
            long token = m_connMgr.passiveConvert();

            // The local side counts as active if any one of the three checks holds, and this role
            // is sent back in the reply.
            boolean isLocalActive = m_connMgr.getReplicationManager().isAssertingActive() 
                                    || BrokerStateManager.getBrokerStateManager().isActive()
                                    || m_connMgr.getReplicationManager().getBrokerState() == 6;

            m_connMgr.getReplicationManager().setLocalBrokerRole(isLocalActive);

            IClientContext cc = null;
            try {
              cc = AgentRegistrar.getAgentRegistrar().getClient(rid);
            } catch (Exception ecnr) { }

            // the partner's versions decide whether replication may go this way
            if (cc != null) {
              // Without a client context or connection, okToContinue stays true and the reply is
              // filled with no version check.
              AgentConnection conn = cc.getConnection();
              if (conn != null) {
                byte remoteSver = cc.getClientSessionVer();
                VersionData vdat = conn.getPartnerProductVersion();
                try {
                  okToContinue = m_connMgr.validateDirectionOfReplication(remoteSver, vdat);
                } catch (EBrokerVersionMismatch e) {
                  // A version mismatch leaves the reply empty instead of letting the exception
                  // escape.
                  okToContinue = false;
                }
              }
            }
            
            if (okToContinue) {
              // A zero token is not written, so the reply layout depends on whether a token is
              // present.
              if (token != 0)
                rm.write(token);

              rm.write(FailoverConfig.RM_APPID_SCODE); // application id
              rm.writeBoolean(isLocalActive);
              rm.writeInt(m_connMgr.getReplicationManager().getRecoveredState());
              rm.writeBoolean(m_connMgr.getReplicationManager().hasReceivedConnections());
            }
          }

          // Every request gets a reply; it is empty when the connect ID did not match or the
          // version check failed.
          session.reply(rm, envelope);
        }
        break;

      case DONE:
        try {
          AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
          long id = m.readLong();
          IClientContext cc = reg.lockContext(id);
          if (cc != null) {
            try {
              if (m_connMgr.isActive()) {
                if (FailoverConfig.DEBUG) System.out.println("PassiveConvertHandler: post connect, starting the sender");
                // The context is unlocked in the finally block, whether this branch runs, is
                // skipped or throws.
                reg.postConnect(id, cc.getChannel());
                cc.startDelivery(null);
              }
            }
            finally {
              cc.unlock();
            }

            if (FailoverConfig.DEBUG)BrokerComponent.getComponentContext().logMessage("  Convert 1", 3);
          }
        }
        catch(Exception e) {
          // Failures here are logged only in debug mode and are otherwise dropped.
          if (FailoverConfig.DEBUG)BrokerComponent.getComponentContext().logMessage("unable to start new sender: " + e.getMessage(), e, 2);
        }
        break;
      }
    } catch (IOException e) {
      if (!Broker.isInShutdown())
        e.printStackTrace();
    }

  }
}
