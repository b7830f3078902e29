package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * The inside of an mgram as the converters between wire versions see it: the raw static header,
 * the dynamic header and the payload (as a property map that each version reads and writes).
 */
public interface IMgramConverterHandle {
  /** The dynamic header of an mgram: length, security attributes, message key and digest. */
  public interface IDynamicHeader {
    int getMessageLength();

    void setMessageLength(int messageLength);

    /**
     * Read-only here; recalculatePad sets the pad using message protection.
     */
    int getMessagePad();

    byte getSecurity();

    byte[] getMessageKey();

    void setMessageKey(byte[] key);

    byte[] getDigest();

    void setMessageDigest(byte[] digest);

    /**
     * The key and digest are passed in rather than taken from the getters above.
     */
    void writeToStream(OutputStream os, IMessageProtection mp, byte[] messageKey, byte[] digest,
        MgramDeliveryContext ctx) throws IOException;
  }

  /** The payload of an mgram, exchanged between versions as named properties. */
  public interface IPayload {
    /**
     * Raw HashMap of named properties shared between versions.
     */
    HashMap getPayloadProperties();

    void setPayloadProperties(HashMap properties);
  }

  IDynamicHeader getInternalDynamicHeader();

  /**
   * Raw bytes of the static header.
   */
  byte[] getInternalStaticHeader();

  IPayload getInternalPayload();

  /**
   * Fails with ESecurityGeneralException.
   */
  byte[] calculateMac(byte[] key, IMessageProtection mp) throws ESecurityGeneralException;

  void recalculatePad(IMessageProtection mp);
}
