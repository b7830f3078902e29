package progress.message.zclient;

import java.io.InputStream;

/**
 * Decrypts the payloads read from a connection, with the session key or a message key.
 */
public interface ISecureInputStream {
  /**
   * Later payloads are decrypted with rawKey until useSessionKey is called.
   */
  void setMessageKey(byte[] rawKey);

  void useSessionKey();

  /** The number of encrypted bytes the next payload takes (message length plus pad). */
  void bytesExpected(int bytesExpected);

  /**
   * The stream the decrypted payloads are read from.
   */
  InputStream getInputStream();
}
