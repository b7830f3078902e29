/*
 * Records the creation of a temporary queue as a log event so that recovery can replay it through
 * redo. The body is written as type, queue name, client id, global flag and maximum size, and
 * readBodyFromStream reads the same fields in the same order, so the two methods must change
 * together. After the event is flushed, onFlush sends one positive reply to the requester's
 * envelope.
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

public class TempQueueCreationEvt extends LogEvent {
  private int m_maxSize;
  private int m_type;
  private long m_cid;
  private boolean m_isGlobal;
  private String m_queueName;

  // non-persistent
  private Envelope m_env;
  /**
   * The six-argument constructor sets this to true when it is given no envelope, so onFlush then
   * attempts no reply.
   */
  private boolean  m_replyDone;

  public TempQueueCreationEvt() { 
  }

  public TempQueueCreationEvt(long clientId, int queueType, String queueName,
                              boolean isGlobal, int maxSize, Envelope env) {
    m_queueName = queueName;
    m_type      = queueType;
    m_cid       = clientId;
    m_isGlobal  = isGlobal;
    m_maxSize   = maxSize;
    m_env       = env;
    // A null envelope means there is nobody to answer, so the event starts out as already replied.
    m_replyDone = (env == null);
  }

  public short type()  { return 79; }

  protected int memSizeBody() {
    return m_queueName.length() + 4 
           + 8 + 1 + 4
           + 8;
  }

  public int streamSizeBody() { 
    return serializedSizeBody();
  }

  public int serializedSizeBody() {
    // This is the UTF-encoded name plus 8 for the client id long, 1 for the boolean and 4 for each
    // of the two ints, which matches writeBody byte for byte. For example, a name that takes 7
    // encoded bytes gives 7+8+1+4+4 = 24.
    return StringUtil.lengthUTF(m_queueName) + 8 + 1 + 4 + 4;
  }

  protected void writeBodyToLog(OutputStream out, long maxbytes) 
    throws IOException, ELogEventTooLong {
    // The size is checked before anything is written, so an event that is too large leaves the log
    // stream untouched.
    if (maxbytes < serializedSizeBody()) throw new ELogEventTooLong(this);
    writeBody(out);
  }

  private void writeBody(OutputStream os) throws IOException {
    StreamUtil.writeInt(m_type, os);
    StreamUtil.writeUTF(m_queueName, os);
    StreamUtil.writeLong(m_cid, os);
    StreamUtil.writeBoolean(m_isGlobal, os);
    StreamUtil.writeInt(m_maxSize, os);
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) 
    throws IOException {
    writeBody(os);
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
  throws IOException { 
    // The read order has to match writeBody exactly, because any difference would shift every
    // later field.
    m_type      = StreamUtil.readInt(in);
    m_queueName = StreamUtil.readUTF(in);
    m_cid       = StreamUtil.readLong(in);
    m_isGlobal  = StreamUtil.readBoolean(in); 
    m_maxSize   = StreamUtil.readInt(in);
  }

  public String getQueueName() { return m_queueName; }
  public long   getClientID()  { return m_cid; }
  public boolean isGlobal()    { return m_isGlobal; }
  public int getMaxSize()      { return m_maxSize; }
  public int getType()         { return m_type; }

  public void redo(RecoveryMgr rm) { rm.redoTempQueueCreationEvt(this); }

  public String toString() {
    return super.toString() + "TempQueueCreationEvt";
  }

  protected void onFlush() {
    // reply to the requester at most once
    boolean reply = false;
    synchronized(this) { 
      // Reading and setting the flag inside one lock means only the first caller sees it unset.
      // The reply itself is sent after the lock is released.
      reply = (!m_replyDone);
      m_replyDone = true;
    }
    if (reply) {
      try {
        Message rep = new Message();
        rep.writeBoolean(true);
        // Both reply exceptions are caught and ignored, so a requester that cannot be answered
        // never makes the flush fail.
        AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, m_env, false); 
      } catch (ESecurityPolicyViolation e) {
      } catch (EGeneralException e) {
      }
    }
  }
}
