package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Subject;

/**
 * Converts between version 25 mgrams and the version 24 mgrams of the oldest peers
 * (msg.v24.Mgram), for msg.v26.MgramConverter24, which goes from version 26 to 25 with
 * MgramConverter25 and from there to 24 with this.
 *
 * The headers are carried field by field (type, priority, channel, request/reply type, guarantee
 * and its tracking number, transaction id, expiry, discardable, JMS persistent, route limit,
 * successor). The payload is carried for acks (types 3 and 14: tracking number, client id, error),
 * flow control (6: the minimum priority), errors (-1: code and information), data mgrams (2, 11, 12,
 * 13: subject, body and sideband data, whose form is the same in both versions and holds the
 * routing) and version mgrams (4); any other type carries just its body. Nacks (20) and queue flow
 * control (18, 19) are not converted: their v24 payloads cannot be filled from outside, and they
 * are refused with EAssertFailure.
 */
public class MgramConverter24 {
  /**
   * Reads and writes the v24 wire form, and is given the same property table as this converter.
   */
  private final progress.message.msg.v24.MgramCreator m_creator24 = new progress.message.msg.v24.MgramCreator();
  private ISecureOutputStream m_sos;
  private IMessageProtection m_mp;
  private ClientSecurityContext m_csc;
  private boolean m_tteTTLConvert;

  public MgramConverter24() {
  }

  public void initializeConverter(Hashtable properties) {
    m_csc = (ClientSecurityContext) properties.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
    m_sos = (ISecureOutputStream) properties.get(MgramConstants.SECURE_OUTPUT_STREAM);
    m_mp = (IMessageProtection) properties.get(MgramConstants.MESSAGE_PROTECTION);
    Boolean tteTTL = (Boolean) properties.get(MgramConstants.TTE_TTL_CONVERT);
    // Off unless the property is a Boolean true. When the entry is missing, expiry times are
    // passed to the v24 writer without conversion.
    m_tteTTLConvert = (tteTTL != null) && tteTTL.booleanValue();
    m_creator24.initializeConverter(properties);
  }

  // ------------------------------------------------------------------ from a v24 peer

  /** Reads a v24 mgram off the connection and returns it as a v25 mgram. */
  public IMgram createMgram(InputStream is) throws IOException, EMgramVersionMismatch, EMgramFormatError {
    progress.message.msg.v24.Mgram m24 = (progress.message.msg.v24.Mgram) m_creator24.createMgram(is);
    return toV25(m24);
  }

  /** v24 mgrams are never stored, so there are none to read back. */
  public IMgram unserialize(InputStream is) throws IOException {
    throw new EAssertFailure("Unable to unserialize v24 mgrams from the log or database");
  }

  Mgram toV25(progress.message.msg.v24.Mgram from) throws EMgramFormatError {
    byte type = from.getType();
    progress.message.msg.v26.Mgram m;
    // A version mgram is rebuilt by the v26 builder rather than copied field by field. Only its
    // channel and version carry over.
    if (type == 4) {
      m = (progress.message.msg.v26.Mgram) progress.message.msg.v26.MgramCreator.buildVersionMgram(from.getChannel(),
          from.getVersion());
      return new Mgram(m);
    }
    m = new progress.message.msg.v26.Mgram(false);
    // Starts from a v26 default header and is marked version 25 at the end, since both versions
    // share one layout.
    byte[] sh = progress.message.msg.v26.StaticHeader.getDefaultByteArray();
    progress.message.msg.v26.StaticHeader.setType(type, sh);
    m.setStaticHeader(sh);
    // Always a plain dynamic header; no security fields are copied from the v24 mgram.
    m.setDynamicHeader(new progress.message.msg.v26.DefaultDynamicHeader(m));
    progress.message.msg.v26.Payload p = progress.message.msg.v26.MgramCreator.getPayloadObject(type, m);
    // Types with no v26 payload fall back to the default payload, so there is always a payload for
    // the body copy.
    m.setPayload(p != null ? p : new progress.message.msg.v26.DefaultPayload(m));
    // Header fields come first. The switch below fills only the payload.
    copyHeader(from, m);
    switch (type) {
      case 3:
      case 14: {
        IAckHandle a = from.getAckHandle();
        IAckHandle b = m.getAckHandle();
        b.setTrackingNumber(a.getTrackingNumber());
        b.setClientID(a.getClientID());
        b.setErr(a.getErr());
        break;
      }
      case 6:
        m.getFlowControlHandle().setMinPriority(from.getFlowControlHandle().getMinPriority());
        break;
      case -1:
        m.getErrorHandle().setErrCode(from.getErrorHandle().getErrCode());
        m.getErrorHandle().setErrInfo(from.getErrorHandle().getErrInfo());
        break;
      case 18:
      case 19:
      case 20:
        // Thrown before anything is wrapped, so no partly converted mgram leaves this method.
        throw new EMgramFormatError("v24 mgram of type " + type + " is not converted");
      case 2:
      case 11:
      case 12:
      case 13: {
        String subject = from.getSubjectString();
        // A v24 data mgram may have no subject; the v25 one then has none either.
        if (subject != null) {
          m.setSubject(new Subject(subject), 0);
        }
        ISidebandData sd = from.getSidebandData();
        if (sd != null) {
          SidebandData v25 = new SidebandData();
          // Copied through the raw buffer, since both versions share one sideband form, routing
          // included.
          v25.fromByteArray(sd.getRawSidebandBuffer(), 0);
          m.setSidebandData(v25);
        }
        copyBody(from, m);
        break;
      }
      default:
        copyBody(from, m);
        break;
    }
    // Only now is the mgram marked version 25, just before it is wrapped.
    StaticHeader.setVersion(StaticHeader.VERSION, m.getInternalStaticHeader());
    return new Mgram(m);
  }

  private static void copyHeader(IMgram from, IMgram to) {
    to.setPriority(from.getPriority());
    to.setChannel(from.getChannel());
    to.setRequestReplyType(from.getRequestReplyFieldType());
    // Each optional field is copied only when set, so unset ones keep the target's defaults.
    if (from.isGuarenteed()) {
      to.setGuarenteed(from.getGuarenteedTrackingNum());
    }
    if (from.hasTxn()) {
      to.setTxn(from.getTxnId());
    }
    if (from.isTTE()) {
      to.setTTE(from.getTTE());
    }
    if (from.isDiscardable()) {
      to.setDiscardable(true);
    }
    if (from.isJMSPersistent()) {
      to.setJMSPersistent(true);
    }
    if (from.isSuccessor()) {
      to.setSuccessor(true);
    }
    // Always copied, even when 0.
    to.setRouteLimit(from.getRouteLimit());
  }

  private static void copyBody(IMgram from, IMgram to) {
    // Without a body the target's body is left as it was.
    byte[] body = from.hasBody() ? from.getRawBody() : null;
    if (body != null) {
      to.setBody(body);
    }
  }

  // ------------------------------------------------------------------ to a v24 peer

  /** Writes a v25 mgram to a v24 peer; a channel other than -1 replaces its channel. */
  public void writeMgramToNetworkStream(Mgram m, int channel, OutputStream os) throws IOException {
    toV24(m, channel).writeMgramToStream(os, m_csc, m_sos, m_mp, m_tteTTLConvert);
  }

  /**
   * Writes a message-key protected v25 mgram (already MACed and encrypted by the caller) to a v24
   * peer. The security fields go over as they are.
   */
  public void messageKeySlicedDelivery(Mgram m, int channel, OutputStream os) throws IOException {
    // Same conversion and write as writeMgramToNetworkStream.
    toV24(m, channel).writeMgramToStream(os, m_csc, m_sos, m_mp, m_tteTTLConvert);
  }

  /** Writes a session-key protected v25 mgram to a v24 peer with the session's context. */
  public void sessionKeySlicedDelivery(Mgram m, int channel, ClientSecurityContext csc, OutputStream os)
      throws IOException {
    // Differs from the other two writes only in that csc replaces m_csc for this call.
    toV24(m, channel).writeMgramToStream(os, csc, m_sos, m_mp, m_tteTTLConvert);
  }

  progress.message.msg.v24.Mgram toV24(Mgram from, int channel) {
    byte type = from.getType();
    // -1 keeps the mgram's own channel. Any other value overrides it, both for the version mgram
    // and for the copy.
    int ch = (channel != -1) ? channel : from.getChannel();
    if (type == 4) {
      progress.message.msg.v26.Mgram v26 = from.getV26Mgram();
      // The session version byte goes over only when the v26 mgram flags one, which matches how
      // the v24 header writes type 4.
      return (progress.message.msg.v24.Mgram) (v26.hasSessionVer()
          ? m_creator24.buildVersionMgram(ch, from.getVersion(), v26.getSessionVersion())
          : m_creator24.buildVersionMgram(ch, from.getVersion()));
    }
    progress.message.msg.v24.Mgram to = new progress.message.msg.v24.Mgram(false);
    // A new v24 header starts as data, send, priority 4. setType and copyHeader then overwrite
    // those fields.
    to.setStaticHeader(new progress.message.msg.v24.StaticHeader());
    to.setDynamicHeader(new progress.message.msg.v24.DefaultDynamicHeader(to));
    to.setPayload(progress.message.msg.v24.MgramCreator.getPayloadObject(type, to));
    to.setType(type);
    copyHeader(from, to);
    // Set after copyHeader, which copied the mgram's own channel, so the override is what goes
    // out.
    to.setChannel(ch);
    switch (type) {
      case 3:
      case 14: {
        IAckHandle a = from.getAckHandle();
        IAckHandle b = to.getAckHandle();
        b.setTrackingNumber(a.getTrackingNumber());
        b.setClientID(a.getClientID());
        b.setErr(a.getErr());
        break;
      }
      case 6:
        to.getFlowControlHandle().setMinPriority(from.getFlowControlHandle().getMinPriority());
        break;
      case -1:
        to.getErrorHandle().setErrCode(from.getErrorHandle().getErrCode());
        to.getErrorHandle().setErrInfo(from.getErrorHandle().getErrInfo());
        break;
      case 18:
      case 19:
      case 20:
        throw new EAssertFailure("Unable to send an mgram of type " + type + " to a version 24 client");
      case 2:
      case 11:
      case 12:
      case 13: {
        if (from.hasSubject()) {
          // The v24 payload takes the subject as a plain string.
          to.setSubject(from.getSubject().getSubjectString());
        }
        ISidebandData sd = from.getSidebandData();
        if (sd != null) {
          progress.message.msg.v24.SidebandData v24 = new progress.message.msg.v24.SidebandData();
          // The same raw-buffer copy as when reading, in the other direction.
          v24.fromByteArray(sd.getRawSidebandBuffer(), 0);
          to.setSidebandData(v24);
        }
        copyBody(from, to);
        break;
      }
      default:
        copyBody(from, to);
        break;
    }
    // Called once every field is set, before the mgram is written.
    to.sync();
    return to;
  }
}
