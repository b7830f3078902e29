package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * Reads and writes mgrams of one wire version. The properties given to initializeConverter are
 * keyed by the MgramConstants property names.
 */
public interface IMgramConverter {
  byte getVersion();

  /**
   * Called with a Hashtable whose keys are the MgramConstants property names.
   */
  void initializeConverter(Hashtable properties);

  IMgram createMgram(InputStream is) throws IOException, EMgramVersionMismatch, EMgramFormatError;

  /**
   * The caller gives the version instead of leaving it to be read from the stream.
   */
  IMgram createMgram(byte version, InputStream is) throws IOException, EMgramVersionMismatch, EMgramFormatError;

  void deliver(IMgram m, OutputStream os) throws IOException;

  /**
   * Adds a channel and a delivery context to the plain form above.
   */
  void deliver(IMgram m, int channel, OutputStream os, MgramDeliveryContext ctx) throws IOException;

  /**
   * Like deliver, but takes the client security context.
   */
  void secureDeliver(IMgram m, int channel, ClientSecurityContext csc, OutputStream os, MgramDeliveryContext ctx) throws IOException;

  void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException;

  IMgram unserialize(InputStream is) throws IOException, EMgramFormatError;

  /**
   * With tteTTLConvert, the reader matches serialize called with the same flag.
   */
  IMgram unserialize(InputStream is, boolean tteTTLConvert) throws IOException, EMgramFormatError;
}
