package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import progress.message.msg.IIDRHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.EMgramFormatError;

/**
 * The payload of an in-doubt resolution mgram (type 23), kept in the body the way the transports
 * read it (xonce.BaseIDRTransport.interpretIDR):
 *
 * <pre>
 * byte subType (1 request, 2 reply, 3 acknowledgement); unless 3:
 * boolean more, boolean sender has doubt, boolean response required,
 * then up to the end of the body, entries of: byte type (MgramConstants.MASK_*), long tracking
 * </pre>
 */
final class IDRPayload extends DefaultPayload implements IIDRHandle {
  private byte m_subType;
  private boolean m_more;
  private boolean m_senderHasDoubt;
  private boolean m_responseRequired;
  private List m_dnrPubSub;
  private List m_dnrPTP;
  private List m_ugaPubSub;
  private List m_ugaPTP;
  private List m_prep;
  private List m_preq;
  /**
   * True while the body bytes match the fields; a setter clears it so the next sync rewrites
   * subtype, flags and entries.
   */
  private boolean m_syncd = false;

  public IDRPayload(Mgram m) {
    super(m);
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter c) throws IOException, EMgramFormatError {
    super.initPayloadFromStream(is, c);
    // The base reads the body first and the fields are decoded from it, so a payload read from a
    // stream starts synced and is not rewritten until a setter runs.
    initRemainingPayload();
  }

  /** Reads the subtype and flags back from the body (the entries are read by the transport). */
  public void initRemainingPayload() throws IOException {
    DataInput dis = getPayloadInputStreamHandle();
    try {
      m_subType = dis.readByte();
      // An acknowledgement (3) carries only the subtype byte; syncPayload writes the same shape,
      // so the two must change together.
      if (m_subType != 3) {
        m_more = dis.readBoolean();
        m_senderHasDoubt = dis.readBoolean();
        m_responseRequired = dis.readBoolean();
      }
    } catch (EOFException e) {
      // an empty body: nothing set
    }
    // The entries are not read back into the lists, so once a setter runs on a read payload, sync
    // writes only the entries set since.
    m_syncd = true;
  }

  protected void syncPayload() {
    if (!m_syncd) {
      m_syncd = true;
      try {
        DataOutput dos = getPayloadOutputStreamHandle();
        dos.writeByte(m_subType);
        if (m_subType != 3) {
          dos.writeBoolean(m_more);
          dos.writeBoolean(m_senderHasDoubt);
          dos.writeBoolean(m_responseRequired);
          // Each entry carries its own type byte, which is what tells the lists apart in the body.
          writeList(dos, m_dnrPubSub, MgramConstants.MASK_PUBSUB_VAL | MgramConstants.MASK_DNR_VAL);
          writeList(dos, m_dnrPTP, MgramConstants.MASK_PTP_VAL | MgramConstants.MASK_DNR_VAL);
          writeList(dos, m_ugaPubSub, MgramConstants.MASK_PUBSUB_VAL | MgramConstants.MASK_UGA_VAL);
          writeList(dos, m_ugaPTP, MgramConstants.MASK_PTP_VAL | MgramConstants.MASK_UGA_VAL);
          writeList(dos, m_prep, MgramConstants.MASK_PREP_VAL);
          writeList(dos, m_preq, MgramConstants.MASK_PREQ_VAL);
        }
      } catch (IOException e) {
        // not thrown by the body's byte array
      }
    }
    super.syncPayload();
  }

  /**
   * A null list writes nothing. Elements must be Long or the cast throws. Each entry is 9 bytes (1
   * type + 8 tracking), so two PREP entries add 18 bytes.
   */
  private static void writeList(DataOutput dos, List l, int type) throws IOException {
    if (l == null) {
      return;
    }
    Iterator i = l.iterator();
    while (i.hasNext()) {
      dos.writeByte(type);
      dos.writeLong(((Long) i.next()).longValue());
    }
  }

  /**
   * Clearing m_syncd makes this class rewrite its fields; changed() tells the base the body is out
   * of date.
   */
  private void changedField() {
    m_syncd = false;
    changed();
  }

  public IIDRHandle getIDRHandle() {
    return this;
  }

  public byte getSubType() {
    return m_subType;
  }

  public void setSubType(byte subType) {
    m_subType = subType;
    changedField();
  }

  public boolean isMore() {
    return m_more;
  }

  public void setMore(boolean more) {
    m_more = more;
    changedField();
  }

  public boolean isSenderHasDoubt() {
    return m_senderHasDoubt;
  }

  public void setSenderHasDoubt(boolean senderHasDoubt) {
    m_senderHasDoubt = senderHasDoubt;
    changedField();
  }

  public boolean isResponseRequired() {
    return m_responseRequired;
  }

  public void setResponseRequired(boolean responseRequired) {
    m_responseRequired = responseRequired;
    changedField();
  }

  /**
   * The list is kept, not copied; changes made to it after the next sync reach the body only if a
   * setter runs again.
   */
  public void setDNRPubSub(List l) {
    m_dnrPubSub = l;
    changedField();
  }

  public void setDNRPTP(List l) {
    m_dnrPTP = l;
    changedField();
  }

  public void setUGAPubSub(List l) {
    m_ugaPubSub = l;
    changedField();
  }

  public void setUGAPTP(List l) {
    m_ugaPTP = l;
    changedField();
  }

  public void setPREP(List l) {
    m_prep = l;
    changedField();
  }

  public void setPREQ(List l) {
    m_preq = l;
    changedField();
  }
}
