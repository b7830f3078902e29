/*
 * Records the deletion of a temporary queue as a log event for replay through redo. The body is a
 * presence flag, then the queue name only when present, then the client id, so a null name
 * round-trips as null. readBodyFromStream must mirror writeBody. As with creation, onFlush sends
 * one positive reply to the requester's envelope, and sends none when the event was constructed
 * with a null envelope.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;

public class TempQueueDeletionEvt extends LogEvent {
  private long m_cid;
  private String m_queueName;


  // non-persistent
  private Envelope m_env;
  private boolean  m_replyDone;

  public TempQueueDeletionEvt() { 
  }

  public TempQueueDeletionEvt(long clientId, String queueName, Envelope env) {
    m_queueName = queueName;
    m_cid       = clientId;
    m_env       = env;
    m_replyDone = (env == null);
  }

  public short type()  { return 80; }

  protected int memSizeBody() {
    // The null check is needed because the name is absent after reading a body whose presence flag
    // was false.
    return (m_queueName != null ? m_queueName.length() : 0) + 4 
           + 8;
  }

  public int streamSizeBody() { 
    return serializedSizeBody();
  }

  public int serializedSizeBody() {
    // The size counts the encoded UTF bytes of the name, including its length prefix.
    return 1 // m_queueName != null
           + (m_queueName != null ? StringUtil.lengthUTF(m_queueName) : 0) + 8;
  }

  protected void writeBodyToLog(OutputStream out, long maxbytes) 
    throws IOException, ELogEventTooLong {
    // The size is checked up front, so nothing is written when the event exceeds maxbytes.
    if (maxbytes < serializedSizeBody()) throw new ELogEventTooLong(this);
    writeBody(out);
  }

  private void writeBody(OutputStream os) throws IOException {
    // The flag comes before the optional name so that the reader knows whether to expect one.
    StreamUtil.writeBoolean(m_queueName != null, os);
    if (m_queueName != null) {
      StreamUtil.writeUTF(m_queueName, os);
    } 
    StreamUtil.writeLong(m_cid, os);
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) 
    throws IOException {
    writeBody(os);
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
  throws IOException { 
    boolean hasQueueName = StreamUtil.readBoolean(in);
    if (hasQueueName) 
      m_queueName = StreamUtil.readUTF(in);
    else 
      m_queueName = null;
    // The client id always comes last, whether or not a name was present.
    m_cid = StreamUtil.readLong(in);
  }

  public String getQueueName() { return m_queueName; }
  public long   getClientID()  { return m_cid; }

  public void redo(RecoveryMgr rm) { rm.redoTempQueueDeletionEvt(this); }

  protected void onFlush() {
    // reply to the requester at most once
    boolean reply = false;
    synchronized(this) { 
      // Only the first caller finds the flag unset. Later or concurrent flushes skip the reply.
      reply = (!m_replyDone);
      m_replyDone = true;
    }
    if (reply) {
      try {
        Message rep = new Message();
        rep.writeBoolean(true);
        // Reply errors are swallowed so that the flush itself does not fail.
        AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, m_env, false); 
      } catch (ESecurityPolicyViolation e) {
      } catch (EGeneralException e) {
      }
    }
  }

  public String toString() {
    return super.toString() + "TempQueueDeletionEvt";
  }
}
