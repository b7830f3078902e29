/*
 * Converts mgrams between the version 26 form used by this package and the version 24 client wire
 * form by going through version 25. Incoming data is read by the v25 MgramConverter24 into a v25
 * Mgram and rebuilt by MgramConverter25 as a v26 Mgram. Outgoing mgrams take the reverse path:
 * MgramConverter25 rebuilds them as v25 Mgrams, and the v25 converter writes them. Delivery
 * unrolls batches, rejects operation mgrams and picks a message-key, session-key or plain write
 * path from the security flags. Fields stay null or false until initializeConverter runs, and that
 * method also passes the same properties to the three inner converters.
 */
package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.SecurityLogic;

public class MgramConverter24 extends DebugObject
implements IMgramConverter
{
  /**
   * Loaded by reflection in the constructor; in this class it is only handed the properties in
   * initializeConverter.
   */
  private IMgramConverter m_converter;
  private MgramConverter25 m_converter25;
  /**
   * The v25 package's converter for version 24, which does the actual v25-to-v24 reading and
   * writing; m_converter25 only translates between v26 and v25 forms.
   */
  private progress.message.msg.v25.MgramConverter24 m_converter24;

  private ClientSecurityContext m_csc;
  private ISecureInputStream m_sis;
  private ISecureOutputStream m_sos;
  /**
   * Passed to writeMgramToStream only when an mgram is already version 24; defaults to false when
   * the property is absent.
   */
  private boolean m_tteTTLConvert;
  private IMessageProtection m_mp;
  private IMgramStatusListener m_listener;
  /**
   * Gates the message-key decryption and re-encryption in unserialize; false unless the
   * CAN_BE_ENCRYPTED property is TRUE.
   */
  private boolean m_canBeEncrypted;
  private byte[] m_encryptedMessageKey;

  /**
   * Used only for decrypting with the message key, while m_mp is used for headers, padding, MAC
   * and encryption.
   */
  private IMessageProtection m_decryptMp;

  public MgramConverter24() 
    throws java.lang.ClassNotFoundException, 
           java.lang.IllegalAccessException,
           java.lang.InstantiationException
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "MgramConverter24" : null);
    // Class.forName and newInstance are the source of the checked exceptions this constructor
    // declares.
    Class converterClass = Class.forName("progress.message.msg.v24.MgramCreator");
    m_converter = (IMgramConverter)converterClass.newInstance();
    m_converter25 = new MgramConverter25();
    m_converter24 = new progress.message.msg.v25.MgramConverter24();
  }

  public IMgram createMgram(InputStream is)
    throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // The stream is parsed fully as a v25 mgram first; the v26 static header, dynamic header and
    // payload are then built from its internal parts.
    progress.message.msg.v25.Mgram v25Mgram = (progress.message.msg.v25.Mgram)m_converter24.createMgram(is);

    Mgram result = new Mgram(false);

    byte[] newSh;
    newSh = m_converter25.createV26sh(v25Mgram.getMgramConverterHandle().getInternalStaticHeader());
    result.setStaticHeader(newSh);

    DynamicHeader newDh;
    // The target mgram is passed in so the new dynamic header is built for it, and the secure flag
    // comes from the v25 source.
    newDh = m_converter25.createV26dh(v25Mgram.isSecure(),
			m_mp, v25Mgram.getMgramConverterHandle().
			getInternalDynamicHeader(), null, null, result);
    result.setDynamicHeader(newDh);

    // The payload is copied only after both headers are set on the result.
    m_converter25.setV26Payload(v25Mgram, result);

    return(result);
  }

  /**
   * Always returns null, so callers must not rely on version-specific creation through this
   * converter.
   */
  public IMgram createMgram(byte version, InputStream is)
    throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // not supported by this converter
    return null;
  }

  /**
   * Mgrams whose version is not 24 are rebuilt as v25 mgrams and written by the v25 converter;
   * version 24 mgrams write themselves using the stored context, secure stream, protection and TTL
   * flag.
   */
  private void writeMgramToNetworkStream(IMgram m, int wireNum, OutputStream os)
    throws IOException
  {
    if(m.getVersion() != 24)
    {
      progress.message.msg.v25.Mgram oldMgram =
        new progress.message.msg.v25.Mgram(false);

      byte[] oldSh;
      oldSh = m_converter25.createV25sh(m, wireNum);
      oldMgram.setStaticHeader(oldSh);

      IMgramConverterHandle.IDynamicHeader newDh;
      newDh = m.getMgramConverterHandle().getInternalDynamicHeader();
      boolean isSecure = m.isSecure();
      // For secure mgrams the pad is recalculated for m_mp before the v25 dynamic header is built
      // from the v26 one.
      if(isSecure)
        m.getMgramConverterHandle().recalculatePad(m_mp);
      oldMgram.setDynamicHeader(m_converter25.createV25dh(isSecure,
		     m_mp, newDh, null, null, oldMgram));

      m_converter25.setV25Payload(oldMgram, m);
      addSidebandData(oldMgram);
      m_converter24.writeMgramToNetworkStream(oldMgram, wireNum, os);
    }
    else
    {
     m.writeMgramToStream(os, m_csc, m_sos, m_mp, m_tteTTLConvert);
    }
  }

  public void writeMgramToStreamNonSecure(OutputStream os, IMgram m, 
                                          boolean ttlConvert) 
    throws IOException
  {
    // 
    // not supported by this converter
    //

  }
                                      

  /**
   * Reached from secureDeliver for secure mgrams with message-key MAC-header or digest flags. It
   * decrypts with the broker key, applies pending guarantee corrections, converts to v25, re-MACs
   * and re-encrypts with m_mp, then hands off to the v25 converter.
   */
  private void messageKeySlicedDelivery(IMgram m, int wireNum, 
                                                        OutputStream os)
    throws IOException
  {
    // clone the mgram so that the converted mgram is returned from the 
    //broker manager is intact 
    if(SecurityLogic.isMKeyEncryption(m.getSecurity()) ||
       m.getBrokerHandle().isGuarFormatIncorrect())
    {
      // A clone keeps the decryption and flag changes off the caller's mgram; if cloning fails the
      // trace is printed and the original is changed in place.
      try {
        m = (IMgram)m.protectedClone();
      }
      catch(CloneNotSupportedException e) {
        e.printStackTrace();
      }
    }

    
    //decrypt message key slice with the broker key 
    if(SecurityLogic.isMKeyEncryption(m.getSecurity()))
      m.getBrokerHandle().decryptMessageWithMessageKey(m_decryptMp);

    
    //if the flag is enabled it means that the modifications (db_tracking and
    //reliable have to be performed 
    if(m.getBrokerHandle().isGuarFormatIncorrect())
    {
      //reset the flag 
      m.getBrokerHandle().setGuarFormatIncorrect(false);
      
      // The flag is cleared first, so the correction runs once. A non-guaranteed mgram takes its
      // guaranteed setting from the broker's db tracking, and an already guaranteed one is marked
      // reliable instead.
      if(!m.isGuarenteed())
        m.setGuarenteed(m.getBrokerHandle().getDbTracking());
      else
      {
        m.setReliable();
      }
    }

    progress.message.msg.v25.Mgram oldMgram = 
      new progress.message.msg.v25.Mgram(false);

    byte[] sh = m_converter25.createV25sh(m, wireNum);
    oldMgram.setStaticHeader(sh);
    
    IMgramConverterHandle.IDynamicHeader newDh =  
      m.getMgramConverterHandle().getInternalDynamicHeader();
    // The secure flag is passed as true because only secure mgrams reach this path.
    progress.message.msg.v25.DynamicHeader oldDh = 
      m_converter25.createV25dh(true, m_mp, newDh, null, null, oldMgram);
    oldMgram.setDynamicHeader(oldDh);
    m_converter25.setV25Payload(oldMgram, m);
    addSidebandData(oldMgram);
    oldMgram.getMgramConverterHandle();

    //if the broker was using message key then perform mac and encrypt to send 
    //message encrypted and digest to client
    if(SecurityLogic.isMKeyDigest(oldMgram.getSecurity()))
    {
      // Encryption sits inside the digest check, so a message-key encrypted mgram without the
      // digest flag is not re-encrypted here.
      oldMgram.getBrokerHandle().macMessageWithMessageKey(m_mp);
      if(SecurityLogic.isMKeyEncryption(oldMgram.getSecurity()))
        oldMgram.getBrokerHandle().encryptMessageWithMessageKey(m_mp);
    }

    m_converter24.messageKeySlicedDelivery(oldMgram, wireNum, os);
  }

  /**
   * Unlike the message-key path, there is no cloning or decryption: only the headers and payload
   * are converted, and the csc given by the caller is passed on instead of m_csc.
   */
  private void sessionKeySlicedDelivery(IMgram m, int wireNum, 
                                    ClientSecurityContext csc,
                                    OutputStream os)
    throws IOException
  {
    progress.message.msg.v25.Mgram oldMgram =
      new progress.message.msg.v25.Mgram(false);

    byte[] sh = m_converter25.createV25sh(m, wireNum);
    oldMgram.setStaticHeader(sh);

    IMgramConverterHandle.IDynamicHeader newDh =
      m.getMgramConverterHandle().getInternalDynamicHeader();
    progress.message.msg.v25.DynamicHeader oldDh =
      m_converter25.createV25dh(true, m_mp, newDh, null, null, oldMgram);
    oldMgram.setDynamicHeader(oldDh);
    m_converter25.setV25Payload(oldMgram, m);
    addSidebandData(oldMgram);

    m_converter24.sessionKeySlicedDelivery(oldMgram, wireNum, csc, os);
  }

  /**
   * Batches recurse per child with the same context. For example, if the third child of a batch is
   * an operation mgram, the first two are already written before the assertion throws.
   */
  public void secureDeliver(IMgram m, int wireNum, 
			    ClientSecurityContext csc, 
			    OutputStream os, MgramDeliveryContext context) 
    throws IOException
  {
    if(m == null)
      return;

    //operation mgrams cannot be sent to a version 24 client
    assertOperationMgram(m);

    // 27 = batch mgram
    if(m.getType() == 27)
    {
      Iterator iter = m.getBatchHandle().getBatchIterator();
      while(iter.hasNext())
        secureDeliver((IMgram)iter.next(), wireNum, csc, os, context);
    }
    else
    {
      // When the adapter corrects an mgram, only its corrected replacements are delivered, each
      // with a null context so they are not corrected again.
      if(context != null && context.protocolAdapter != null && 
         context.protocolAdapter.makeProtocolCorrections(m, context))
      {
        //some modifications of mgram were required to be compatible 
        //with the client and need to handle them 
        while(context.protocolAdapter.hasCorrected())
          secureDeliver(context.protocolAdapter.getNextCorrected(), 
          wireNum, csc, os, null);

        return;
      }

      // Message-key flags are checked first, so an mgram carrying both message-key and session-key
      // flags takes the message-key path.
      if(m.isSecure() && (SecurityLogic.isMKeyMacHeader(m.getSecurity()) || 
         SecurityLogic.isMKeyDigest(m.getSecurity())))
      {
        messageKeySlicedDelivery(m, wireNum, os);
      }  
      else if(m.isSecure() && (SecurityLogic.isSKeyDigest(m.getSecurity()) ||
          SecurityLogic.isSKeyEncryption(m.getSecurity())))
      {
        sessionKeySlicedDelivery(m, wireNum, csc, os);
      }
      else
      {
        // Non-secure mgrams and secure ones without any of these four flags are written directly.
        writeMgramToNetworkStream(m, wireNum, os);
      }
    }
  }

  public void deliver(IMgram m, OutputStream os)
    throws IOException
  {
    // Uses wire number -1 and no delivery context, so no protocol corrections are attempted.
    deliver(m, -1, os, null);
  }

  public void deliver(IMgram m, int wireNum, 
		      OutputStream os, MgramDeliveryContext context) 
    throws IOException
  {
    if(m == null)
      return;

    assertOperationMgram(m);

    // 27 = batch mgram
    if(m.getType() == 27)
    {
      Iterator iter = m.getBatchHandle().getBatchIterator();
      while(iter.hasNext())
        deliver((IMgram)iter.next(), wireNum, os, context);
    }
    else
    {
      if(context != null && context.protocolAdapter != null && 
         context.protocolAdapter.makeProtocolCorrections(m, context))
      {
        //some modifications of mgram were required to be compatible 
        //with the client and need to handle them 
        while(context.protocolAdapter.hasCorrected()) 
          deliver(context.protocolAdapter.getNextCorrected(), 
          wireNum, os, null);

        return;
      }
 
      // Unlike secureDeliver, security flags are not examined; every non-batch mgram goes to the
      // plain write path.
      writeMgramToNetworkStream(m, wireNum, os);
    }
  }

  /**
   * The conversion flag is ignored.
   */
  public IMgram unserialize(InputStream in, boolean shouldConvertTR)
    throws IOException
  {
    return unserialize(in);
  }

  public IMgram unserialize(InputStream in)
    throws IOException
  {
    progress.message.msg.v25.Mgram v25Mgram = 
      (progress.message.msg.v25.Mgram)m_converter24.unserialize(in);

    Mgram result = new Mgram(false);
    // The secure flag is read before conversion because it controls both the decryption here and
    // the MAC and encryption after the v26 mgram is built.
    boolean isSecure = v25Mgram.isSecure();
    //if security was used  and encryption then 
    //check if it was message key or session to decide if to decrypt here
    if(isSecure && 
       SecurityLogic.isMKeyEncryption(v25Mgram.getSecurity()) && 
       m_canBeEncrypted)
     v25Mgram.getBrokerHandle().decryptMessageWithMessageKey(m_decryptMp);

    // Decryption has already happened at this point, so the v26 headers and payload are built from
    // the decrypted v25 mgram.
    byte[] newSh;
    newSh = m_converter25.createV26sh(v25Mgram.getMgramConverterHandle().getInternalStaticHeader());
    result.setStaticHeader(newSh);
    
    DynamicHeader newDh;
    newDh = m_converter25.createV26dh(v25Mgram.isSecure(),
                                                 m_mp, v25Mgram.getMgramConverterHandle().
          getInternalDynamicHeader(), null, null, result);
    result.setDynamicHeader(newDh);
    
    m_converter25.setV26Payload(v25Mgram, result);
    
    result.setStatus(3);
    //perform message key authentication if a message key digest was used
    if(isSecure && SecurityLogic.isMKeyDigest(v25Mgram.getSecurity()))
      result.getBrokerHandle().macMessageWithMessageKey(m_mp);

    //check if the message key was encrypted then encrypt it with 
    //the broker key here to hide the message
    if(isSecure && SecurityLogic.isMKeyEncryption(v25Mgram.getSecurity()) && 
       m_canBeEncrypted)
     result.getBrokerHandle().encryptMessageWithMessageKey(m_mp);
    
    return(result);
  }

  public void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) 
    throws IOException
  {
    // Always throws, so version 24 mgrams can never be written to the log or database through this
    // converter.
    throw new EAssertFailure("Unable to serialize v24 mgrams to " +
                             "the log or database");
  }

  public void initializeConverter(Hashtable properties)
  {
    m_csc = (ClientSecurityContext)properties.get(MgramConstants.
                                                  CLIENT_SECURITY_CONTEXT);
    m_sis = (ISecureInputStream)properties.get(MgramConstants.
                                               SECURE_INPUT_STREAM);
    m_sos = (ISecureOutputStream)properties.get(MgramConstants.
                                                SECURE_OUTPUT_STREAM);
    m_mp  = (IMessageProtection)properties.get(MgramConstants.
                                               MESSAGE_PROTECTION);
    // Sized as the protection's output size for one secret key of its length; stays null when no
    // MESSAGE_PROTECTION property is present.
    if(m_mp != null)
      m_encryptedMessageKey = new byte[m_mp.getOutputSize(m_mp.
                                                        getSecretKeyLength())];
    m_decryptMp = (IMessageProtection)properties.get(MgramConstants.
                                       DECRYPT_MESSAGE_PROTECTION);
    m_listener = (IMgramStatusListener)properties.get(MgramConstants.
                                       MGRAM_STATUS_LISTENER);
    
    
    Boolean tteTTL = (Boolean)properties.get(MgramConstants.
					   TTE_TTL_CONVERT);
    if(tteTTL != null)
      m_tteTTLConvert = tteTTL.booleanValue();
    else
      m_tteTTLConvert = false;

    Boolean canBeEncrypted = (Boolean)properties.get(MgramConstants.
                                       CAN_BE_ENCRYPTED);
    if(canBeEncrypted != null)
    {
      m_canBeEncrypted = canBeEncrypted.booleanValue();
    }
    else
    {
      m_canBeEncrypted = false;
    }

    // The same table configures all three inner converters, so they share the security objects set
    // here.
    m_converter.initializeConverter(properties);
    m_converter24.initializeConverter(properties);
    m_converter25.initializeConverter(properties);
  }

  /**
   * Only types 2 and 12 get sideband data, and only when none exists yet, so calling this twice
   * adds nothing.
   */
  private void addSidebandData(progress.message.msg.v25.Mgram oldMgram)
  {
    if((oldMgram.getType() == 2 ||
        oldMgram.getType() == 12) && 
       !oldMgram.hasSidebandData())
    {
        oldMgram.createSidebandDataIfNeeded();
    }
  }

  private void assertOperationMgram(IMgram m)
  {
    // 25 = operation mgram
    if(m.getType() == 25)
    {
      // The check runs on each mgram as it is delivered, including every batch member, before any
      // writing for that mgram.
      throw new EAssertFailure("Unable to send Operation Mgram to version " +
                               "24 client");
    }
  }

  public byte getVersion()
  {
    // Reports the client version this converter serves, not the v26 form it produces.
    return 24;
  }
}
