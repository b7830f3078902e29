/*
 * A process-wide singleton that reads and writes mgrams through version-specific converters.
 * Reading takes a leading version byte: version 26 goes straight to a preconfigured converter,
 * while versions 24 and 25 use a converter from MgramFactory that is built once for each version
 * and encryption flag, given message-protection objects, and cached. Transacted reads remember the
 * last nonzero version, which decides whether a zero version byte means version 24 or the end of
 * the data. Writing supports only version 26.
 */
package progress.message.broker;

import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;

public class MgramSerializer {
  /**
   * Converter cache keyed by "Unserialize" + version + encryption flag, for example
   * "Unserialize24false".
   */
  private Hashtable m_converters = new Hashtable();
  private static volatile MgramSerializer s_mgramSerializer = null;
  private IMgramConverter m_currentSerializeConverter = null;
  private IMgramConverter m_currentCreateMgramConverter = null;
  /**
   * Last nonzero version read by unserializeTransacted; because the serializer is a singleton,
   * this state is shared by every caller.
   */
  private int m_trackTransactedVersion = 0;

  public static synchronized MgramSerializer getMgramSerializer() {
    if(s_mgramSerializer == null)
      s_mgramSerializer = new MgramSerializer();
      
    return s_mgramSerializer;
  }

  private MgramSerializer() {
    // Two separate version-26 converter instances; the serialize one handles both reading and
    // writing of version 26, and only the create one gets the TTE/TTL-convert and ignore-security
    // properties.
    m_currentSerializeConverter = MgramFactory.getMgramConverter(26);
    m_currentCreateMgramConverter = MgramFactory.getMgramConverter(26);
    Hashtable props = new Hashtable();
    props.put(MgramConstants.TTE_TTL_CONVERT, new Boolean(true));
    props.put(MgramConstants.IGNORE_SECURITY, new Boolean(true));
    m_currentCreateMgramConverter.initializeConverter(props);
  }

  public IMgram unserialize(InputStream is)
    throws IOException, EMgramFormatError {
    return unserialize(is, false, false, false);
  }

  public IMgram unserialize(InputStream is, boolean tteTTLConvert)
    throws IOException, EMgramFormatError {
    return unserialize(is, false, tteTTLConvert, false);
  }

  public IMgram unserializeTransacted(InputStream is)
    throws IOException, EMgramFormatError {
    return unserialize(is, false, false, true);
  }

  private IMgram unserialize(InputStream is, boolean canBeEncrypted, boolean tteTTLConvert, boolean transacted)
        throws IOException, EMgramFormatError {

    // The first byte selects the converter, which then reads the rest of the stream.
    byte version = StreamUtil.readByte(is);    

    // Zero is not recorded, so a run of zero bytes does not clear the remembered version.
    if( transacted && version != 0 ) {
      m_trackTransactedVersion = version;
    }
    // if current version, then use the currentSerializeConverter
    if(version == 26) {
      return m_currentSerializeConverter.unserialize(is, tteTTLConvert);
    }

    // on a transacted stream a zero version byte is read as version 24 when only
    // version 24 (or nothing) has been seen so far, otherwise as end of data
    if( transacted ) {
      // For example, a transacted read of 0 with nothing remembered yet, or with 24 remembered, is
      // read as version 24; after a 26 has been seen, the same 0 throws EOFException.
      if( version == 0 && (m_trackTransactedVersion == 0 || m_trackTransactedVersion == 24) ) {
        version = 24;
      } else if( version == 0 ) {
        throw new EOFException();
      }
    }

    // only version 24 mgrams may be read as encrypted
    if(version > 24)
      canBeEncrypted = false;

    //mgram version is not supported by broker - flag an exception that will be handled
    //cleanly
    if(version < 24) {
      String msgFmt    = progress.message.client.prAccessor.getString("UNSUPPORTED_MGRAM");
      String mObj[] = { "" + version };
      String msg = prMessageFormat.format(msgFmt, mObj);
      throw new EUnsupportedMgramException(msg);
    }

    // Only versions 24 and 25 reach this point, and a cached converter skips the protection setup
    // below.
    String key = "Unserialize" + version + canBeEncrypted;
    IMgramConverter converter = (IMgramConverter) m_converters.get(key);
    if(converter == null) {
      converter = MgramFactory.getMgramConverter(version);
      Hashtable props = new Hashtable();
      if(canBeEncrypted)
	props.put(MgramConstants.CAN_BE_ENCRYPTED, new Boolean(true));

      IMessageProtection mp = null;
      // Each new converter gets two fresh protection instances, one under MESSAGE_PROTECTION and
      // one under DECRYPT_MESSAGE_PROTECTION, with each key buffer sized by that instance's
      // getSecretKeyLength; any failure becomes EAssertFailure.
      try {        
        //We always pass both encryption and decryption message protection
        mp = AbstractCipherSuite.getNewMessageProtectionInstance();
        
        //broker does not care about the key
        byte key1[] = new byte[mp.getSecretKeyLength()];
        
        mp.init(1, key1);
        props.put(MgramConstants.MESSAGE_PROTECTION, mp);
      } catch (Exception e) {
        throw new EAssertFailure(e);
      }
      try {
        mp = AbstractCipherSuite.getNewMessageProtectionInstance();

        //broker does not care about the key
        byte key2[] = new byte[mp.getSecretKeyLength()];
        
        mp.init(2, key2);     
        props.put(MgramConstants.DECRYPT_MESSAGE_PROTECTION, mp);
      } catch (Exception e) {
        throw new EAssertFailure(e);
      }
      converter.initializeConverter(props);
      // The converter is cached only after initializeConverter, so later reads of this version
      // reuse a fully set-up converter.
      m_converters.put(key, converter);
    }
    return converter.unserialize(is, tteTTLConvert);  
  }

  public void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException{
    byte version = m.getVersion();
    // Only current-version mgrams can be written; any other version throws EAssertFailure instead
    // of an IOException.
    if(version == 26) {
      m_currentSerializeConverter.serialize(os, m, tteTTLConvert);
      return;
    }
    throw new EAssertFailure("SonicMQ can only serialize mgrams of the current version to the log or database");
  }
}
