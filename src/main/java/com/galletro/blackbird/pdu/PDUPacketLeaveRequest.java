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
*    PDU request to leave a topic
*/
public final class PDUPacketLeaveRequest extends PDUPacketRequest {//---------------------------------------
	// INSTANCE variables

	/** Topic to leave */
	private String topic;

//---------------------------------------
	// CONSTRUCTORS
	
	/**
	*    Construct PDU for LEAVE REQUEST with N0 values
	*/
	private PDUPacketLeaveRequest(String topic) {
		// Type code 9 marks a LEAVE REQUEST. The class is set after the parent constructor, as for
		// JOIN.
		super((short) 9);
		setTopic(topic);
		getHeader().setClazz((short) 3);
	}
	
	/**
	*    Construct PDU for LEAVE REQUEST from stream
	*/
	private PDUPacketLeaveRequest(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		super(header, in);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 9)
				throw new InternalError("LEAVE packet being constructed from stream but header indicates otherwise");
		}
	}
	
	/**
	*    Construct PDU for LEAVE REQUEST interactively
	*/
	private PDUPacketLeaveRequest(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		super(header, stdout, stdin);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 9)
				throw new InternalError("LEAVE packet being constructed interactively but header indicates otherwise");
		}
	}
	
	/**
	*    Serialize LEAVE REQUEST PDU body to array of bytes
	*
	*    @param	out	Serialized data is written here
	*/
	final void serializeBody(DataOutputStream out)
		throws EIOException {
		super.serializeBody(out);
		try {		
			// A null topic goes out as an empty string, so the receiver reads back "" and not
			// null.
			String topic	= (this.topic == null ? "" : this.topic);
			// The length prefix covers the UTF length and the UTF-encoded topic bytes but not
			// itself. For "chat" it is 6.
			out.writeShort(getBodyWireSize() - super.getBodyWireSize() - 2);
			out.writeUTF(topic);
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Deserialize LEAVE REQUEST PDU body from byte array
	*/
	final void deserializeBody(DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		super.deserializeBody(in);
		try {		
			// The 2-byte length must be present before it is read. Otherwise this reports
			// insufficient data.
			if (in.available() < 2) throw new EIOInsufficientDataException();
			short len = in.readShort();
			// All announced topic bytes must be present before readUTF. The exception carries the
			// shortfall.
			if (in.available() < len) throw new EIOInsufficientDataException(len - in.available());
			setTopic(in.readUTF());
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Construct LEAVE REQUEST PDU body interactively
	*    If unable to construct the body, an exception is thrown
	*/
	final void deserializeBody(PrintStream op, BufferedReader in)
		throws IOException {
		super.deserializeBody(op, in);
		setTopic(SysInteractive.ask("Topic to leave", op, in, null));
	}
	
	/**
	*    Clone LEAVE REQUEST body into target
	*/
	final void cloneBody(PDUPacket o) {
	}
	
	/**
	*    @return	Size of LEAVE REQUEST PDU body in serialized form in B 
	*/
	final int getBodyWireSize() {
		// Parent body, then a 2-byte prefix, a 2-byte UTF length and the UTF-encoded topic bytes.
		// For example, "chat" adds 8.
		return super.getBodyWireSize() + 2 + 2 + (topic == null ? 0 : utfLength(topic));
	}
	
	final String bodyToString() {
		return "{" + super.bodyToString() + ", " + topic + "}";
	}
	
//---------------------------------------
	// FACTORY METHODS
	
	/**
	*    Construct PDU for LEAVE REQUEST with N0 values
	*/
	public static PDUPacketLeaveRequest create(String topic) {
		return new PDUPacketLeaveRequest(topic);
	}
	
	/**
	*    Construct PDU for LEAVE REQUEST from stream
	*/
	static PDUPacketLeaveRequest create(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		return new PDUPacketLeaveRequest(header, in);
	}

	/**
	*    Construct PDU for LEAVE REQUEST interactively
	*/
	static PDUPacketLeaveRequest create(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		return new PDUPacketLeaveRequest(header, stdout, stdin);
	}

//---------------------------------------
	// ACCESSORS
	
	/**
	*    Store topic to leave
	*
	*    @param	topic	Topic to leave
	*/
	public final void setTopic(String topic) {
		this.topic = topic;
	}
		
	/**
	*    @return	topic to leave
	*/
	public final String getTopic() {
		return this.topic;
	}
}
