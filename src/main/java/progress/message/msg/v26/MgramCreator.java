/*
 * Turns version-26 mgrams into bytes and back, and builds control mgrams through a set of static
 * factory methods. Reading goes through createMgram: it parses one mgram with Mgram's factory,
 * then, for an mgram that supports an operation handle, reads an int count and that many inner
 * mgrams, recursing for each one. deliver, secureDeliver and serialize write the same shape: the
 * outer mgram, then the count, then each inner mgram. Instance state holds the security objects
 * and read counter that initializeConverter supplies, so that call comes before secure reads or
 * writes. Static state holds header and payload templates built once at class load, plus an
 * optional broker-side creator that the broker-only builders delegate to.
 */
package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.IOperationHandle;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.xa.XidImpl;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.ISecureOutputStream;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/**
 * Instances carry per-connection security objects and a reused encrypted message key; the static
 * members are shared by every instance and are only written during class initialization or by
 * initBrokerMgramCreator.
 */
public class MgramCreator extends DebugObject implements IMgramConverter
{
  /**
   * Fully built, synced ack mgram with an ack payload and guaranteed tracking 0, assembled once by
   * the static initializer.
   */
  private static Mgram m_guarAckMgram= null;
  /**
   * Template static header bytes for buildAck, and so for buildQAck too; each builder copies the
   * array before setting channel or flags, so the template stays as the static initializer left
   * it.
   */
  private static byte[] m_ackStaticHeader;
  /**
   * Template dynamic header bytes shared by all three ack builders; its message length of 16 is
   * replaced in each copy by the real payload length.
   */
  private static byte[] m_ackDynamicHeader;
  /**
   * Template static header for buildWindowAck, differing from the plain ack template only in its
   * type byte.
   */
  private static byte[] m_windowAckStaticHeader;
  /**
   * Template static header for buildSplitDeliveryAck, differing from the plain ack template only
   * in its type byte.
   */
  private static byte[] m_splitDeliveryAckStaticHeader;
  /**
   * Flow-control templates: static header, dynamic header with length 1, and default payload
   * bytes; buildFlowControlMgram copies all three before patching channel and minimum priority.
   */
  private static byte[] m_flowControlStaticHeader;
  private static byte[] m_flowControlDynamicHeader;
  private static byte[] m_flowControlPayload;

  /**
   * Synced ping templates; buildPingRequest and buildPingReply clone them rather than assemble
   * headers and payload on each call.
   */
  private static Mgram m_pingRequest;
  private static Mgram m_pingReply;
  private static Mgram m_flowControl;
  private static int TXN_REQUEST_BODY_LENGTH = 18;
  /**
   * Body size for buildTxnReply: short status 2 + int tracking 4 + int next tid 4 = 10 bytes.
   */
  private static int TXN_REPLY_BODY_LENGTH = 10;
  /**
   * Body size for buildTxnActiveReply: short 2 + int tracking 4 + long ttl 8 + int next tid 4 = 18
   * bytes.
   */
  private static int TXN_ACTIVE_REPLY_BODY_LENGTH = 18;

  /**
   * Stays null outside the broker, or when loading the broker class fails; every broker-only
   * builder then throws EAssertFailure, and getPayloadObject skips its broker lookup.
   */
  private static IBrokerMgramCreator m_brokerMgramCreator= null;

  static
  {
    m_ackStaticHeader= StaticHeader.getDefaultByteArray();

    // The header is built with no owning mgram and is only rendered to bytes; the bytes, not the
    // object, are kept.
    DynamicHeader ackHeader= new DefaultDynamicHeader( null );
    ackHeader.setMessageLength( 16 );
    m_ackDynamicHeader= ackHeader.toByteArray();

    // The type and priority are patched into the template after the dynamic header bytes exist,
    // since only the static header carries them.
    StaticHeader.setType( (byte) 3, m_ackStaticHeader );
    StaticHeader.setPriority( (byte) 11, m_ackStaticHeader );

    // initialize guaranteed delivery ACK mgram bits that never change
    m_guarAckMgram= new Mgram( false );
    m_guarAckMgram.setStaticHeader( StaticHeader.getDefaultByteArray() );
    m_guarAckMgram.setDynamicHeader( new DefaultDynamicHeader( m_guarAckMgram ) );
    m_guarAckMgram.setPayload( new AckPayload( m_guarAckMgram ) );
    m_guarAckMgram.setGuarenteed((long) 0);
    m_guarAckMgram.setType( (byte) 3 );
    m_guarAckMgram.setPriority( (byte) 11 );
    // sync is the last step, after the headers and payload are set.
    m_guarAckMgram.sync();

    m_windowAckStaticHeader= StaticHeader.getDefaultByteArray();
    StaticHeader.setType( (byte) 33, m_windowAckStaticHeader );
    StaticHeader.setPriority( (byte) 11, m_windowAckStaticHeader );

    m_splitDeliveryAckStaticHeader= StaticHeader.getDefaultByteArray();
    StaticHeader.setType( (byte) 36, m_splitDeliveryAckStaticHeader );
    StaticHeader.setPriority( (byte) 11, m_splitDeliveryAckStaticHeader );
    
    // The ping request and reply templates are built the same way and differ only in request/reply
    // type, so a reply differs from its request only there, plus whatever body and channel the
    // builder copies in.
    m_pingRequest= new Mgram( false );
    m_pingRequest.setStaticHeader( StaticHeader.getDefaultByteArray() );
    DynamicHeader pingRequestHeader= new DefaultDynamicHeader( m_pingRequest );
    m_pingRequest.setDynamicHeader( pingRequestHeader );
    DefaultPayload pingRequestPayload= new DefaultPayload( m_pingRequest );
    // Reply format 0 is set on the payload object before it is attached to the mgram.
    pingRequestPayload.setReplyFormat( 0 );
    m_pingRequest.setPayload(  pingRequestPayload );
    m_pingRequest.setType( (byte) 0 );
    m_pingRequest.setPriority( (byte) 12 );
    m_pingRequest.setRequestReplyType( Mgram.RRS_REQUEST );
    m_pingRequest.sync();

    m_pingReply= new Mgram( false );
    m_pingReply.setStaticHeader( StaticHeader.getDefaultByteArray() );
    m_pingReply.setDynamicHeader( new DefaultDynamicHeader( m_pingReply ) );
    DefaultPayload pingReplyPayload= new DefaultPayload( m_pingReply );
    pingReplyPayload.setReplyFormat( 0 );
    m_pingReply.setPayload(  pingReplyPayload );
    m_pingReply.setType( (byte) 0 );
    m_pingReply.setPriority( (byte) 12 );
    m_pingReply.setRequestReplyType( Mgram.RRS_REPLY );
    m_pingReply.sync();

    // Build the flow control mgram cache
    m_flowControl= new Mgram(false);

    // Create a static header, init it to default values
    m_flowControlStaticHeader= StaticHeader.getDefaultByteArray();

    // Create a Dynamic header, set the length
    DynamicHeader flowControlHeader= new DefaultDynamicHeader((Mgram) null );
    // Flow-control messages have a fixed length of 1, so the cached dynamic header never needs
    // patching later.
    flowControlHeader.setMessageLength( 1 );
    m_flowControlDynamicHeader= flowControlHeader.toByteArray();

    // Set the type and priority
    StaticHeader.setType( (byte) 6, m_flowControlStaticHeader );
    StaticHeader.setPriority( (byte)12, m_flowControlStaticHeader );
    StaticHeader.setRequestReplyType( Mgram.RRS_SEND, m_flowControlStaticHeader );

    // Build the payload
    m_flowControlPayload = (new FlowControlPayload(null)).toByteArray();

    // The broker creator is loaded only if IN_BROKER is already true when this class first
    // initializes; initBrokerMgramCreator covers the case where the flag is set later.
    if (SessionConfig.IN_BROKER)
      {
        try 
        {
          Class brokerCreator = Class.forName("progress.message.msg.v26.broker.MgramCreator");
          // Any failure to find or instantiate the class is swallowed and leaves the field null,
          // so the broker-only builders report the problem later, when they are called.
          m_brokerMgramCreator = (IBrokerMgramCreator)brokerCreator.newInstance();
        } catch (Exception ex) {}
      }
  }

  /**
   * Loads the broker-side creator now, when running inside the broker and it is not loaded yet:
   * the static initializer loads it only when SessionConfig.IN_BROKER was already set when this
   * class was first used. The broker calls this once it has set IN_BROKER.
   */
  public static synchronized void initBrokerMgramCreator()
  {
    // Returns early when a creator is already loaded, so repeated calls keep the first instance;
    // synchronized stops two callers from both loading it.
    if (m_brokerMgramCreator != null || !SessionConfig.IN_BROKER)
      return;
    try
    {
      Class brokerCreator = Class.forName("progress.message.msg.v26.broker.MgramCreator");
      m_brokerMgramCreator = (IBrokerMgramCreator)brokerCreator.newInstance();
    }
    catch (Exception ex) {}
  }

  private byte[] m_buffer= null;

  // references to security object instances
  private ISecureInputStream m_sis= null;
  /**
   * Used when writing session-key payloads in sessionKeySlicedDelivery and by the security-aware
   * read and write calls; null until initializeConverter runs.
   */
  private ISecureOutputStream m_sos= null;
  /**
   * Security context used by reads and by deliver; secureDeliver uses the context its caller
   * passes in instead.
   */
  private ClientSecurityContext m_csc= null;
  /**
   * Message protection used to recompute padding, size and encrypt the message key, and compute
   * MACs; the secure delivery paths call into it directly, so they need initializeConverter to
   * have supplied it.
   */
  private IMessageProtection m_mp= null;
  /**
   * Handed to Mgram's read factory for the duration of a parse only; createMgram clears it from
   * the result afterwards.
   */
  private IMgramStatusListener m_listener= null;
  /**
   * Passed to every read as the time-to-expire/time-to-live conversion flag; stays false unless
   * the properties supply TTE_TTL_CONVERT.
   */
  private boolean m_isTTEttlConvert= false;
  // counts bytes read from the stream, reset for each mgram
  private StreamUtilCounter m_counter= null;

  // reused by all mgrams going through this MgramCreator because they
  // hold the same message key
  private byte[] m_encryptedMessageKey = null;
  //ignore everything related to encryption or mac calculation
  private boolean m_ignoreEncryption = false;

  /**
   * The converter reads and writes nothing securely until initializeConverter supplies the
   * security objects.
   */
  public MgramCreator()
  {
    super("MgramCreator");
  }

  /**
   * Any key missing from the table leaves that field null; the two Boolean options change only
   * when present, so they keep their current value (false at first). Each call also replaces the
   * read counter with a fresh one.
   */
  public void initializeConverter(Hashtable properties)
  {
    m_csc = (ClientSecurityContext)properties.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
    m_sis = (ISecureInputStream)properties.get(MgramConstants.SECURE_INPUT_STREAM);
    m_sos = (ISecureOutputStream)properties.get(MgramConstants.SECURE_OUTPUT_STREAM);
    m_mp = (IMessageProtection)properties.get(MgramConstants.MESSAGE_PROTECTION);
    m_listener = (IMgramStatusListener)properties.get(MgramConstants.MGRAM_STATUS_LISTENER);

    Boolean tteTTL = (Boolean)properties.get(MgramConstants.TTE_TTL_CONVERT);
    if (tteTTL != null)
      {
        m_isTTEttlConvert = tteTTL.booleanValue();
      }
    Boolean ignoreEncryption = (Boolean)properties.get(MgramConstants.IGNORE_SECURITY);
    if (ignoreEncryption != null)
      {
        m_ignoreEncryption = ignoreEncryption.booleanValue();
      }
    m_counter = new StreamUtilCounter(true);
  }

  public final IMgram createMgram( InputStream is ) throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    return createMgram(is,false);
  }

  /**
   * Reads one mgram and, recursively, every inner mgram it carries; ignoreSecurity chooses between
   * Mgram's secure and non-secure factories for the outer mgram only.
   */
  private final IMgram createMgram( InputStream is, boolean ignoreSecurity ) throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    // reset the stream counter for every mgram read, including the
    // inner mgrams of an operation mgram
    if ( m_counter != null ) 
    {
      // The counter is null until initializeConverter runs, so the reset is guarded; resetting per
      // mgram makes the count cover only the mgram being read.
      m_counter.resetCounter();
    }
    Mgram m = null;
    if ( ! ignoreSecurity )
      m = Mgram.createMgram( is, m_sis, m_mp, m_csc, m_listener, m_counter, m_isTTEttlConvert );
    else
      m = Mgram.createMgramNonSecure( is, m_listener, m_counter, m_isTTEttlConvert);
    // The listener served only during parsing; after this the returned mgram holds none.
    m.setStatusListener(null);
    if( m.supportsOperationHandle() )
      {
        // A count of 0 reads no inner mgrams; each inner one is read through the secure factory
        // and may itself carry further inner mgrams, which the recursion also reads.
        int size= StreamUtil.readInt( is );
        for( int count= 0; count < size; count++ )
          {
            IMgram payload= createMgram( is, false /* secure */);
            m.getOperationHandle().addMgram( payload );
          }
      }
    return( m );
  }

  /**
   * Whether security is applied here comes from the IGNORE_SECURITY property, not from the caller.
   */
  public IMgram createMgram( byte version, InputStream is ) throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    return( createMgram( version, is, m_ignoreEncryption) );
  }
  
  /**
   * Same flow as the stream-only reader, but passes the expected version to Mgram's factory for
   * the outer mgram.
   */
  private IMgram createMgram( byte version, InputStream is, boolean ignoreSecurity ) throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    if ( m_counter != null )
    {
      m_counter.resetCounter();
    }
    Mgram m= null;
    if ( ! ignoreSecurity )
      m = Mgram.createMgram( version, is, m_sis, m_mp, m_csc, m_listener, m_counter, m_isTTEttlConvert );
    else
      m = Mgram.createMgramNonSecure(version, is, m_listener, m_counter, m_isTTEttlConvert );
    
    m.setStatusListener(null);
    if( m.supportsOperationHandle() )
      {
        int size= StreamUtil.readInt( is );
        for( int count= 0; count < size; count++ )
          {
            // Inner mgrams are read with version -1 and the converter's own ignore-encryption
            // setting; each recursion resets the counter again.
            IMgram payload= createMgram( (byte) - 1 /* bogus version */, is, m_ignoreEncryption );
            m.getOperationHandle().addMgram( payload );
          } 
      }
    return( m );
  }

  /**
   * Writes with this converter's own security context, secure stream and message protection, and
   * no channel argument.
   */
  private void writeMgramToNetworkStream( IMgram m, OutputStream os, MgramDeliveryContext ctx ) throws IOException
  {
    m.writeMgramToNetworkStream( os, m_csc, m_sos, m_mp, ctx );
  }

  /**
   * Channel -1 and a null context mean no protocol corrections and no guaranteed-format wrapping
   * on this path.
   */
  public void deliver( IMgram m, OutputStream os ) throws IOException
  {
    deliver( m, -1, os, null);
  }

  /**
   * Writes one mgram with this converter's security objects, after optional protocol corrections
   * and a one-time guaranteed-format wrap, then writes its inner mgrams in the count-then-items
   * form that createMgram reads back.
   */
  public void deliver( IMgram m, int channel, OutputStream os, MgramDeliveryContext ctx ) throws IOException
  {
    // A null mgram writes nothing, not even a count.
    if( m == null )
      return;
    if( ctx != null )
      {
        // When the adapter reports corrections, the original mgram is not written; each corrected
        // mgram is delivered instead with a null context, so it is neither corrected nor wrapped a
        // second time.
        if ( ctx.protocolAdapter != null &&
             ctx.protocolAdapter.makeProtocolCorrections( m, ctx ) )
          {
            while( ctx.protocolAdapter.hasCorrected() )
              deliver( ctx.protocolAdapter.getNextCorrected(), channel, os, null );
            return;
          }
      } 
    // The wrap happens at most once per context. The flag is set before the wrapper is written, so
    // when the wrapped inner mgram comes back through deliver with the same context it is written
    // as is and not wrapped again without end.
    if ( m.getBrokerHandle().isGuarFormatIncorrect() &&
	 ctx != null &&
	 ! ctx.guarFormatCorrected )
      {
	m = buildGuarFormatMgram( m );
	ctx.guarFormatCorrected = true;
      }

    m.writeMgramToNetworkStream( os, channel, m_csc, m_sos, m_mp, ctx ); 
    if( m.supportsOperationHandle() )
      {
        // A null list is written as count 0, so the reader's loop reads no inner mgrams.
        LinkedList ll= m.getOperationHandle().getMgramList();
        if( ll != null )
          {
            StreamUtil.writeInt( ll.size(), os );
            for( int count= 0; count < ll.size(); count++ )
              {
                m= (IMgram) ll.get( count );
                // Inner mgrams share the outer channel and context, so a context that already had
                // its guaranteed-format correction keeps it for them.
                deliver( m, channel, os, ctx );
              }
          }
        else
          {
            StreamUtil.writeInt( 0, os );
          }
      }
  }

  /**
   * Unlike deliver, uses the caller's security context for writing and for MAC keys; inner mgrams
   * are handled by the same secure path.
   */
  public void secureDeliver( IMgram m, int channel, ClientSecurityContext csc, OutputStream os, MgramDeliveryContext ctx ) throws IOException
  {
    secureDeliver(m, channel, csc, os, false, ctx);
  }

  private void secureDeliver( IMgram m, int channel, ClientSecurityContext csc, OutputStream os,
                              boolean ignoreSecurity, MgramDeliveryContext ctx ) throws IOException
  {
    if( m == null )
      return;
    if( ctx != null )
      {
        
        if ( ctx.protocolAdapter != null &&
             ctx.protocolAdapter.makeProtocolCorrections( m, ctx ) )
          {
            while( ctx.protocolAdapter.hasCorrected() )
              secureDeliver( ctx.protocolAdapter.getNextCorrected(), channel, csc, os, ignoreSecurity, null);
            return;
          }
      } 
    // Same one-time wrap as in deliver; the flag on the context stops the inner mgram from being
    // wrapped again when the wrapper's inner list is written.
    if ( m.getBrokerHandle().isGuarFormatIncorrect() &&
         ctx != null &&
         ! ctx.guarFormatCorrected )
      {
	m = buildGuarFormatMgram( m );
	ctx.guarFormatCorrected = true;
      }
    // Message-key security (MAC header or digest) goes to messageKeySlicedDelivery and session-key
    // security (digest or encryption) to sessionKeySlicedDelivery; an mgram with neither, or with
    // ignoreSecurity true, is written whole.
    if (m.isSecure() && (SecurityLogic.isMKeyMacHeader(m.getSecurity()) || SecurityLogic.isMKeyDigest(m.getSecurity())) && (!ignoreSecurity) )
      messageKeySlicedDelivery( m, channel, csc, os, ctx );
    else if (m.isSecure() && (SecurityLogic.isSKeyDigest(m.getSecurity()) || SecurityLogic.isSKeyEncryption(m.getSecurity())) && ! ignoreSecurity)
      sessionKeySlicedDelivery( m, channel, csc, os, ctx );
    else
      {
        // With ignoreSecurity true the non-secure writer is used, even for an mgram marked secure.
        if ( ignoreSecurity )
          m.writeMgramToNetworkStreamNonSecure( os, channel, true, ctx );
        else
          m.writeMgramToNetworkStream( os, channel, csc, m_sos, m_mp, ctx );

        // Inner mgrams are written after the outer one, each going back through secureDeliver.
        deliverSecureOperationPayloads( m, channel, csc, os, false, ctx );
      }
  }

  /**
   * Writes a message-key secured mgram piece by piece: static header with the channel, dynamic
   * header carrying the encrypted message key, then the payload, then any inner mgrams.
   */
  private void messageKeySlicedDelivery( IMgram m, int channel, ClientSecurityContext csc, OutputStream os, MgramDeliveryContext ctx ) throws IOException
  {
    IMgramConverterHandle mch = m.getMgramConverterHandle();
    // Padding is recomputed with the current message protection before any header is written.
    mch.recalculatePad( m_mp );

    // The buffer is sized once from the protection's output size for its secret key length and
    // then reused for every mgram this converter sends, so its size stays fixed from the first
    // message-key delivery.
    if (m_encryptedMessageKey == null) 
      m_encryptedMessageKey = new byte[m_mp.getOutputSize( m_mp.getSecretKeyLength() )];
    // The message key is encrypted into the shared buffer, which is then handed to the dynamic
    // header writer below.
    m.getBrokerHandle().encryptMessageKey( m_encryptedMessageKey, m_mp );

    StaticHeader.writeToStream( os, mch.getInternalStaticHeader(), channel, true ); 
    // Here the dynamic header gets the encrypted message key and no MAC, the reverse of the
    // session-key path.
    mch.getInternalDynamicHeader().writeToStream( os, m_mp, m_encryptedMessageKey, null, ctx );
    // The payload is written with no secure output stream here, unlike the session-key path, which
    // writes through m_sos.
    m.writePayloadToStream( os, null );
    
    deliverSecureOperationPayloads( m, channel, csc, os, false, ctx );
  } 
  
  /**
   * Writes the inner-mgram section for an mgram that supports an operation handle: an int count,
   * then each inner mgram through secureDeliver with the given context; a null list is written as
   * count 0.
   */
  private void deliverSecureOperationPayloads(IMgram m, int channel, ClientSecurityContext csc, OutputStream os, boolean ignoreSecurity, MgramDeliveryContext ctx) throws IOException
  {
    IMgram m2 = m;
    if( m2.supportsOperationHandle() )
    {
      LinkedList ll = m2.getOperationHandle().getMgramList();
      if( ll != null )
      {
        StreamUtil.writeInt( ll.size(), os );
        for( int count = 0; count < ll.size(); count++ )
        {
          m2 = (IMgram)ll.get( count );
          secureDeliver(m2, channel, csc, os, ignoreSecurity, ctx);
        }
      }
      else 
        StreamUtil.writeInt( 0, os );
    }
    
  }
  
  /**
   * Writes a session-key secured mgram: static header, dynamic header with an optional MAC,
   * payload through the secure output stream, then inner mgrams.
   */
  private void sessionKeySlicedDelivery( IMgram m, int channel, ClientSecurityContext csc, OutputStream os, MgramDeliveryContext ctx ) throws IOException
  {
    IMgramConverterHandle mch = m.getMgramConverterHandle();

    mch.recalculatePad( m_mp );

    byte[] mac= null;
    // A MAC is computed only for session-key digest, using the caller's context digest key; for
    // session-key encryption mac stays null and the header carries none.
    if (SecurityLogic.isSKeyDigest(m.getSecurity()))
      {
        mac = mch.calculateMac( csc.getDigestKey(), m_mp );
      }

    StaticHeader.writeToStream( os, mch.getInternalStaticHeader(), channel, true ); 
    mch.getInternalDynamicHeader().writeToStream( os, m_mp, null, mac, ctx );

    // The payload goes through m_sos, which is where session-key protection is applied to the body
    // bytes.
    m.writePayloadToStream( os, m_sos );
    
    deliverSecureOperationPayloads( m, channel, csc, os, false, ctx );
  } 

  /**
   * Reads with TTE/TTL conversion turned off.
   */
  public IMgram unserialize( InputStream is ) throws IOException, EMgramFormatError
  {
    return (unserialize( is, false ));
  }


  /**
   * Rebuilds an mgram from its stored form, then reads an int count of inner mgrams and rebuilds
   * each with the same conversion flag; 0 reads none.
   */
  public IMgram unserialize( InputStream is, boolean tteTTLConvert ) throws IOException, EMgramFormatError
  {
    IMgram m= Mgram.unserialize( is, tteTTLConvert );
    if( m.supportsOperationHandle() )
      {
        int size= StreamUtil.readInt( is );
        for( int count= 0; count < size; count++ )
          {
            // skip the leading type byte of the inner mgram
            StreamUtil.readByte( is );
            IMgram payload= unserialize( is, tteTTLConvert );
            m.getOperationHandle().addMgram( payload );
          }
      }
    return( m );
  }

  /**
   * Writes with TTE/TTL conversion turned off.
   */
  public void serialize( OutputStream os, IMgram m ) throws IOException
  {
    serialize( os, m, false );
  }

  public void serialize( OutputStream os, IMgram m, boolean tteTTLConvert ) throws IOException
  {
    // The outer mgram's stored form comes from its broker handle; inner mgrams follow in the
    // count-then-items form that unserialize reads back.
    m.getBrokerHandle().serialize( os, tteTTLConvert );

    // As in deliver, a null inner list is written as count 0. Inner mgrams are serialized
    // with the same tteTTLConvert flag as the outer one.
    if( m.supportsOperationHandle() )
      {
        IOperationHandle ioh= m.getOperationHandle();
        LinkedList ll= ioh.getMgramList();
        if( ll != null )
          {
            int size= ll.size();
            StreamUtil.writeInt( size, os );
            Iterator iter= ll.iterator();
            while( iter.hasNext() )
              {
                IMgram payload= (IMgram) iter.next();
                serialize( os, payload, tteTTLConvert );
              }
          }
        else
          {
            StreamUtil.writeInt( 0, os );
          }
      }
  }

  /**
   * Builds an mgram straight from a byte array, with no security objects, counter or inner-mgram
   * handling.
   */
  public IMgram createMgram( byte[] data ) throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    return( new Mgram( data ) );
  }

  /**
   * Returns a new mgram; the flag goes to the Mgram constructor unchanged.
   */
  public IMgram createMgram( boolean initialize )
  {
    return( new Mgram( initialize ) );
  }

  /**
   * Plain ack: not guaranteed, ack tracking 0, no transaction, tid 0.
   */
  public static IMgram buildAck( long tracking, long clientID, short err, int channel)
  {
    return( buildAck( tracking, clientID, err, false, 0, false, 0, channel ) );
  }

  /**
   * An ack that names no client (client id -1).
   */
  public static IMgram buildAck( long tracking, short err, int channel)
  {
    return( buildAck( tracking, -1L, err, false, 0, false, 0, channel ) );
  }

  /**
   * Same as the full overload but with client id -1.
   */
  public static IMgram buildAck( long msgTracking, short err, boolean guaranteed,
                                 long ackTracking, boolean txn, int tid, int channel)
  {
    return( buildAck( msgTracking, -1L, err, guaranteed, ackTracking, txn, tid, channel ) );
  }

  /**
   * Builds an ack from copies of the cached header bytes and a freshly built payload, then sets
   * only what varies: channel, message length, and the guaranteed and transaction flags.
   */
  public static IMgram buildAck( long msgTracking, long clientID, short err, boolean guaranteed,
                                 long ackTracking, boolean txn, int tid, int channel)
  {
    Mgram ack= null;

    ack= new Mgram( false );

    // For the static header and dynamic header, byte arrays are used
    // instead of objects. This is done to reduce the number of rogue
    // objects floating around in the heap at runtime.
    byte[] staticHeader= new byte[ m_ackStaticHeader.length ];
    // Each ack gets its own copy, so changing the channel or flags below never touches the shared
    // template.
    System.arraycopy( m_ackStaticHeader, 0, staticHeader, 0, m_ackStaticHeader.length );
    
    byte[] dynamicHeader= new byte[ m_ackDynamicHeader.length ];
    System.arraycopy( m_ackDynamicHeader, 0, dynamicHeader, 0, m_ackDynamicHeader.length );

    StaticHeader.setChannel( channel, staticHeader );
    ack.setStaticHeader( staticHeader );
    // The headers are attached as raw bytes rather than header objects, and the ack is not synced
    // here.
    ack.setDynamicHeaderCache( dynamicHeader );

    byte[] payload= AckPayload.createPayload( msgTracking, clientID, err,
					      guaranteed, ackTracking, txn, tid );
    // The length comes from the real payload: if createPayload returns 24 bytes, the copied header
    // says 24 instead of the template's 16.
    DefaultDynamicHeader.setMessageLength( payload.length, dynamicHeader );
    // The guaranteed and transaction flags are only ever switched on here; false leaves the
    // template's value as it was.
    if( guaranteed )
      StaticHeader.setGuarenteed( guaranteed, staticHeader );
    
    if( txn )
      StaticHeader.setTxn( txn, staticHeader );

    ack.setPayloadCache( payload );

    return( (IMgram) ack );
  }
  
  /**
   * Split-delivery ack with the same defaults as the short buildAck overload, plus the subject
   * tracking value.
   */
  public static IMgram buildSplitDeliveryAck( long tracking, long clientID, short err, int channel, short subjectTracking)
  {
    return( buildSplitDeliveryAck( tracking, clientID, err, false, 0, false, 0, channel, subjectTracking) );
  }

  /**
   * Same steps as buildAck, with the split-delivery header template and a payload that also
   * carries subjectTracking.
   */
  public static IMgram buildSplitDeliveryAck( long msgTracking, long clientID, short err, boolean guaranteed,
                                 long ackTracking, boolean txn, int tid, int channel, short subjectTracking)
  {
    Mgram ack= null;

    ack= new Mgram( false );

    // For the static header and dynamic header, byte arrays are used
    // instead of objects. This is done to reduce the number of rogue
    // objects floating around in the heap at runtime.
    byte[] staticHeader= new byte[ m_splitDeliveryAckStaticHeader.length ];
    System.arraycopy( m_splitDeliveryAckStaticHeader, 0, staticHeader, 0, m_splitDeliveryAckStaticHeader.length );
    
    byte[] dynamicHeader= new byte[ m_ackDynamicHeader.length ];
    System.arraycopy( m_ackDynamicHeader, 0, dynamicHeader, 0, m_ackDynamicHeader.length );

    StaticHeader.setChannel( channel, staticHeader );
    ack.setStaticHeader( staticHeader );
    ack.setDynamicHeaderCache( dynamicHeader );

    byte[] payload= AckPayload.createSplitDeliveryPayload( msgTracking, clientID, err,
					      guaranteed, ackTracking, txn, tid, subjectTracking );
    DefaultDynamicHeader.setMessageLength( payload.length, dynamicHeader );
    if( guaranteed )
      StaticHeader.setGuarenteed( guaranteed, staticHeader );
    
    if( txn )
      StaticHeader.setTxn( txn, staticHeader );

    ack.setPayloadCache( payload );

    return( (IMgram) ack );
  }
  
  /**
   * A normal ack whose type byte is then overwritten with 14; getPayloadObject maps type 14 to
   * AckPayload as well, so the payload format is the same.
   */
  public static IMgram buildQAck( long msgTracking, long clientID, short err,
                                  boolean guaranteed, long ackTracking, boolean txn, int tid, int channel)
  {
    IMgram ack= null;

    ack= buildAck( msgTracking, clientID, err, guaranteed, ackTracking, txn, tid, channel );
    ack.setType( (byte) 14 );

    return( ack );
  }
  
  /**
   * Build a WindowAck mgram.
   *
   * @param receiptTracking tracking for displaying that a message was
   * received
   * @param storageTracking tracking for denoting that a message was
   * stored
   * @param err 0 for success or non-zero value failure
   * @param guaranteed whether this mgram is a part of guaranteed send
   * @param ackTracking tracking number for the ack
   * @param txn whether this ack requests/joins a transaction
   * @param tid transaction id
   * @param channel the channel for the ack
   * @return a new WindowAck mgram
   */
  public static IMgram buildWindowAck( long receiptTracking,
                                       long storageTracking,
                                       short err,
                                       boolean guaranteed,
                                       long ackTracking,
                                       boolean txn,
                                       int tid,
                                       int channel)
  {
    // Same copy-then-patch steps as buildAck, using the window-ack header template and a payload
    // with separate receipt and storage tracking.
    Mgram ack= new Mgram( false );
    // For the static header and dynamic header, byte arrays are used
    // instead of objects. This is done to reduce the number of rogue
    // objects floating around in the heap at runtime.
    byte[] staticHeader= new byte[ m_windowAckStaticHeader.length ];
    System.arraycopy( m_windowAckStaticHeader, 0, staticHeader, 0, m_windowAckStaticHeader.length );
    
    byte[] dynamicHeader= new byte[ m_ackDynamicHeader.length ];
    System.arraycopy( m_ackDynamicHeader, 0, dynamicHeader, 0, m_ackDynamicHeader.length );

    StaticHeader.setChannel( channel, staticHeader );
    ack.setStaticHeader( staticHeader );
    ack.setDynamicHeaderCache( dynamicHeader );

    byte[] payload= AckPayload.createWindowAckPayload( receiptTracking,
                                                       storageTracking,
                                                       err,
						       guaranteed,
                                                       ackTracking,
                                                       txn,
                                                       tid );

    DefaultDynamicHeader.setMessageLength( payload.length, dynamicHeader );
    if( guaranteed )
      StaticHeader.setGuarenteed( guaranteed, staticHeader );
    
    if( txn )
      StaticHeader.setTxn( txn, staticHeader );

    ack.setPayloadCache( payload );

    return( (IMgram) ack );
  }

  /*
   * Build an empty ack list mgram.
   */
  public static IMgram buildAckList() 
  {
    // Returns an ack-list mgram with an empty AckListPayload; it is not synced, so callers fill
    // and sync it.
    Mgram result= new Mgram( false );
    result.setStaticHeader( StaticHeader.getDefaultByteArray() );
    result.setDynamicHeader( new DefaultDynamicHeader( result ) );
    result.setPayload( new AckListPayload( result ) );
    result.setType( (byte) 28 );    
    result.setPriority( (byte) 11 );
    return result;
  }


  /**
   * Build a queue get request mgram for the given subject.
   * 
   * @param secure whether the mgram should be secure or not
   * @param channel the channel for the mgram
   * @param receiveType the receive type
   * @param prefetchCount maximum number of messages requested
   * @param subject the subject this mgram requests
   * @param remoteGet whether this is a remote get
   * @return the queue get request mgram
   */
  public static IMgram buildQueueGetRequestMgram(boolean secure, int channel, short receiveType, int prefetchCount, ISubject subject, boolean remoteGet) 
  {
    // Starts from an mgram built with the initializing constructor, unlike the ack builders, which
    // attach cached bytes.
    Mgram qGetRequestMgram = new Mgram(true);

    qGetRequestMgram.setType((byte) 13); 
    qGetRequestMgram.setChannel(channel);
    qGetRequestMgram.setSubject(subject, 5); 
    // A remote get is given priority 10; otherwise the mgram keeps whatever priority it was built
    // with.
    if (remoteGet)
      qGetRequestMgram.setPriority((byte)10);
    // body: 
    //   receive type (short)
    //   prefetchCount (int)
    byte[] body = new byte[6];
    int p = 0;
    ArrayUtil.writeShort(body, p, receiveType); p += 2;
    ArrayUtil.writeInt(body, p, prefetchCount); 
    qGetRequestMgram.setBody(body);

    if ( secure )
      {
        /*
         * Without this the mgram is sync'ed at a later 
         * point without a MessageProtection being available.
         */
        qGetRequestMgram.setMgramSecure( null ); 
        /*
         * Be sure to set this regardless. Otherwise mgram
         * is treated as insecure.
         */
        qGetRequestMgram.setSecurityAttribute( (byte)0 );
      }
    
    // Synced after the body and any security marking are set.
    qGetRequestMgram.sync();
    return qGetRequestMgram;
  }

  public static IMgram buildQueueOpenRemoteReceiverMgram(boolean secure, int channel, ISubject subject, String msgSelector) 
  {
    // Route limit 1 and priority 10 are set on every open-remote-receiver request, remote or not.
    Mgram qOpenRemoteReceiverMgram = new Mgram(true);

    qOpenRemoteReceiverMgram.setType((byte) 30);
    qOpenRemoteReceiverMgram.setChannel(channel);
    qOpenRemoteReceiverMgram.setSubject(subject, 5);
    qOpenRemoteReceiverMgram.setRouteLimit(1);
    qOpenRemoteReceiverMgram.setPriority((byte)10);
    // body: the message selector as UTF, empty if none
    byte[] body = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
      {
        // A null selector is written as an empty string; an IOException is only printed, and the
        // body is whatever the stream holds.
        StreamUtil.writeUTF(msgSelector == null ? "" : msgSelector, baos);
      }
    catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    body = baos.toByteArray();
    qOpenRemoteReceiverMgram.setBody(body);

    if ( secure )
      {
        /*
         * Without this the mgram is sync'ed at a later 
         * point without a MessageProtection being available.
         */
        qOpenRemoteReceiverMgram.setMgramSecure( null ); 
        /*
         * Be sure to set this regardless. Otherwise mgram
         * is treated as insecure.
         */
        qOpenRemoteReceiverMgram.setSecurityAttribute( (byte)0 );
      }
    
    qOpenRemoteReceiverMgram.sync();
    return qOpenRemoteReceiverMgram;
  }
  
	public static IMgram buildQueueCloseRemoteReceiverMgram(boolean secure, int channel, ISubject subject, String msgSelector) 
	{
		// Same construction as the open request, but with type 31.
		Mgram qCloseRemoteReceiverMgram = new Mgram(true);

		qCloseRemoteReceiverMgram.setType((byte) 31);
		qCloseRemoteReceiverMgram.setChannel(channel);
		qCloseRemoteReceiverMgram.setSubject(subject, 5);
		qCloseRemoteReceiverMgram.setRouteLimit(1);
		qCloseRemoteReceiverMgram.setPriority((byte) 10);
		byte[] body = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
		  StreamUtil.writeUTF(msgSelector == null ? "" : msgSelector, baos);
		}
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
      body = baos.toByteArray();
      qCloseRemoteReceiverMgram.setBody(body);

      if ( secure )
      {
        /*
         * Without this the mgram is sync'ed at a later 
         * point without a MessageProtection being available.
         */
        qCloseRemoteReceiverMgram.setMgramSecure( null ); 
        /*
         * Be sure to set this regardless. Otherwise mgram
         * is treated as insecure.
         */
        qCloseRemoteReceiverMgram.setSecurityAttribute( (byte)0 );
      }
    
    qCloseRemoteReceiverMgram.sync();
    return qCloseRemoteReceiverMgram;
  }
  
  /**
   * Build a simple ping request mgram.
   *
   * @param payload the body of the ping
   * @param channel the channel for the ping
   * @return the ping mgram
   */
  public static IMgram buildPingRequest(byte[] payload, int channel) 
    {
      
      IMgram ping= null;
      try
      {
          // Cloning the synced template avoids rebuilding headers; only channel and body differ
          // per ping.
          ping= (IMgram) m_pingRequest.clone();
      }
      catch( CloneNotSupportedException e )
      {
          //This should never happen
      }

      ping.setChannel( channel );
      ping.setBody(payload);
      // The caller's payload array is set as the body as given.
      return( ping );
    }

    /**
     * Build a simple ping reply mgram.
     *
     * @param m the ping request mgram 
     * @return the ping mgram
     */
    public static IMgram buildPingReply(IMgram m)
    {
        IMgram ping= null;
        try
        {
            // Cloned from the reply template, then given the request's channel and raw body, so
            // the reply echoes exactly what the request carried.
            ping= (IMgram) m_pingReply.clone();
        }
        catch( CloneNotSupportedException e )
        {
            //This should never happen
        }
        ping.setChannel( m.getChannel() );        
        ping.setBody(m.getRawBody());
        return ping;
    }

/**
 * Build a simple disconnect request.
 *
 * @param channel the channel associated with the request.
 * @return the disconnect mgram
 */
  public static IMgram buildDisconnectRequest(int channel, boolean forceDisconnect)
    {
      // Priority 0, request type, reply format 0 and a one-byte body: 1 to force the disconnect, 0
      // otherwise.
      Mgram disconnect= new Mgram(true);
      disconnect.setType( (byte) 7 );
      disconnect.setPriority((byte) 0);
      disconnect.setRequestReplyType(Mgram.RRS_REQUEST);
      disconnect.setChannel(channel);
      disconnect.setReplyFormat( 0 );
      byte[] body = new byte[1];
      body[0] = (byte)(forceDisconnect ? 1 : 0);
      disconnect.setBody(body);
      //no sync here
      return disconnect;
    }

    /**
     * Build a flow control mgram.
     *
     * @param minPriority the minimum priority the client should exhibit.
     * @param channel the channel associated with the mgram
     * @return the flow control mgram
     */
    public static IMgram buildFlowControlMgram(byte minPriority, int channel)
    {
      // Built only from copies of the cached bytes, so no header or payload objects are created
      // per call.
      Mgram flowControl= new Mgram( false );

      // Copy the cached payload, dynamic header and static header bytes
      byte[] flowControlPayload= new byte[ m_flowControlPayload.length ];
      System.arraycopy( m_flowControlPayload, 0, flowControlPayload, 0, 
            m_flowControlPayload.length );

      byte[] flowControlDynamicHeader= 
        new byte[ m_flowControlDynamicHeader.length ];
      System.arraycopy( m_flowControlDynamicHeader, 0, flowControlDynamicHeader,
            0, m_flowControlDynamicHeader.length );

      byte[] flowControlStaticHeader= new byte[ m_flowControlStaticHeader.length ];
      System.arraycopy( m_flowControlStaticHeader, 0, flowControlStaticHeader,
            0, m_flowControlStaticHeader.length );

      //Write the min priority into the payload bytes
      FlowControlPayload.setMinPriority( minPriority, flowControlPayload);

      //Set the channel directly in the static header bytes
      StaticHeader.setChannel( channel, flowControlStaticHeader );

      //The mgram is not synced
      flowControl.setStaticHeader( flowControlStaticHeader );
      // Dynamic header and payload are attached as byte caches; the mgram is returned without
      // sync.
      flowControl.setDynamicHeaderCache( flowControlDynamicHeader );
      flowControl.setPayloadCache( flowControlPayload );
      return( flowControl );
    }

   /**
    * The three version builders set the same base fields; the longer overloads add the session
    * version and then the stream version and flags.
    */
   public static IMgram buildVersionMgram(int channel, byte version)
    {
      Mgram versionMgram = new Mgram(true);
      versionMgram.setType( (byte) 4 );
      versionMgram.setVersion(version);
      versionMgram.setChannel(channel);
      versionMgram.setPostV22();
      return versionMgram;
    }
   
   public static IMgram buildVersionMgram(int channel, byte version, byte sessionVer)
   {
     Mgram versionMgram = new Mgram(true);
     versionMgram.setType( (byte) 4 );
     versionMgram.setVersion(version);
     versionMgram.setChannel(channel);
     versionMgram.setPostV22();
     versionMgram.setSessionVer(sessionVer);
     return versionMgram;
   }
   
   public static IMgram buildVersionMgram(int channel, byte version, 
       byte sessionVer, byte streamVersion, byte streamFlags)
   {
     Mgram versionMgram = new Mgram(true);
     versionMgram.setType( (byte) 4 );
     versionMgram.setVersion(version);
     versionMgram.setChannel(channel);
     versionMgram.setPostV22();
     versionMgram.setSessionVer(sessionVer);
     versionMgram.setStreamVersion(streamVersion);
     versionMgram.setStreamFlags(streamFlags);
     return versionMgram;
   }

   /**
    * Connect mgram with send type; the payload array becomes the body as given.
    */
   public static IMgram buildConnectMgram(byte[] payload, int channel)
   {
      Mgram connectMgram = new Mgram(true);
      connectMgram.setType((byte) 1);
      connectMgram.setRequestReplyType(Mgram.RRS_SEND);
      connectMgram.setChannel(channel);
      connectMgram.setBody(payload);
      return connectMgram;
   }

  public static IMgram buildErrorMgram(int errcode, int errinfo, IMgram m, int channel)
  {
      
    // Error mgram with an ErrorPayload; code and info go through the error handle after the type
    // is set.
    Mgram error = new Mgram(false);
    error.setStaticHeader( StaticHeader.getDefaultByteArray() );
    error.setDynamicHeader( new DefaultDynamicHeader(error) );
    error.setPayload( new ErrorPayload(error) );
    // The source mgram's ID is copied only when a source is given and has one, so an error built
    // with null carries no ID.
    if (m != null && m.hasID())
      error.setID(m.getID());
    error.setType((byte) -1);
    error.setChannel(channel);
    error.getErrorHandle().setErrCode(errcode);
    error.getErrorHandle().setErrInfo(errinfo);
    return error;
  }

    /**
     * The transaction request builders all call buildGenericTxnRequest. Unless a builder passes
     * its own values, the defaults are no transaction id, lifespan -1, channel status -1 and no
     * channel id.
     */
    public static IMgram buildTxnRequest(boolean chained, int tid, 
        int tracking, long clientId, int channel)
    {
      return buildGenericTxnRequest(MgramConstants.TX_REQUEST_COMMIT_SUBTYPE, 
            false /* xonce */,
            chained, tid, 
            tracking, clientId, channel, null, -1, false, -1, null);
    }

    public static IMgram buildCommitTxnRequest(boolean xo, boolean chained, int tid, 
        int tracking, long clientId, int channel)
    {
      return buildGenericTxnRequest(MgramConstants.TX_REQUEST_COMMIT_SUBTYPE, 
            xo, /* xonce */
            chained, tid, 
            tracking, clientId, channel, null, -1, false, -1, null);
    }

    public static IMgram buildNoDupCommitTxnRequest(boolean xo, boolean chained, int tid, 
        int tracking, long clientId, int channel, String transactionId, long lifespan)
    {
      return buildGenericTxnRequest(MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE, 
            xo, /* xonce */
            chained, tid, 
            tracking, clientId, channel, transactionId, lifespan, false, -1, null);
    }
    
    public static IMgram buildNoDupChannelCommitTxnRequest(boolean xo, boolean chained, int tid, 
        int tracking, long clientId, int channel, String transactionId, long lifespan, int channelStatus, String channelID)
    {
      return buildGenericTxnRequest(MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE, 
            xo, /* xonce */
            chained, tid, 
            tracking, clientId, channel, transactionId, lifespan, true, channelStatus, channelID);
    }

    public IMgram buildNoDupChannelDeleteTxnRequest(boolean xo,int tracking, 
        long clientId, int channel, String transactionId, String channelID)
    {
      // Delete requests are non-chained with tid -1 and lifespan 0.
      return buildGenericTxnRequest(MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE, 
            xo, /* xonce */
            false, -1, 
            tracking, clientId, channel, transactionId, 0, true, -1, channelID);
    }
  
    public IMgram buildNoDupChannelUpdateTxnRequest(boolean xo,int tracking, 
        long clientId, int channel, String transactionId, long lifespan, int channelStatus,String  channelID)
    {
      return buildGenericTxnRequest(MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE, 
            xo, /* xonce */
            false, -1, 
            tracking, clientId, channel, transactionId, lifespan, true, channelStatus, channelID);
    }
    
    public static IMgram buildBeginTxnRequest(boolean xo, 
        int tracking, long clientId, int channel)
    {
      // Begin requests pass tid -1 because no transaction exists yet.
      return buildGenericTxnRequest(MgramConstants.TX_REQUEST_BEGIN_SUBTYPE, 
            xo, /* xonce */
            false, -1, /* always non-chained */
            tracking, clientId, channel, null, -1, false, -1, null);
    }

    public static IMgram buildAbortTxnRequest(boolean xo, boolean chained, int tid, 
        int tracking, long clientId, int channel)
    {
      return buildGenericTxnRequest(MgramConstants.TX_REQUEST_ABORT_SUBTYPE, 
            xo, /* xonce */
            chained, tid, 
            tracking, clientId, channel, null, -1, false, -1, null);
    }

    
  /**
   * Fills a TXNRequestPayload through its handle, then syncs so the handle fields reach the mgram;
   * the reply tracking value lets the sender match the reply to this request.
   */
  public static IMgram buildGenericTxnRequest(short typ, boolean xo, 
      boolean chained, int tid, int tracking, long clientId, int channel, String transactionId, long lifespan, boolean isChannel, int channelStatus, String channelID)
  {
    Mgram txnRequest= new Mgram( true );
    txnRequest.setType( (byte) 8 );
    txnRequest.setRequestReplyType(Mgram.RRS_SEND);
    txnRequest.setPriority((byte) 0);
    txnRequest.setChannel( channel );
    txnRequest.setPayload(new TXNRequestPayload(txnRequest));
    ITXNRequestHandle handle= txnRequest.getTXNRequestHandle(); 
    handle.setType( typ );
    handle.setXonce( xo );
    handle.setChained( chained );
    handle.setTID( tid );
    handle.setReplyTracking( tracking );
    handle.setClientId( clientId );
    handle.setTransactionId( transactionId );
    handle.setLifespan( lifespan );
    handle.setChannelState(channelStatus);
    handle.setChannelID(channelID);
    txnRequest.sync();
    return txnRequest;
  }

  /**
   * Builds an unsynced reply with a 10-byte body laid out as status, tracking, next tid.
   */
  public static IMgram buildTxnReply(short status, int nextTid, int tracking, int channel)
  {
    Mgram txnReply= new Mgram( true );
    txnReply.setType( (byte) 8 );
    txnReply.setRequestReplyType( Mgram.RRS_REPLY );
    txnReply.setPriority( (byte) 10 );
    txnReply.setChannel( channel );

    // Offsets: status at 0 to 1, tracking at 2 to 5, next tid at 6 to 9, filling all 10 bytes.
    byte[] body= new byte[TXN_REPLY_BODY_LENGTH];
    int p= 0;
    ArrayUtil.writeShort( body, p, status ); p+=2;
    ArrayUtil.writeInt( body, p, tracking ); p+=4;
    ArrayUtil.writeInt( body, p, nextTid ); p+=4;

    txnReply.setBody( body );
    return txnReply;

  }

  /**
   * Same type and reply settings as buildTxnReply, but the status is fixed at 13 and a long ttl
   * sits between tracking and next tid.
   */
  public static IMgram buildTxnActiveReply(long ttl, int nextTid, int tracking, int channel)
  {
    Mgram txnReply= new Mgram( true );
    txnReply.setType( (byte) 8 );
    txnReply.setRequestReplyType( Mgram.RRS_REPLY );
    txnReply.setPriority( (byte) 10 );
    txnReply.setChannel( channel );

    byte[] body= new byte[TXN_ACTIVE_REPLY_BODY_LENGTH];
    int p= 0;
    // Offsets: status at 0 to 1, tracking at 2 to 5, ttl at 6 to 13, next tid at 14 to 17.
    ArrayUtil.writeShort( body, p, (short) 13 ); p+=2;
    ArrayUtil.writeInt( body, p, tracking ); p+=4;
    ArrayUtil.writeLong( body, p, ttl ); p+=8;
    ArrayUtil.writeInt( body, p, nextTid ); p+=4;

    txnReply.setBody( body );
    return txnReply;

  }

  /**
   * Like buildGenericTxnRequest but with an extended payload that carries an operation code and an
   * XA transaction id; synced after the handle is filled.
   */
  public IMgram buildExtendedTxnRequest(boolean xo, boolean chained, int tid, 
      int tracking, long clientId, int channel,
      XidImpl xid, int op)
  {
    Mgram txnRequest= new Mgram( true );
    txnRequest.setType( (byte) 26 );
    txnRequest.setRequestReplyType(Mgram.RRS_SEND);
    txnRequest.setPriority((byte) 0);
    txnRequest.setChannel( channel );
    txnRequest.setPayload(new ExtendedTXNRequestPayload(txnRequest));
    IExtendedTXNRequestHandle handle= txnRequest.getExtendedTXNRequestHandle(); 
    handle.setOp( op );
    handle.setXonce( xo );
    handle.setChained( chained );
    handle.setTID( tid );
    handle.setReplyTracking( tracking );
    handle.setClientId( clientId );
    handle.setXid( xid );
    txnRequest.sync();
    return txnRequest;
  }

  public static IMgram buildGRConvertMgram(long code, long clientid, int channel, long token)
  {
    // The broker-only builders all work the same way: delegate when the broker creator loaded,
    // otherwise throw EAssertFailure rather than return null.
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildGRConvertMgram(code, clientid, channel, token);
      }
    else
      {
        throw new EAssertFailure("Cannot create GR convert mgram without broker");
      }
  }

  public IMgram buildFailoverStatusNotification(int state, String[] localURLs, String[] standbyURLs)
  {
    // Sent on channel 0 with route limit 1 and marked non-secure; the URL arrays are handed to the
    // payload handle as given.
    Mgram status= new Mgram( true );
    status.setType( (byte) 21 );
    status.setPriority( (byte) 10 );
    status.setChannel( 0 );
    status.setRouteLimit(1);
    status.setMgramNonSecure();
    status.setPayload(new FailoverStatusNotificationPayload(status));
    
    IFailoverStatusNotificationHandle handle= status.getFailoverStatusNotificationHandle();
    handle.setState(state);
    handle.setLocalURLs(localURLs);
    handle.setStandbyURLs(standbyURLs);
    
    status.sync();
    return status;
  }

  /**
   * Batch mgram whose payload starts with the given first mgram; returned unsynced.
   */
  public static IMgram buildBatchMgram (IMgram firstMgram)
  {
    Mgram result= new Mgram( false );
    result.setStaticHeader( StaticHeader.getDefaultByteArray() );
    result.setDynamicHeader( new DefaultDynamicHeader( result ) );
    BatchPayload bp=  new BatchPayload( result );
    result.setPayload( bp );
    result.setType( (byte) 27 );
    bp.setFirstMgram( firstMgram );
    
    return result;
  }
  
  /**
   * Same as buildBatchMgram but also records the transaction id in the batch payload.
   */
  public static IMgram buildTxnBatchMgram (IMgram firstMgram, int tid)
  {
    Mgram result= new Mgram( false );
    result.setStaticHeader( StaticHeader.getDefaultByteArray() );
    result.setDynamicHeader( new DefaultDynamicHeader( result ) );
    BatchPayload bp=  new BatchPayload( result );
    result.setPayload( bp );
    result.setType( (byte) 27 );
    bp.setFirstMgram( firstMgram );
    bp.setTid( tid );
    
    return result;
  }

  /**
   * Every operation-mgram builder below starts here, then writes its own fields into the payload
   * output stream and, where needed, adds inner mgrams that deliver and serialize later write
   * after a count.
   */
  public static IMgram buildOperationMgram (int operationType)
  {
    Mgram operation= new Mgram( true );
    operation.setType( (byte) 25 );
    operation.getOperationHandle().setOperationType( operationType );
    return operation;
  }

  /**
   * Non-secure IDR mgram with route limit 1 and subtype 3, carrying no lists; synced before
   * return.
   */
  public static IMgram buildIDRAckMgram()
  {
    Mgram m = new Mgram( true );
    m.setType( (byte) 23 );
    m.setPriority( (byte)12 );
    m.setRouteLimit( 1 );
    m.setMgramNonSecure();
    m.setPayload(new IDRPayload(m));
    IIDRHandle handle = m.getIDRHandle();
    handle.setSubType((byte)3); // ACK
  
    m.sync();
    return m;
  }
  
  /**
   * Always returns a list with exactly one synced IDR mgram whose more flag is false; subtype 1
   * for a request, 2 otherwise.
   */
  public static List buildIDRMgramList( boolean isRequest,
                                boolean needsResponseOnLast, boolean senderHasDoubt,
                                List dnrPubSub, List dnrPTP, 
                                List ugaPubSub, List ugaPTP, 
                                List preq, List prep )
    {
      Vector l = new Vector();
      byte subType = isRequest ? (byte)1 : (byte)2;
      Mgram m = new Mgram( true );
      m.setType( (byte) 23 );
      m.setPriority( (byte)12 );
      m.setRouteLimit( 1 );
      m.setMgramNonSecure();
      m.setPayload(new IDRPayload(m));
      IIDRHandle handle = m.getIDRHandle();
      handle.setSubType(subType); 
      handle.setMore( false );
      handle.setSenderHasDoubt( senderHasDoubt );
      handle.setResponseRequired( needsResponseOnLast );
      handle.setDNRPTP( dnrPTP );
      handle.setDNRPubSub( dnrPubSub );
      handle.setUGAPTP( ugaPTP );
      handle.setUGAPubSub( ugaPubSub );
      handle.setPREP( prep );
      handle.setPREQ( preq );

  
      m.sync();
      l.add( m );
      return l;
    }
  
  /**
   * Non-secure, route-limited mgram whose payload takes the given vector as its sync data; synced
   * before return.
   */
  public static IMgram buildConnectionSyncMgram( AutoVec v )
  {
    Mgram m = new Mgram( true );
    m.setType( (byte) 32 );
    m.setPriority( (byte)12 );
    m.setRouteLimit( 1 );
    m.setMgramNonSecure();
    m.setPayload(new ConnectionSyncPayload(m));
    IConnectionSyncHandle handle = m.getConnectionSyncHandle();
    handle.setConnectionSyncData( v );
  
    m.sync();
    return m;
  }
  
  /* begin the OperationMgram builders */
  public static IMgram buildFirstMessageNotification (long clientID)
  {
    // The notification, delivery-finished, last-message and restore-done builders each write only
    // the client id as a long into the operation payload; an IOException is printed and the mgram
    // is still returned.
    IMgram m = buildOperationMgram (1);
    try
    {
      m.getPayloadOutputStreamHandle().writeLong(clientID);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    return m;
  }
  
  public static IMgram buildDeliveryFinished (long clientID)
  {
    IMgram m = buildOperationMgram (21);
    try
    {
      m.getPayloadOutputStreamHandle().writeLong(clientID);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    return m;
  }
  
  public static IMgram buildLastMessageNotification (long clientID)
  {
    IMgram m = buildOperationMgram (2);
    try
    {
      m.getPayloadOutputStreamHandle().writeLong(clientID);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    return m;
  }
  
  /**
   * Writes the client id, adds msg as the only inner mgram, and copies its priority, discardable
   * flag and TTE so the wrapper is handled like the message it carries.
   */
  public static IMgram buildSingleTargetMessage (long clientID, IMgram msg)
  {
    IMgram m = buildOperationMgram (3);
    try
    {
      m.getPayloadOutputStreamHandle().writeLong(clientID);
      m.getOperationHandle().addMgram(msg);
      m.setPriority(msg.getPriority());
      m.setDiscardable(msg.isDiscardable());
      m.setTTE(msg.getTTE());
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    return m;
  }
/************************************************************************************************/
  public static IMgram buildRejectionAck (IMgram rejected, int errorCode, String errorMsg, int channel)
  {
    IMgram m = buildOperationMgram (30);
    // the channel is set so that code parsing the stream sees the right channel
    m.setChannel( channel );
    m.setPriority( (byte) 11 );
    // Fields are written in the order the reader must consume them: flag, optional UTF text, error
    // code.
    ObjectOutput oo = m.getPayloadOutputStreamHandle();
    try 
    {
      if ( errorMsg != null)
      {
        oo.writeBoolean( true );
        oo.writeUTF( errorMsg );
      }
      else
        oo.writeBoolean( false );
      
      oo.writeInt( errorCode );
      
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    m.getOperationHandle().addMgram(rejected);
    
    // A secure rejected mgram makes the wrapper secure with the same protection, and its public
    // security attributes are carried into the wrapper's attribute.
    if( rejected.isSecure() )
    {
      m.setMgramSecure( rejected.getMessageProtection() );
      try
      {
        m.setSecurityAttribute( SecurityLogic.AttribsFromPublic( (byte) 4, SecurityLogic.getPubAttr(rejected.getSecurity())) );
      }
      catch (ESecurityInvalidLogistics il)
      {
        // An invalid attribute combination is turned into an unchecked EAssertFailure, so the
        // builder never returns a half-secured wrapper.
        throw new EAssertFailure( il.getMessage() );        
      }
    }
    
    return m;
  }
  
/************************************************************************************************/
  public static IMgram buildDiagnosticOpMgram (short diagOp, int channel)
  {
    // The short diagnostic code is written as a four-byte int, so a reader must take an int, not a
    // short.
    IMgram m = buildOperationMgram (31);
    // the channel is set so that code parsing the stream sees the right channel
    m.setChannel( channel );
    m.setPriority( (byte) 11 );
    ObjectOutput oo = m.getPayloadOutputStreamHandle();
    try 
    {
      oo.writeInt( diagOp );
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    return m;
  }
/************************************************************************************************/

  
  public static IMgram buildLBSTargetMessage (IMgram m, boolean withLookup)
  {
    // Operation type 13 is used when withLookup is true, 14 otherwise.
    IMgram wrapper = buildOperationMgram (withLookup ? 13 : 14);
    wrapper.getPayloadOutputStreamHandle();
    
    // Copies route limit, priority, discardable flag, TTE and proxy recipients from the wrapped
    // mgram, so routing decisions on the wrapper match the inner one.
    wrapper.setRouteLimit( m.getRouteLimit() );
    wrapper.setPriority( m.getPriority() );
    wrapper.setDiscardable( m.isDiscardable() );
    wrapper.setTTE( m.getTTE() );
    wrapper.getBrokerHandle().setProxyRecipsTable(
      m.getBrokerHandle().getProxyRecipsTable());

    // The wrapper takes the inner mgram's guaranteed tracking number, and its protection when it
    // is secure, before the inner mgram is added.
    if( m.isGuarenteed() )
    {
      wrapper.setGuarenteed( m.getGuarenteedTrackingNum() );
    }
    
    if( m.isSecure() )
    {
      wrapper.setMgramSecure( m.getMessageProtection() );
      try
      {
        wrapper.setSecurityAttribute( SecurityLogic.AttribsFromPublic( (byte) 4, SecurityLogic.getPubAttr(m.getSecurity())) );
      }
      catch (ESecurityInvalidLogistics il)
      {
        throw new EAssertFailure( il.getMessage() );
      }
    }
    
    wrapper.getOperationHandle().addMgram(m);
    return wrapper;
  }

  // wraps a mgram whose guaranteed format has to be corrected for the receiver
  public static IMgram buildGuarFormatMgram (IMgram mgram)
  {
    IMgram wrapper = buildOperationMgram (25);
    
    if( ! mgram.isGuarenteed() )
    {
      wrapper.setReliable();
    }
    else
    {
      wrapper.setGuarenteed( mgram.getGuarenteedTrackingNum() );
    }
    
    wrapper.getOperationHandle().addMgram(mgram);
    return wrapper;
  }

  
  /**
   * Same attribute copying as the two-argument overload, but with a caller-chosen operation type
   * and a prefix of bodyLength bytes from body written into the payload before the inner mgram is
   * added.
   */
  public static IMgram buildLBSTargetMessage (IMgram m, int type, byte[] body, int bodyLength)
  {
    IMgram wrapper = buildOperationMgram (type);
    DataOutput out = wrapper.getPayloadOutputStreamHandle();
  
    wrapper.setRouteLimit( m.getRouteLimit() );
    wrapper.setPriority( m.getPriority() );
    wrapper.setDiscardable( m.isDiscardable() );
    wrapper.setTTE( m.getTTE() );
    wrapper.getBrokerHandle().setProxyRecipsTable(
      m.getBrokerHandle().getProxyRecipsTable());

    if( m.isGuarenteed() )
    {
      wrapper.setGuarenteed( m.getGuarenteedTrackingNum() );
    }
    
    if( m.isSecure() )
    {
      wrapper.setMgramSecure( m.getMessageProtection() );
      try
      {
        wrapper.setSecurityAttribute( SecurityLogic.AttribsFromPublic( (byte) 4, SecurityLogic.getPubAttr(m.getSecurity())) );
      }
      catch (ESecurityInvalidLogistics il)
      {
        throw new EAssertFailure( il.getMessage() );
      }
    }
    
    try
    {
      // Only body[0] to body[bodyLength-1] are written; an IOException is printed and the wrapper
      // is still returned.
      out.write( body, 0, bodyLength );
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    wrapper.getOperationHandle().addMgram(m);
    return wrapper;
  }
  
  public static IMgram buildDisconnectReply( int channel, boolean reject )
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildDisconnectReply(channel, reject);
      }
    else
      {
        throw new EAssertFailure("Cannot create DisconnectReply without broker");
      }
  }

  public static IMgram buildTxnEOFMarker()
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildTxnEOFMarker();
      }
    else
      {
        throw new EAssertFailure("Cannot create TxnEOFMarker without broker");
      }
  }

  public static IMgram buildTxnSavePointMarker()
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildTxnSavePointMarker();
      }
    else
      {
        throw new EAssertFailure("Cannot create TxnSavePointMarker without broker");
      }
  }

  /* end of OperationMgram builders */

  public static IMgram buildRemoteRestorePhasesDoneMgram (long clientID)
  {
    IMgram m = buildOperationMgram (20);
    try
    {
      m.getPayloadOutputStreamHandle().writeLong(clientID);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    return m;
  }

  public static IMgram buildResumeMgram (int channel, byte[] utfDestination, int utfLength, boolean routing)
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildResumeMgram(channel, utfDestination, utfLength, routing);
      }
    else
      {
        throw new EAssertFailure("Cannot create Resume without broker");
      }
  }

  public static IMgram buildBlockMgram (int channel, byte[] utfDestination, int utfLength, boolean routing)
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildBlockMgram(channel, utfDestination, utfLength, routing);
      }
    else
      {
        throw new EAssertFailure("Cannot create Block without broker");
      }
  }

  public final static IMgram buildPTPFlowControlMgram(int channel, String routing, ISubject subject, boolean isPubSub, byte subType) 
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildPTPFlowControlMgram(channel, routing, subject, isPubSub, subType);
      }
    else
      {
        throw new EAssertFailure("Cannot create PTPFLowControl without broker");
      }
  }

  public static IMgram buildNack (long tracking, int channel)
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildNack(tracking, channel);
      }
    else
      {
        throw new EAssertFailure("Cannot create Nack without broker");
      }
  }

  public static IMgram buildRouteRequest (int channel, int requestType, long requestTime, int infoCount, byte[] routeInfo)
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildRouteRequest(channel, requestType, requestTime, infoCount, routeInfo);
      }
    else
      {
        throw new EAssertFailure("Cannot create Route Request without broker");
      }
  }

  public static IMgram buildIBConvertMgram(long token, int channel)
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildIBConvertMgram(token, channel);
      }
    else
      {
        throw new EAssertFailure("Cannot create IB Convert without broker");
      }
  }

  public static IMgram buildStateEventMgram(IStateEvent event,
    boolean tteTTLConvert)
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildStateEventMgram(event, tteTTLConvert);
      }
    else
      {
        throw new EAssertFailure("Cannot create StateEvent without broker");
      }
  }

  public static IMgram buildDatabaseMgram(ISaverOp op)
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildDatabaseMgram(op);
      }
    else
      {
        throw new EAssertFailure("Cannot create DatabaseMgram without broker");
      }
  }

  public static IMgram buildReplicatedMgram(IMgram replicatedMgram, 
    boolean tteTTLConvert)
  {
    if (m_brokerMgramCreator != null)
      {
        return m_brokerMgramCreator.buildReplicatedMgram(replicatedMgram,
          tteTTLConvert);
      }
    else
      {
        throw new EAssertFailure("Cannot create ReplicatedMgram without broker");
      }
  }

  /**
   * Returns a new SidebandData on each call; nothing is cached.
   */
  public static ISidebandData buildSidebandData()
  {
    return new SidebandData();
  }

  /**
   * Chooses the payload class for a type byte. Types with no case here, and reply mgrams of types
   * 8 and 26, are offered to the broker creator and then fall back to DefaultPayload. For example,
   * type 8 on a request gives TXNRequestPayload, while type 8 on a reply goes on to the broker
   * lookup.
   */
  public static Payload getPayloadObject ( byte type, Mgram m)
  {
    Payload result;
    switch( type )
    {
      case 1:
        result= null;
        break;
      // Type 4 returns null at once, skipping both the broker lookup and the DefaultPayload
      // fallback; it is the only case that can return null.
      case 4:
          return null;
      case -1:
        result= new ErrorPayload( m );
        break;
      // All four ack-style type bytes used by the ack builders share AckPayload.
      case 3:
      case 14:
      case 33:
      case 36:
          result= new AckPayload( m );
        break;
      case 27:
        result= new BatchPayload( m );
        break;
      case 26:
        if( m.isReply() )
          result= null;
        else
          result= new ExtendedTXNRequestPayload( m );
        break;
      case 8:
        if( m.isReply() )
          result= null;
        else
          result= new TXNRequestPayload( m );
        break;
      case 28:
        result= new AckListPayload( m );
        break;    
      case 0:
        result= null;
        break;
      case 6:
        result= new FlowControlPayload( m );
        break;
      case 37:
        result= new PTPFlowControlPayload( m );
        break;
      case 23: 
          result= new IDRPayload( m );
          break;
      case 21: 
        result= new FailoverStatusNotificationPayload( m );
        break;
      case 32:
        result= new ConnectionSyncPayload( m );
        break;
      case 18:
      case 19:
        result= new QueueFlowControlPayload( m );
        break;
      case 20:
        result= new NackPayload( m );
        break;
      default: result= null;
    }
    // The broker creator is asked only when this class gave no payload, so the payloads chosen
    // above cannot be overridden by the broker.
    if (result == null && m_brokerMgramCreator != null)
      {
        result = m_brokerMgramCreator.getPayloadObject(type, m);
      }
    // DefaultPayload is the last resort, so every type except 4 gets a non-null payload.
    if (result == null)
      {
        result= new DefaultPayload( m );
      }
    return( result );
  }

  /**
   * The format version this converter reads and writes, matching the package name.
   */
  public byte  getVersion()
  {
    return( 26 );
  }


}
