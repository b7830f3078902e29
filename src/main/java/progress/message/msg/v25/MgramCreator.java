package progress.message.msg.v25;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;

/**
 * Reads and writes version 25 mgrams (v25.Mgram). MgramConverter25 loads it by name and passes it
 * the connection's properties; the conversion to and from version 26 is the converter's, so this
 * creator writes only v25 mgrams and refuses others.
 */
public class MgramCreator implements IMgramConverter {
  private ClientSecurityContext m_csc;
  private ISecureInputStream m_sis;
  private ISecureOutputStream m_sos;
  private IMessageProtection m_mp;
  private IMgramStatusListener m_listener;
  private StreamUtilCounter m_counter;
  private boolean m_tteTTLConvert = false;

  public MgramCreator() {
  }

  public byte getVersion() {
    return Mgram.CURR_VERSION;
  }

  /** Takes the same properties as the version 26 creator (MgramConstants). */
  public void initializeConverter(Hashtable properties) {
    m_csc = (ClientSecurityContext) properties.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
    m_sis = (ISecureInputStream) properties.get(MgramConstants.SECURE_INPUT_STREAM);
    m_sos = (ISecureOutputStream) properties.get(MgramConstants.SECURE_OUTPUT_STREAM);
    m_mp = (IMessageProtection) properties.get(MgramConstants.MESSAGE_PROTECTION);
    m_listener = (IMgramStatusListener) properties.get(MgramConstants.MGRAM_STATUS_LISTENER);
    Boolean tteTTL = (Boolean) properties.get(MgramConstants.TTE_TTL_CONVERT);
    if (tteTTL != null) {
      m_tteTTLConvert = tteTTL.booleanValue();
    }
    m_counter = new StreamUtilCounter(true);
  }

  /**
   * The payload of a v25 mgram of the given type: the version 26 payload kind for that type, or
   * null for a type without a payload.
   */
  public static Payload getPayloadObject(byte type, Mgram m) {
    progress.message.msg.v26.Payload p = progress.message.msg.v26.MgramCreator.getPayloadObject(type, m.getV26Mgram());
    return (p == null) ? null : new Payload(p);
  }

  public IMgram createMgram(boolean initialize) {
    return new Mgram(initialize);
  }

  public IMgram createMgram(InputStream is) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    if (m_counter != null) {
      m_counter.resetCounter();
    }
    return Mgram.createMgram(is, m_sis, m_mp, m_csc, m_listener, m_counter, m_tteTTLConvert);
  }

  public IMgram createMgram(byte[] data) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return createMgram(new ByteArrayInputStream(data));
  }

  /** Reading with the version byte already taken off the stream is not supported: null. */
  public IMgram createMgram(byte version, InputStream is) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    return null;
  }

  public void deliver(IMgram m, OutputStream os) throws IOException {
    deliver(m, -1, os, null);
  }

  /** Writes a v25 mgram; a channel other than -1 replaces its channel on the wire. */
  public void deliver(IMgram m, int channel, OutputStream os, MgramDeliveryContext ctx) throws IOException {
    if (m == null) {
      return;
    }
    v25(m).getV26Mgram().writeMgramToNetworkStream(os, channel, m_csc, m_sos, m_mp, ctx);
  }

  public void secureDeliver(IMgram m, int channel, ClientSecurityContext csc, OutputStream os, MgramDeliveryContext ctx)
      throws IOException {
    if (m == null) {
      return;
    }
    v25(m).getV26Mgram().writeMgramToNetworkStream(os, channel, csc, m_sos, m_mp, ctx);
  }

  private static Mgram v25(IMgram m) {
    if (!(m instanceof Mgram)) {
      throw new EAssertFailure("not a v25 mgram: version " + m.getVersion());
    }
    return (Mgram) m;
  }

  /** Version 25 mgrams are not written to the log or database. */
  public void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException {
    throw new EAssertFailure("Unable to serialize v25 mgrams to the log or database");
  }

  public IMgram unserialize(InputStream is) throws IOException, EMgramFormatError {
    return Mgram.unserialize(is);
  }

  /** The flag is ignored: a stored v25 mgram keeps its times as they were stored. */
  public IMgram unserialize(InputStream is, boolean tteTTLConvert) throws IOException, EMgramFormatError {
    return Mgram.unserialize(is);
  }
}
