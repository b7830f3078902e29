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
*    PDU request to set up multi connection physical manager
*/
public final class PDUPacketMultiConnectionHandshakeRequest extends PDUPacket {
//---------------------------------------
	// INSTANCE variables
	
	/** Handshake ID */
	private String id;

//---------------------------------------
	// CONSTRUCTORS
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REQUEST with N0 values
	*/
	private PDUPacketMultiConnectionHandshakeRequest(String id) {
		// Type code 14 marks a MULTI CONNECTION HANDSHAKE REQUEST.
		super((short) 14);
		setId(id);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REQUEST from stream
	*/
	private PDUPacketMultiConnectionHandshakeRequest(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		super(header, in);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 14)
				throw new InternalError("MCONN HANDSHAKE REQUEST packet being constructed from stream but header indicates otherwise");
		}
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REQUEST interactively
	*/
	private PDUPacketMultiConnectionHandshakeRequest(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		super(header, stdout, stdin);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 14)
				throw new InternalError("MCONN HANDSHAKE REQUEST packet being constructed interactively but header indicates otherwise");
		}
	}
	
	/**
	*    Serialize MULTI CONNECTION HANDSHAKE REQUEST PDU body to array of bytes
	*
	*    @param	out	Serialized data is written here
	*/
	final void serializeBody(DataOutputStream out)
		throws EIOException {
		try {		
			// A null id goes out as an empty string.
			String id	= (this.id == null ? "" : this.id);
			// The prefix covers the UTF length and the UTF-encoded id bytes. For "abc" it is 5.
			out.writeShort(getBodyWireSize() - 2);
			out.writeUTF(id);
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Deserialize MULTI CONNECTION HANDSHAKE REQUEST PDU body from byte array
	*/
	final void deserializeBody(DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		try {		
			// The 2-byte length must be present before it is read. Otherwise this reports
			// insufficient data.
			if (in.available() < 2) throw new EIOInsufficientDataException();
			short len = in.readShort();
			// All announced id bytes must be present before readUTF. The exception carries the
			// shortfall.
			if (in.available() < len) throw new EIOInsufficientDataException(len - in.available());
			setId(in.readUTF());
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Construct MULTI CONNECTION HANDSHAKE REQUEST PDU body interactively
	*    If unable to construct the body, an exception is thrown
	*/
	final void deserializeBody(PrintStream op, BufferedReader in)
		throws IOException {
		// The default id is the empty string.
		setId(SysInteractive.ask("ID", op, in, ""));
	}
	
	/**
	*    Clone MULTI CONNECTION HANDSHAKE REQUEST body into target
	*/
	final void cloneBody(PDUPacket o) {
	}
	
	/**
	*    @return	Size of MULTI CONNECTION HANDSHAKE REQUEST PDU body in serialized form in B 
	*/
	final int getBodyWireSize() {
		// A 2-byte prefix, a 2-byte UTF length and the UTF-encoded id bytes. For example, "abc"
		// gives 7.
		return 2 + 2 + (id == null ? 0 : utfLength(id));
	}
	
	final String bodyToString() {
		return "[" + id + "]";
	}
	
//---------------------------------------
	// FACTORY METHODS

	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REQUEST with N0 values
	*/
	public static PDUPacketMultiConnectionHandshakeRequest create(String id) {
		return new PDUPacketMultiConnectionHandshakeRequest(id);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REQUEST from stream
	*/
	static PDUPacketMultiConnectionHandshakeRequest create(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		return new PDUPacketMultiConnectionHandshakeRequest(header, in);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION HANDSHAKE REQUEST interactively
	*/
	static PDUPacketMultiConnectionHandshakeRequest create(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		return new PDUPacketMultiConnectionHandshakeRequest(header, stdout, stdin);
	}
	
//---------------------------------------
	// ACCESSORS
	
	public final void setId(String id) {
		this.id = id;
	}
	
	public final String getId() {
		return this.id;
	}
}
