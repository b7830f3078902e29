/*
 * Builds and parses version 24 mgrams. A static block prepares five template mgrams: two acks, a
 * ping request, a ping reply and a flow control mgram. Some builders clone a template, set
 * per-call fields such as channel, tracking or body, and call sync last; others build a fresh
 * Mgram the same way. Stream parsing goes to Mgram.createMgram with the security objects and
 * TTE/TTL flag stored by initializeConverter, so that method should run first. getPayloadObject
 * maps a type byte to a payload class, and the transaction begin, commit and abort builders throw
 * EAssertFailure.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.msg.IAckHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.IMgramStatusListener;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;
import progress.message.zclient.prAccessor;

public class MgramCreator implements IMgramConverter {
	/**
	 * Templates shared by every instance, built once in the static block; builders return clones
	 * of them and never these objects themselves.
	 */
	private static Mgram				m_ackMgram						= null;
	private static Mgram				m_guarAckMgram						= null;
	private static Mgram				m_pingRequest						= null;
	private static Mgram				m_pingReply						= null;
	private static Mgram				m_flowControl					= null;

	/**
	 * Two bytes chained flag, four tracking, four transaction id and eight client id: 2 + 4 + 4 +
	 * 8 = 18.
	 */
	private static int				TXN_REQUEST_BODY_LENGTH = 18;

	private byte[]					m_buffer						= null;
	private ISecureInputStream 		m_sis							= null;
	private ClientSecurityContext	m_csc							= null;
	private IMessageProtection 		m_mp							= null;
	private IMgramStatusListener 	m_listener						= null;
	/**
	 * Stays false unless the TTE_TTL_CONVERT property is present; passed on to every stream parse.
	 */
	private boolean 				m_isTTEttlConvert				= false;

	static {
		// initialize the static pre-canned responses
		m_ackMgram = new Mgram(false);
		// Mgram(false) is followed by explicit parts here: a static header, then a dynamic header
		// and a payload both bound to this mgram, then type and priority, with sync called only
		// after everything is set.
		m_ackMgram.setStaticHeader(new StaticHeader());
		m_ackMgram.setDynamicHeader(new DefaultDynamicHeader(m_ackMgram));
		m_ackMgram.setPayload(new AckPayload(m_ackMgram));
		m_ackMgram.setType((byte)3);
		m_ackMgram.setPriority((byte)11);
		m_ackMgram.sync();

		m_guarAckMgram = new Mgram(false);
		m_guarAckMgram.setStaticHeader(new StaticHeader());
		m_guarAckMgram.setDynamicHeader(new DefaultDynamicHeader(m_guarAckMgram));
		m_guarAckMgram.setPayload(new AckPayload(m_guarAckMgram));
		// Starts with connection tracking 0; buildAck and buildQAck overwrite it with the caller's
		// value.
		m_guarAckMgram.setGuarenteed(0L);	
		m_guarAckMgram.setType((byte)3);
		m_guarAckMgram.setPriority((byte)11);
		m_guarAckMgram.sync();
		
		m_pingRequest = new Mgram(false);
		m_pingRequest.setStaticHeader(new StaticHeader());
		m_pingRequest.setDynamicHeader(new DefaultDynamicHeader(m_pingRequest));
		DefaultPayload payload		= new DefaultPayload(m_pingRequest);
		// Ping payloads carry no reply-to address.
		payload.setReplyToAddressFormat(Mgram.AF_NONE);
		m_pingRequest.setPayload(payload);
		m_pingRequest.setType((byte)0);
		m_pingRequest.setPriority((byte)12);	
		m_pingRequest.setRequestReplyType(Mgram.RRS_REQUEST);    // request ...
		m_pingRequest.sync();

		m_pingReply = new Mgram(false);
		m_pingReply.setStaticHeader(new StaticHeader());
		m_pingReply.setDynamicHeader(new DefaultDynamicHeader(m_pingReply));
		DefaultPayload payload1		= new DefaultPayload(m_pingReply);
		payload1.setReplyToAddressFormat(Mgram.AF_NONE);
		m_pingReply.setPayload(payload1);
		m_pingReply.setType((byte)0);
		m_pingReply.setPriority((byte)12);	
		m_pingReply.setRequestReplyType(Mgram.RRS_REPLY);    // ping reply ...
		m_pingReply.sync();

		m_flowControl = new Mgram(false);
		m_flowControl.setStaticHeader(new StaticHeader());
		m_flowControl.setDynamicHeader(new DefaultDynamicHeader(m_flowControl));
		// Using FlowControlPayload lets buildFlowControlMgram set the minimum priority through
		// getFlowControlHandle.
		m_flowControl.setPayload(new FlowControlPayload(m_flowControl));
		m_flowControl.setType((byte)6);
		m_flowControl.setPriority((byte)12);	
		m_flowControl.setRequestReplyType(Mgram.RRS_SEND);
		m_flowControl.sync();
	}

	/**
	 * Initializes this converter from a set of properties.
	 */
	public void initializeConverter(Hashtable properties) {
		// Hashtable.get gives null for a missing key, and these values are passed unchecked to
		// Mgram.createMgram.
		m_csc 		= (ClientSecurityContext)properties.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
		m_sis 		= (ISecureInputStream)properties.get(MgramConstants.SECURE_INPUT_STREAM);
	    	m_mp 		= (IMessageProtection)properties.get(MgramConstants.MESSAGE_PROTECTION);
	    	m_listener 	= (IMgramStatusListener)properties.get(MgramConstants.MGRAM_STATUS_LISTENER);

		// sniff a property off and look for m_isTTEttlConvert
		Boolean tteTTL		= (Boolean)properties.get(MgramConstants.TTE_TTL_CONVERT);
		
		// Only an explicit Boolean changes the flag; a missing property leaves it as it was.
		if (tteTTL != null)
			m_isTTEttlConvert = tteTTL.booleanValue();
	}

	public IMgram createMgram(InputStream is) throws IOException, 
												     	EMgramVersionMismatch, 
												     	EMgramFormatError {
		// Parsing needs the security objects and the TTE/TTL flag stored by initializeConverter;
		// before that call they are still null and false.
		return(Mgram.createMgram(is, m_buffer, m_sis, m_mp, m_csc, m_isTTEttlConvert));
	}

	public IMgram createMgram(byte version, InputStream is) throws IOException, 
												     EMgramVersionMismatch, 
												     EMgramFormatError {
		return(null);
	}

	public void secureDeliver(IMgram m, 
							int key,
							ClientSecurityContext csc, 
						       	OutputStream os, 
						       	MgramDeliveryContext deliveryContext) throws IOException {}

	public void deliver(IMgram m, 
							int key, 
						       	OutputStream os, 
						       	MgramDeliveryContext deliveryContext) throws IOException {}

	public void deliver(IMgram m,  
					       	OutputStream os) throws IOException {}

	public IMgram unserialize(InputStream di) {
		return(null);
	}		
		
	public IMgram unserialize(InputStream di, boolean tteTTLConvert) {
		return(null);
	}			
	
	public void writeMgramToStreamNonSecure(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException {
	}
	
	public void serialize(OutputStream os, IMgram m, boolean tteTTLConvert) throws IOException {
	}

	/**
	 * Creates an mgram from a byte array.
	 *
	 * @param data bytes which give us the mgram
	 *
	 * @return IMgram
	 */
	public IMgram createMgram(byte[] data) throws IOException, EMgramVersionMismatch, EMgramFormatError {
		return(new Mgram(data));
	}

	public IMgram createMgram(boolean initialize) {
		return(new Mgram(initialize));
	}	
	
	/**
	 * Build a vanilla ACK
	 *
	 * @param ackTracking long
	 * @param clientID long
	 * @param err short
	 * @param channelNumber int
	 *
	 * @return IMgram
	 */
	public static IMgram buildAck(long ackTracking, 
				      long clientID, 
				      short err,
				      int channelNumber) {
		// Non-guaranteed, non-transacted ack; the zero connection tracking and tid are ignored
		// because their flags are false.
		return(buildAck(ackTracking, clientID, err, false, 0, false, 0, channelNumber));
	}
	
	public static IMgram buildAck(long ackTracking, 
				              long clientID, 
				              short err,
				              boolean guaranteed,
				              long connectionTracking,
				              boolean txn,
				              int tid,
				              int channelNumber) {
		IMgram 	result 	= null;
		
		// The guaranteed flag chooses which template is cloned.
		if (guaranteed) {
			try {
				result = (IMgram)m_guarAckMgram.clone();
			}
			catch(CloneNotSupportedException cnse) {}
		}
		else {
			try {
				result 	= (IMgram)m_ackMgram.clone();
			}			
			catch(CloneNotSupportedException cnse) {}	
		}
				
		// Channel and the fields below are set on the clone, not on the template.
		result.setChannel(channelNumber);

		if (guaranteed)	{
			// Replaces the template's zero connection tracking.
			result.setGuarenteed(connectionTracking);
		}
			
		// The tid argument is used only when txn is true.
		if (txn) result.setTxn(tid);
		
		// Ack fields go through the payload's handle, and sync runs after every setter, the same
		// order each builder keeps.
		IAckHandle h = result.getAckHandle();
		h.setTrackingNumber(ackTracking);
		h.setErr(err);
		h.setClientID(clientID);
		result.sync();

		return(result);
	}	

	/**
	 * Same as buildAck but not static, and the clone's type is changed to 14; getPayloadObject
	 * also gives type 14 an AckPayload, so such mgrams have the same ack handle.
	 */
	public IMgram buildQAck(long ackTracking, 
				      long clientID, 
				      short err,
				      boolean guaranteed,       // if not then ignore following 
				      long connectionTracking,
				      boolean txn,              // if not then ignore next following
				      int tid,
				      int channelNumber) {
		IMgram 	result 	= null;
		
		if (guaranteed) {
			try {
				result = (IMgram)m_guarAckMgram.clone();
			}
			catch(CloneNotSupportedException cnse) {}
		}
		else {
			try {
				result 	= (IMgram)m_ackMgram.clone();
			}			
			catch(CloneNotSupportedException cnse) {}
		}
		
		// Type is set before the other fields, replacing the template's type 3.
		result.setType((byte)14);
		result.setChannel(channelNumber);
		
		if (guaranteed) result.setGuarenteed(connectionTracking);
		if (txn) result.setTxn(tid);

		IAckHandle h = result.getAckHandle();		
		h.setTrackingNumber(ackTracking);
		h.setErr(err);
		h.setClientID(clientID);
		result.sync();

		return(result);
	}	
	
	/**
	 * Clones the ping request, then sets the channel and the caller's userData as body before
	 * sync.
	 */
	public IMgram buildPingRequest(byte[] userData, int channelNumber) {
		IMgram result	= null;
		
		// perform a copy of the ping request
		try {
			result = (IMgram)m_pingRequest.clone();
		}
		catch(CloneNotSupportedException cnse) {
			// not going to happen here!
		}
		
		result.setChannel(channelNumber);
		
		// add in the user data
		result.setBody(userData);
		result.sync();
		
		return(result);
	}

	/**
	 * Echoes the request's channel and raw body, so the sender gets its own user data back.
	 * Example: a request on channel 5 with body {1, 2} yields a reply on channel 5 with body {1,
	 * 2}.
	 */
	public IMgram buildPingReply(IMgram m) {
		IMgram result	= null;
		
		// perform a copy of the ping reply
		try {
			result = (IMgram)m_pingReply.clone();
		}
		catch(CloneNotSupportedException cnse) {
			// not going to happen here!
		}

		result.setChannel(m.getChannel());
		
		// add in the user data
		result.setBody(m.getRawBody());
		result.sync();		
		
		return(result);
	}

	public IMgram buildDisconnectRequest(int channelNumber, boolean deleteRoutes) {
		// Built fresh with Mgram(true) instead of from a template.
		Mgram result 	= new Mgram(true);
		result.setType((byte)7);
   		result.setPriority((byte)0);
		result.setRequestReplyType(Mgram.RRS_REQUEST);
		result.setChannel(channelNumber);
		result.setReplyToAddressFormat(Mgram.AF_NONE);

		byte[] body = new byte[1];		
		// One-byte body: 1 when routes are to be deleted, otherwise 0.
		body[0] = (deleteRoutes) ? (byte)1 : (byte)0;
		result.setBody(body);   
		result.sync();

		return(result);
	}		

	public IMgram buildFlowControlMgram(byte minPriority, int channel) {
		IMgram 	result 	= null;
		
		try {
			// Only the minimum priority and channel differ from the flow control template.
			result = (IMgram)m_flowControl.clone();
		}			
		catch(CloneNotSupportedException cnse) {}
				
		result.getFlowControlHandle().setMinPriority(minPriority);
		result.setChannel(channel);
		result.sync();

		return(result);
	}
	
	/**
	 * Carries only type 4, the version, the channel and the post-v22 mark, with no body;
	 * getPayloadObject returns null for type 4, so such mgrams get no payload object there.
	 */
	public IMgram buildVersionMgram(int channelNumber, byte currentVersion) {
		Mgram result = new Mgram(true);
	
		result.setType((byte)4);
		result.setVersion(currentVersion);
		result.setChannel(channelNumber);
		result.setPostV22();
		result.sync();

		return(result);
	}	
	
	public IMgram buildVersionMgram(int channelNumber, byte currentVersion, byte sessionVersion) {
		Mgram result = new Mgram(true);
	
		result.setType((byte)4);
		result.setVersion(currentVersion);
		result.setChannel(channelNumber);
		result.setPostV22();
		// Same as the two-argument overload plus the session version, set before sync.
		result.setSessionVer(sessionVersion);
		result.sync();

		return(result);
	}
	
	/**
	 * The caller's bytes become the body unchanged, sent with type 1 and RRS_SEND.
	 */
	public IMgram buildConnectMgram(byte[] payload, int channelNumber) {
		Mgram result = new Mgram(true);

		result.setType((byte)1);
		result.setRequestReplyType(Mgram.RRS_SEND);
		result.setChannel(channelNumber);
		result.setBody(payload);
		result.sync();

		return(result);
	}

	public IMgram buildErrorMgram(int errcode, int errinfo, IMgram m, int channelNumber) {
		// Built from parts on each call rather than cloned, with an ErrorPayload matching what
		// getPayloadObject gives type -1.
		Mgram result = new Mgram(false);
		result.setStaticHeader(new StaticHeader());
		result.setDynamicHeader(new DefaultDynamicHeader(result));
		result.setPayload(new ErrorPayload(result));
		
		// The ID is copied only when m is non-null and has one; otherwise no ID is set here.
		if (m != null) {
			if (m.hasID()) {
				result.setID(m.getID());
			}
		}
		
		result.setType((byte)-1);
		result.setChannel(channelNumber);

		// Code and info are written through the payload's handle before sync.
		IErrorHandle h = result.getErrorHandle();
		h.setErrCode(errcode);
		h.setErrInfo(errinfo);	
		result.sync();	

		return(result);
	}
	
	/**
	 * Not supported by this mgram version.
	 *
	 * @exception EAssertFailure always
	 */
	public IMgram buildCommitTxnRequest(boolean xo, 
													boolean chained, 
													int tid, 
													int tracking, 
													long clientId, 
													int channelNumber) {
		// Each unsupported builder ignores its arguments and throws before any mgram is made.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public IMgram buildNoDupCommitTxnRequest(boolean xo, 
													boolean chained, 
													int tid, 
													int tracking, 
													long clientId, 
													int channelNumber,
													String transactionId,
													long lifespan) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public IMgram buildNoDupChannelCommitTxnRequest(boolean xo, 
													boolean chained, 
													int tid, 
													int tracking, 
													long clientId, 
													int channelNumber,
													String transactionId,
													long lifespan,
													int channelStatus,
													String channelID) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Not supported by this mgram version.
	 *
	 * @exception EAssertFailure always
	 */
	public IMgram buildBeginTxnRequest(boolean xo, 
										  		   int tracking, 
										  		   long clientId, 
											  	   int channelNumber) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Not supported by this mgram version.
	 *
	 * @exception EAssertFailure always
	 */
	 public IMgram buildAbortTxnRequest(boolean xo, 
											    		    boolean chained, 
												    		int tid, 
														    int tracking, 
														    long clientId, 
														    int channelNumber) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Builds a transaction request whose body holds the chained flag,
	 * tracking number, transaction id and client id.
	 */
	public IMgram buildTxnRequest(boolean chained, 
											  		int tid, 
											  		int tracking, 
											  		long clientId, 
											  		int channelNumber) {
		// Unlike the unsupported transaction builders, this one builds a fresh type 8 mgram with
		// an 18-byte body.
		Mgram result = new Mgram(true);

		result.setType((byte)8);
		result.setRequestReplyType(Mgram.RRS_SEND);
		result.setPriority((byte)0);
		result.setChannel(channelNumber);

		byte[] body 	= new byte[TXN_REQUEST_BODY_LENGTH];
		int p			= 0;
		ArrayUtil.writeShort(body, p, (short)((chained)?1:0));
		p += 2;
		// Tracking is written before tid, the reverse of the parameter order. Example: chained
		// true, tid 7, tracking 5, clientId 9 fills bytes 0-1 with 1, 2-5 with 5, 6-9 with 7 and
		// 10-17 with 9.
		ArrayUtil.writeInt(body, p, tracking);
		p += 4;
		ArrayUtil.writeInt(body, p, tid);
		p += 4;
		ArrayUtil.writeLong(body, p, clientId);

		result.setBody(body);
		result.sync();

		return(result);
	}
	
	/**
	 * Maps a type byte to a new payload object for m: -1 error, 3 and 14 ack, 20 nack, 6 flow
	 * control, 18 and 19 queue flow control. Any other type, for example 5, falls through to
	 * DefaultPayload.
	 */
	public static Payload getPayloadObject(byte type, Mgram m) {
		Payload result	= null;
		
		switch(type) {
			case -1 :
				result = new ErrorPayload(m);
				break;
				
			case 3 :
			case 14 :
				result = new AckPayload(m);
				break;
				
			case 20 :
				result = new NackPayload(m);
				break;			

			case 4 :
				// Returns at once so type 4 skips the DefaultPayload fallback and gets no payload.
				return(null);

			case 6 :
				result = new FlowControlPayload(m);
				break;

			case 18 :
			case 19 :	
				result = new QueueFlowControlPayload(m);
				break;
		}
		
		if (result == null) {
			result = new DefaultPayload(m);
		}
		
		return(result);
	}
	
	/**
	 * Always 24; this converter does not read the version from any mgram.
	 */
	public byte getVersion() {
		return(24);
	}
}
