package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Handles admin requests for agent queues: opening and closing browsers, closing receivers, and
 * creating and deleting temporary queues. Each handler takes the client id from the admin subject
 * of the request envelope.
 */
public class AgentQueueProcessor extends DebugObject
  implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants
{
  /**
   * Keyed by queue name. Lookups are done while holding m_queues_lock.
   */
  private Hashtable<String, IAgentQueue> m_queues;
  private final Object m_queues_lock = new Object();
  /**
   * Keyed by client id. Each value is a Vector whose size is the number of temporary queues that
   * client holds. Access is synchronized on this table itself.
   */
  private LongHashTable m_tempQueues = new LongHashTable();

  private class OpenBrowserHandler extends DebugObject
    implements IMessageHandler
  {
    OpenBrowserHandler()
    {
      super("AgentQueueProcessor.OpenBrowserHandler");
    }

    public void handleMessage(Session session, Envelope env)
    {
      if (this.DEBUG) {
        debug("received message");
      }
      boolean success = false;
      String errmsg = null;
      int errcode = 0;
      long clientId = 0L;
      try
      {
        clientId = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG) {
          debug("CID: " + clientId);
        }
      } catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin subject: " + env.getSubject();
        if (this.DEBUG) {
          debug(errmsg);
        }
        // An unreadable admin subject ends the request with no reply at all.
        return;
      }
      Message reply = new Message();
      Message msg = env.getMessage();
      try
      {
        String queueName = msg.readUTF();
        String selector = msg.readUTF();

        if (this.DEBUG) {
          debug("Name: " + queueName + ", Selector: " + selector);
        }
        if ((queueName != null) && (!queueName.equals("")))
        {
          IAgentQueue iaq = null;
          // The lock covers only the map lookup; the queue itself is called without it.
          synchronized (AgentQueueProcessor.this.m_queues_lock) {
            iaq = (IAgentQueue)AgentQueueProcessor.this.m_queues.get(queueName);
          }
          if (iaq != null) {
            // An empty selector is sent to mean none and is passed on as null.
            if (selector.equals("")) {
              selector = null;
            }
            // Selector syntax errors come out of this call as ParseException or TokenMgrError and
            // are answered with code 1.
            iaq.openBrowse(clientId, selector);
            // Registered by client id after the browse is open, so a later close can find it.
            AgentQueueProcessor.this.registerQueueBrowser(clientId, iaq);
            success = true;
            if (this.DEBUG)
              debug("Opened browser");
          }
          else
          {
            errmsg = AgentQueueProcessor.prAccessor.getString("Q_NOT_FOUND") + queueName;
            // An unknown queue gets code 3005; an empty name keeps code 0.
            errcode = 3005;
          }
        } else {
          errmsg = "Null or empty queue name";
        }
      } catch (IOException e) {
        errmsg = "Exception while reading request:" + e.getMessage();
      } catch (ParseException pe) {
        errmsg = pe.getMessage();
        errcode = 1;
      } catch (TokenMgrError tme) {
        errmsg = tme.getMessage();
        errcode = 1;
      }
      // Reply layout is a boolean for success. On failure it is followed by the message and, in
      // this handler only, an int error code.
      try {
        if (success) {
          reply.writeBoolean(true);
        } else {
          reply.writeBoolean(false);
          reply.writeUTF(errmsg);

          reply.writeInt(errcode);
          if (this.DEBUG)
            debug("request failed: " + errmsg);
        }
        // A reply goes out on both success and failure. A write failure is seen only in debug
        // output.
        session.reply(reply, env);
        if (this.DEBUG)
          debug("reply sent");
      } catch (IOException e) {
        if (this.DEBUG)
          debug(e.getMessage());
      }
    }
  }

  private class CloseReceiverHandler extends DebugObject
    implements IMessageHandler
  {
    CloseReceiverHandler()
    {
      super("AgentQueueProcessor.CloseReceiverHandler");
    }
    public void handleMessage(Session session, Envelope env) {
      if (this.DEBUG) {
        debug("received CloseReceiver message");
      }
      boolean success = false;
      String errmsg = null;
      long clientId = 0L;
      try
      {
        clientId = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG) {
          debug("CID: " + clientId);
        }
      } catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin subject for closeReceiver request: " + env.getSubject();

        BrokerComponent.getComponentContext().logMessage(errmsg, 2);
      }

      Message reply = new Message();
      Message msg = env.getMessage();
      try
      {
        String queueName = msg.readUTF();

        if (this.DEBUG) {
          debug("Name: " + queueName);
        }
        if ((queueName != null) && (!queueName.equals("")))
        {
          IAgentQueue iaq = null;
          synchronized (AgentQueueProcessor.this.m_queues_lock) {
            iaq = (IAgentQueue)AgentQueueProcessor.this.m_queues.get(queueName);
          }
          if (iaq != null) {
            AgentQueueProcessor.this.closeReceiver(clientId);
            success = true;
            if (this.DEBUG)
              debug("Closed Receiver");
          }
          else {
            errmsg = "Queue not found" + queueName;
          }
        } else {
          errmsg = "Null or empty queue name";
        }
      }
      catch (IOException e) {
        errmsg = "Exception while reading request:" + e.getMessage();
      }

      try
      {
        if (success) {
          reply.writeBoolean(true);
        } else {
          reply.writeBoolean(false);
          reply.writeUTF(errmsg);

          if (this.DEBUG)
            debug("request failed: " + errmsg);
        }
        session.reply(reply, env);
        if (this.DEBUG)
          debug("reply sent");
      } catch (IOException e) {
        if (this.DEBUG)
          debug(e.getMessage());
      }
    }
  }

  private class CloseBrowserHandler extends DebugObject
    implements IMessageHandler
  {
    CloseBrowserHandler()
    {
      super("AgentQueueProcessor.CloseBrowserHandler");
    }
    public void handleMessage(Session session, Envelope env) {
      if (this.DEBUG) {
        debug("received closeBrowser message");
      }
      boolean success = false;
      String errmsg = null;
      long clientId = 0L;
      try
      {
        clientId = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG) {
          debug("CID: " + clientId);
        }
      } catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin subject: " + env.getSubject();
        if (this.DEBUG) {
          debug(errmsg);
        }
        return;
      }
      Message reply = new Message();
      Message msg = env.getMessage();
      try
      {
        String queueName = msg.readUTF();

        if (this.DEBUG) {
          debug("Name: " + queueName);
        }
        if ((queueName != null) && (!queueName.equals("")))
        {
          IAgentQueue iaq = null;
          synchronized (AgentQueueProcessor.this.m_queues_lock) {
            iaq = (IAgentQueue)AgentQueueProcessor.this.m_queues.get(queueName);
          }
          if (iaq != null) {
            // The queue closes the browse first, then the processor drops its registration for
            // this client.
            iaq.closeBrowse(clientId);
            AgentQueueProcessor.this.unregisterQueueBrowser(clientId);
            success = true;
            if (this.DEBUG)
              debug("closed browser");
          }
          else {
            errmsg = "Queue not found" + queueName;
          }
        } else {
          errmsg = "Null or empty queue name";
        }
      }
      catch (IOException e) {
        errmsg = "Exception while reading request:" + e.getMessage();
      }

      try
      {
        if (success) {
          reply.writeBoolean(true);
        } else {
          reply.writeBoolean(false);
          reply.writeUTF(errmsg);

          if (this.DEBUG)
            debug("request failed: " + errmsg);
        }
        session.reply(reply, env);
        if (this.DEBUG)
          debug("reply sent");
      } catch (IOException e) {
        if (this.DEBUG)
          debug(e.getMessage());
      }
    }
  }

  private class AdminCreateTempQueueHandler extends DebugObject
    implements IMessageHandler
  {
    AdminCreateTempQueueHandler()
    {
      super("AgentQueueProcessor.AdminCreateTempQueueHandler");
    }
    public void handleMessage(Session session, Envelope env) {
      // Only request envelopes can be replied to, so anything else is ignored.
      if (!env.isRequest()) {
        return;
      }
      String errmsg = null;

      long clientID = 0L;
      try
      {
        clientID = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG)
          debug("ClientID: " + clientID);
      }
      catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin address format: " + env.getSubject();
        if (this.DEBUG) {
          debug(errmsg);
        }
        return;
      }
      // The per-client limit applies only when the configured value is positive; zero or less
      // means no limit.
      if (Config.MAX_TEMPORARY_QUEUES_PER_SESSION > 0) {
        int count = 0;
        // The count is read under the m_tempQueues lock, but the limit check and the creation run
        // after it is released.
        synchronized (AgentQueueProcessor.this.m_tempQueues) {
          if (!AgentQueueProcessor.this.m_tempQueues.isEmpty()) {
            Vector vec = (Vector)AgentQueueProcessor.this.m_tempQueues.get(clientID);
            if (vec != null)
              count = vec.size();
          }
        }
        if (count >= Config.MAX_TEMPORARY_QUEUES_PER_SESSION) {
          EGeneralException re = new EGeneralException(0, AgentQueueProcessor.prAccessor.getString("MAX_TEMP_QUEUES_ERR") + Config.MAX_TEMPORARY_QUEUES_PER_SESSION);

          // Reaching the limit is reported with code -42 and nothing is read from the request.
          AgentQueueProcessor.this.sendErrorReply(session, env, re, -42);
          return;
        }
      }

      Message msg = env.getMessage();
      try
      {
        boolean ret = true;
        try {
          String queueName = msg.readUTF();
          int numAttrs = msg.readInt();
          if (this.DEBUG) {
            debug("AQP.AdminCreateTempQueueHandler: queueName = " + queueName);
          }
          QueueAttributes attributes = new QueueAttributes(queueName);

          String nm = null;
          // Each attribute name is followed by its value. The threshold values are read and
          // dropped so the stream stays positioned on the next name.
          for (int i = 0; i < numAttrs; i++) {
            nm = msg.readUTF();
            if (nm.equals("global"))
              attributes.setGlobal(msg.readBoolean());
            else if (nm.equals("readExclusive"))
              attributes.setReadExclusive(msg.readBoolean());
            else if (nm.equals("readOnly"))
              attributes.setReadOnly(msg.readBoolean());
            else if (nm.equals("writeExclusive"))
              attributes.setWriteExclusive(msg.readBoolean());
            else if (nm.equals("writeOnly"))
              attributes.setWriteOnly(msg.readBoolean());
            else if (nm.equals("retrieveThreshold"))
              msg.readInt();
            else if (nm.equals("saveThreshold"))
              msg.readInt();
            else if (nm.equals("maxQueueSize")) {
              attributes.setMaxQSize(msg.readInt());
            }
          }
          AgentQueueProcessor.this.createTempQueue(clientID, attributes, env, session);
        }
        catch (IOException e) {
          // A malformed request is answered with code 1.
          AgentQueueProcessor.this.sendErrorReply(session, env, e, 1);
        }
      }
      catch (InterruptedException e) {
        // The interrupt flag is restored so the thread's owner can see it; no reply is sent in
        // this case.
        Thread.currentThread().interrupt();
      } }
  }

  private class AdminDelTempQueueHandler extends DebugObject implements IMessageHandler {
    AdminDelTempQueueHandler() { super("AgentQueueProcessor.AdminDelTempQueueHandler");
    }

    public void handleMessage(Session session, Envelope env) {
      if (this.DEBUG) {
        debug("AgentQueueProcessor.AdminDelTempQueueHandler starting");
      }
      if (!env.isRequest()) {
        return;
      }
      String errmsg = null;
      long clientID = 0L;
      try
      {
        clientID = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG)
          debug("ClientID: " + clientID);
      }
      catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin address format: " + env.getSubject();
        if (this.DEBUG) {
          debug(errmsg);
        }
        return;
      }
      Message msg = env.getMessage();
      try {
        AgentTemporaryQueue atq = null;
        String queueName = msg.readUTF();
        if (this.DEBUG) {
          debug("AQP.AdminDelTempQueueHandler: queueName = " + queueName);
        }
        synchronized (AgentQueueProcessor.this.m_queues_lock) {
          atq = (AgentTemporaryQueue)AgentQueueProcessor.this.m_queues.get(queueName);
        }

        if (this.DEBUG) {
          debug("Delete Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName);
        }
        if (atq != null) {
          AgentQueueProcessor.this.removeTemporaryQueue(clientID, atq, env);
        } else {
          EGeneralException re = new EGeneralException(0, AgentQueueProcessor.prAccessor.getString("Q_NOT_FOUND") + queueName);
          // A name with no queue is answered with code 0.
          AgentQueueProcessor.this.sendErrorReply(session, env, re, 0);
        }
      }
      catch (IOException e) {
        AgentQueueProcessor.this.sendErrorReply(session, env, e, 1);
      }
    }
  }

  public void writeSyncQueueMessageGroups()
    throws ECannotFlushEvents
  {
    // This runs only when the broker state manager reports state 3; in any other state it returns
    // without writing.
    if (BrokerStateManager.getBrokerStateManager().getState() != 3) {
      return;
    }
    Map queues = getQueues();

    for (Iterator i = queues.values().iterator(); i.hasNext(); ) {
      IAgentQueue q = (IAgentQueue)i.next();
      // Only queues that have a message group handle write group assignments.
      if (q.getMessageGroupHandle() != null)
        q.getMessageGroupHandle().writeSyncGroupAssignments();
    }
  }
}
