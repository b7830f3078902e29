package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.prAccessor;

/**
 * The dynamic header of a v24 mgram: the message length, and for a secure mgram its security
 * fields (SecureDynamicHeader). Operations a header kind does not support throw EAssertFailure.
 */
public abstract class DynamicHeader implements Cloneable {
  /** the mgram this header belongs to */
  protected Mgram m_mgram;

  DynamicHeader(Mgram m) {
    m_mgram = m;
  }

  static EAssertFailure invalid() {
    return new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /** A copy for the mgram m. */
  public Object clone(Mgram m) throws CloneNotSupportedException {
    // Object.clone copies fields shallowly, so only m_mgram is repointed here. Subclasses that
    // hold arrays or other headers must copy those themselves.
    DynamicHeader dh = (DynamicHeader) super.clone();
    dh.m_mgram = m;
    return dh;
  }

  public Object shallowClone(Mgram m) throws CloneNotSupportedException {
    // Here a shallow clone is the same as clone(m).
    return clone(m);
  }

  abstract void initDynamicHeaderFromStream(InputStream is) throws IOException;

  /** Brings the message length up to date with the mgram's payload. */
  abstract void sync();

  /** The length of the payload that follows the headers (without a cipher pad). */
  public abstract int getMessageLength();

  public abstract void setMessageLength(int length);

  /**
   * A plain header has no pad, key or digest. Its getters answer 0 or null, but the matching
   * setters throw, so only a secure header can be given these fields.
   */
  public int getMessagePad() {
    return 0;
  }

  void setMessagePad(int pad) {
    throw invalid();
  }

  public byte getSecurity() {
    return 0;
  }

  void setSecurityAttributeByte(byte security) {
    throw invalid();
  }

  public byte[] getMessageKey() {
    return null;
  }

  public void setMessageKey(byte[] key) {
    throw invalid();
  }

  /** The number of bytes of the message key in use. */
  int getSubjKeyLen() {
    return 0;
  }

  public byte[] getDigest() {
    return null;
  }

  int getDigestLen() {
    return 0;
  }

  public void setMessageDigest(byte[] digest) {
    throw invalid();
  }

  abstract void writeToStream(OutputStream os) throws IOException;

  /**
   * The plain header ignores mp. SecureDynamicHeader overrides this to adopt a non-null mp before
   * writing.
   */
  void writeToStream(OutputStream os, IMessageProtection mp) throws IOException {
    writeToStream(os);
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      writeToStream(bos);
    } catch (IOException e) {
      // not thrown by a byte array stream
    }
    return bos.toByteArray();
  }

  /** This header with the security fields of a secure mgram added. */
  abstract DynamicHeader getSecureDynamicHeader(IMessageProtection mp);

  /** This header without security fields. */
  abstract DynamicHeader getNonSecureDynamicHeader();
}
