package progress.message.zclient;

/**
 * One piece of a message to be MACed, encrypted or decrypted in place: a buffer, the offset and
 * length of the piece, the pad that ends the message (or -1), and what the encrypter did with the
 * piece's last bytes.
 */
public class CryptoInfo {
  private byte[] m_buffer;
  private int m_offset;
  private int m_messageLength;
  /**
   * -1 means this piece does not end the message; the three-argument constructor leaves it so.
   */
  private int m_pad = -1;
  private boolean m_encryptEnd;
  /**
   * The encrypt-end flag and the encryption length start as false and 0 until the encrypter sets
   * them.
   */
  private int m_encryptionLength;

  public CryptoInfo(byte[] buffer, int offset, int messageLength) {
    setBuffer(buffer, offset, messageLength);
  }

  public CryptoInfo(byte[] buffer, int offset, int messageLength, int pad) {
    this(buffer, offset, messageLength);
    m_pad = pad;
  }

  public byte[] getBuffer() {
    return m_buffer;
  }

  /**
   * The buffer is held, not copied: the work is done in place on the caller's array.
   */
  public void setBuffer(byte[] buffer, int offset, int messageLength) {
    m_buffer = buffer;
    m_offset = offset;
    m_messageLength = messageLength;
  }

  public int getOffset() {
    return m_offset;
  }

  public void setOffset(int offset) {
    m_offset = offset;
  }

  public int getMessageLength() {
    return m_messageLength;
  }

  public void setMessageLength(int messageLength) {
    m_messageLength = messageLength;
  }

  /** The pad of the whole message when this is its last piece, else -1. */
  public int getPad() {
    return m_pad;
  }

  public void setPad(int pad) {
    m_pad = pad;
  }

  public boolean isEncryptEnd() {
    return m_encryptEnd;
  }

  public void setEncryptEnd(boolean encryptEnd) {
    m_encryptEnd = encryptEnd;
  }

  public int getEncryptionLength() {
    return m_encryptionLength;
  }

  public void setEncryptionLength(int encryptionLength) {
    m_encryptionLength = encryptionLength;
  }
}
