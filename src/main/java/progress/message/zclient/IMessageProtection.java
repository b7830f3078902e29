package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * The message protection (MAC, digest and cipher) negotiated for a connection. The session key it
 * is initialized with protects the link; message keys protect single messages.
 */
public interface IMessageProtection {
  boolean isSonicCipherSuite();

  /**
   * Sets the session key that the WithSessionKey methods use.
   */
  void init(int operation, byte[] sessionKey);

  int getSecretKeyLength();

  /**
   * Derives a session key of bits length from masterSecret.
   */
  byte[] generateSessionKey(byte[] masterSecret, int bits);

  byte[] generateDigestKey(byte[] masterSecret);

  /**
   * Encrypts with the given message key into output at outputOffset, returning the number of bytes
   * written.
   */
  int encrypt(byte[] key, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ESecurityGeneralException;

  /**
   * Encrypts the pieces of the linked list as one input.
   */
  byte[] encrypt(byte[] key, CryptoInfoLinkedList encInfoLinkedList) throws ESecurityGeneralException;

  int encryptWithSessionKey(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ESecurityGeneralException;

  int decrypt(byte[] key, byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ESecurityGeneralException;

  void decrypt(byte[] key, CryptoInfoLinkedList encInfoLinkedList) throws ESecurityGeneralException;

  int decryptWithSessionKey(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ESecurityGeneralException;

  /**
   * The output buffer size needed for inputSize bytes of input.
   */
  int getOutputSize(int inputSize);

  int digest(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset, int outputLen) throws ESecurityGeneralException;

  /**
   * Writes a keyed MAC of the message into macBuffer at macOffset.
   */
  int mac(byte[] keyBuffer, int keyOffset, int keyLength, byte[] messageBuffer, int messageOffset, int messageLength, byte[] macBuffer, int macOffset, int macLength) throws ESecurityGeneralException;

  int mac(byte[] keyBuffer, int keyOffset, int keyLength, CryptoInfoLinkedList macLinkedList, byte[] macBuffer, int macOffset, int macLength) throws ESecurityGeneralException;

  /**
   * False when the MAC in macBuffer does not match the message.
   */
  boolean verifyMac(byte[] keyBuffer, int keyOffset, int keyLength, byte[] messageBuffer, int messageOffset, int messageLength, byte[] macBuffer, int macOffset, int macLength) throws ESecurityGeneralException;

  boolean verifyMac(byte[] keyBuffer, int keyOffset, int keyLength, CryptoInfoLinkedList macLinkedList, byte[] macBuffer, int macOffset, int macLength) throws ESecurityGeneralException;

  int getHashSize();

}
