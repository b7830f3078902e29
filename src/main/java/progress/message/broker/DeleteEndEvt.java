package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Log event that ends the deletion of a subscription's stored messages: recovery drops the client's pending deletion.
 */
public class DeleteEndEvt extends LogEvent {
  private long m_cid;
  private long m_maxMsgId;

  /**
   * Used when the event is read back; readBodyFromStream fills both fields.
   */
  public DeleteEndEvt() {
  }

  public DeleteEndEvt(long clientId, long maxMsgId) {
    m_cid = clientId;
    m_maxMsgId = maxMsgId;
  }

  public short type() { return 66; }

  public long getClientID() { return m_cid; }

  public long getMaxMsgId() { return m_maxMsgId; }

  /**
   * Two longs of 8 bytes each: 8 + 8 = 16.
   */
  protected int memSizeBody() { return 16; }

  protected int serializedSizeBody() { return 16; }

  protected int streamSizeBody() { return serializedSizeBody(); }

  protected void writeBodyToLog(OutputStream os, long maxbytes)
    throws IOException, ELogEventTooLong {
    // The size is checked before anything is written, so a too-short log space gets no partial
    // body.
    if (maxbytes < serializedSizeBody()) throw new ELogEventTooLong(this);
    writeBody(os);
  }

  /**
   * The order, client id and then max message id, must match readBodyFromStream.
   */
  private void writeBody(OutputStream os) throws IOException {
    StreamUtil.writeLong(m_cid, os);
    StreamUtil.writeLong(m_maxMsgId, os);
  }

  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
    writeBody(os);
  }

  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException {
    m_cid = StreamUtil.readLong(in);
    m_maxMsgId = StreamUtil.readLong(in);
  }

  /**
   * Recovery drops the pending deletion only if its highest id is not above m_maxMsgId. A newer
   * deletion of the same client stays pending.
   */
  public void redo(RecoveryMgr rm) {
    AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().redoDeleteEnd(m_cid, m_maxMsgId);
  }

  public String toString() {
    return super.toString() + "DeleteEndEvt cid=" + m_cid + " maxMsgId=" + m_maxMsgId;
  }
}
