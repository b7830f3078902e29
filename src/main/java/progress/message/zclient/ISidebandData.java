package progress.message.zclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The JMS header fields and properties a data mgram carries beside its body: message id, time
 * stamp, reply-to, correlation id, type, body type and the application's properties.
 *
 * Its serialized form starts with a 4-byte int holding the length of the whole form.
 */
public interface ISidebandData extends Cloneable {
  /**
   * The application's properties, keyed by name.
   */
  Hashtable getProperties();

  void setProperties(Hashtable properties);

  Object getProperty(String name);

  String getReplyTo();

  void setReplyTo(String replyTo);

  String getCorrelationID();

  void setCorrelationID(String id);

  String getType();

  void setType(String type);

  String getExtendedType();

  void setExtendedType(String type);

  long getTimestamp();

  void setTimestamp(long timestamp);

  /** The two parts of the message id: the broker that took the message and connection and local number. */
  long getBrokerID();

  /**
   * Together with getBrokerID this makes the message id that setMessageID sets.
   */
  long getConnectionAndLocalID();

  /**
   * Both parts are set together so the id never holds halves of two ids.
   */
  void setMessageID(long brokerID, long connectionAndLocalID);

  byte getBodyType();

  void setBodyType(byte bodyType);

  String getRouting();

  void setRouting(String routing);

  /** The length of the serialized form. */
  int getSerializedLength();

  /** The serialized form (an array of getSerializedLength bytes or more). */
  byte[] getRawSidebandBuffer();

  /** A new array holding the serialized form. */
  byte[] getNewByteArray();

  /** Reads the serialized form from b at off. */
  void fromByteArray(byte[] b, int off);

  /** Reads the serialized form from the stream and returns the number of bytes read. */
  int readFromStream(InputStream is) throws IOException;

  /**
   * Writes the serialized form, starting with its 4-byte length.
   */
  void writeToStream(OutputStream os) throws IOException;

  /** Brings the serialized form up to date. */
  void sync();

  Object clone();

  Object shallowClone();
}
