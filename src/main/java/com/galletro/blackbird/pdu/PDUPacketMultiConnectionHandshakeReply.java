package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;
import com.galletro.blackbird.sys.SysInteractive;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
*    PDU reply to multi connection handshake request
*/
public final class PDUPacketMultiConnectionHandshakeReply extends PDUPacket {
//---------------------------------------
	// INSTANCE variables
	
	/** Outcome */
	private boolean status;

	/** Status descriptor */
	private String desc;

//---------------------------------------
	// CONSTRUCTORS
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REPLY with N0 values
	*/
	private PDUPacketMultiConnectionHandshakeReply(boolean status, String desc) {
		// Type code 15 marks a MULTI CONNECTION HANDSHAKE REPLY.
		super((short) 15);
		setStatus(status);
		setDesc(desc);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REPLY from stream
	*/
	private PDUPacketMultiConnectionHandshakeReply(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		super(header, in);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 15)
				throw new InternalError("MCONN HANDSHAKE REPLY packet being constructed from stream but header indicates otherwise");
		}
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REPLY interactively
	*/
	private PDUPacketMultiConnectionHandshakeReply(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		super(header, stdout, stdin);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 15)
				throw new InternalError("MCONN HANDSHAKE REPLY packet being constructed interactively but header indicates otherwise");
		}
	}
	
	/**
	*    Serialize MULTI CONNECTION HANDSHAKE REPLY PDU body to array of bytes
	*
	*    @param	out	Serialized data is written here
	*/
	final void serializeBody(DataOutputStream out)
		throws EIOException {
		try {		
			// A null description goes out as an empty string.
			String desc	= (this.desc == null ? "" : this.desc);
			// The prefix covers the status byte, the UTF length and the UTF-encoded description
			// bytes. For "ok" it is 7 - 2 = 5.
			out.writeShort(getBodyWireSize() - 2);
			out.writeBoolean(this.status);
			out.writeUTF(desc);
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Deserialize MULTI CONNECTION HANDSHAKE REPLY PDU body from byte array
	*/
	final void deserializeBody(DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		try {		
			// The 2-byte length must be present before it is read. Otherwise this reports
			// insufficient data.
			if (in.available() < 2) throw new EIOInsufficientDataException();
			short len = in.readShort();
			// The whole announced body must be present before the status and description are read.
			if (in.available() < len) throw new EIOInsufficientDataException(len - in.available());
			setStatus(in.readBoolean());
			setDesc(in.readUTF());
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Construct MULTI CONNECTION HANDSHAKE REPLY PDU body interactively
	*    If unable to construct the body, an exception is thrown
	*/
	final void deserializeBody(PrintStream op, BufferedReader in)
		throws IOException {
		// The defaults, success and "ok", describe a successful handshake.
		setStatus(SysInteractive.ask("Success (true/false)", op, in, true));
		setDesc(SysInteractive.ask("Status desc", op, in, "ok"));
	}
	
	/**
	*    Clone MULTI CONNECTION HANDSHAKE REPLY body into target
	*/
	final void cloneBody(PDUPacket o) {
	}
	
	/**
	*    @return	Size of MULTI CONNECTION HANDSHAKE REPLY PDU body in serialized form in B 
	*/
	final int getBodyWireSize() {
		// 3 is the 2-byte prefix plus the 1-byte status. Then come the 2-byte UTF length and the
		// UTF-encoded description bytes.
		return 3 + (2 + (desc == null ? 0 : utfLength(desc)));
	}
	
	final String bodyToString() {
		return "{" + status + ", '" + desc + "'}";
	}
	
	//---------------------------------------
	// MUTATORS
	
	/**
	*    Sets the status
	* 
	*	 @param	status	The status
	*/
	public final void setStatus(boolean status) {
		this.status = status;
	}

//---------------------------------------
	// FACTORY METHODS

	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REPLY with N0 values
	*/
	public static PDUPacketMultiConnectionHandshakeReply create(boolean status, String desc) {
		return new PDUPacketMultiConnectionHandshakeReply(status, desc);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REPLY from stream
	*/
	static PDUPacketMultiConnectionHandshakeReply create(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		return new PDUPacketMultiConnectionHandshakeReply(header, in);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REPLY interactively
	*/
	static PDUPacketMultiConnectionHandshakeReply create(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		return new PDUPacketMultiConnectionHandshakeReply(header, stdout, stdin);
	}
	
//---------------------------------------
	// ACCESSORS
	
	/**
	*    @return	status
	*/
	public final boolean getStatus() {
		return this.status;
	}
		
	/**
	*    Sets the status descriptor
	*/
	public final void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	*    Gets status descriptor
	*/
	public final String getDesc() {
		return this.desc;
	}	
}
