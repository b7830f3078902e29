package progress.message.zclient;

/**
 * Single DES on whole 8-byte blocks, for the connect handshake (the implementation is loaded by
 * name, progress.message.crypto.DES).
 */
public interface IDES {
  /**
   * These are the two mode values init takes; init comes before doFinal.
   */
  int ENCRYPT = 1;
  int DECRYPT = 2;

  /** mode ENCRYPT or DECRYPT; the first 8 bytes of key are the key. */
  void init(int mode, byte[] key);

  /** Runs len bytes (a multiple of 8) from in through the cipher into out. */
  void doFinal(byte[] in, int inOff, int len, byte[] out, int outOff);
}
