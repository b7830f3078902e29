package progress.message.zclient;

import java.io.OutputStream;

/**
 * Encrypts the payloads written to a connection, with the session key or a message key.
 */
public interface ISecureOutputStream {
  /**
   * Later writes are encrypted with key until useSessionKey is called.
   */
  void setMessageKey(byte[] key);

  void useSessionKey();

  OutputStream getOutputStream();
}
