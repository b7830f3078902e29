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
*    PDU request to join a topic
*/
public final class PDUPacketJoinRequest extends PDUPacketRequest {//---------------------------------------
	// INSTANCE variables

	/** Topic to join */
	private String topic;

//---------------------------------------
	// CONSTRUCTORS
	
	/**
	*    Construct PDU for JOIN REQUEST with N0 values
	*/
	private PDUPacketJoinRequest(String topic) {
		// Type code 7 marks a JOIN REQUEST. The stream and interactive constructors check the
		// header against this same value.
		super((short) 7);
		setTopic(topic);
		// The class is set after the parent constructor runs, so it replaces whatever value the
		// parent stored in the header.
		getHeader().setClazz((short) 3);
	}
	
	/**
	*    Construct PDU for JOIN REQUEST from stream
	*/
	private PDUPacketJoinRequest(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		// The parent reads the body. The type check runs only when PDUPacket.checked is set.
		super(header, in);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 7)
				throw new InternalError("JOIN REQUEST packet being constructed from stream but header indicates otherwise");
		}
	}
	
	/**
	*    Construct PDU for JOIN REQUEST interactively
	*/
	private PDUPacketJoinRequest(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		super(header, stdout, stdin);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 7)
				throw new InternalError("JOIN REQUEST packet being constructed interactively but header indicates otherwise");
		}
	}
	
	/**
	*    Serialize JOIN REQUEST PDU body to array of bytes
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
			// The length prefix counts the bytes after itself: the 2-byte UTF length plus the
			// UTF-encoded bytes of the topic. For "news" that is 8 - 2 = 6.
			out.writeShort(getBodyWireSize() - super.getBodyWireSize() - 2);
			out.writeUTF(topic);
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Deserialize JOIN REQUEST PDU body from byte array
	*/
	final void deserializeBody(DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		super.deserializeBody(in);
		try {		
			// The 2-byte length must be present before it is read. Otherwise this reports
			// insufficient data so the caller can wait for more.
			if (in.available() < 2) throw new EIOInsufficientDataException();
			short len = in.readShort();
			// The whole topic announced by the prefix must have arrived before decoding. The
			// exception carries how many bytes are still missing.
			if (in.available() < len) throw new EIOInsufficientDataException(len - in.available());
			setTopic(in.readUTF());
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Construct JOIN REQUEST PDU body interactively
	*    If unable to construct the body, an exception is thrown
	*/
	final void deserializeBody(PrintStream op, BufferedReader in)
		throws IOException {
		super.deserializeBody(op, in);
		setTopic(SysInteractive.ask("Topic to join", op, in, null));
	}
	
	/**
	*    Clone JOIN REQUEST body into target
	*/
	final void cloneBody(PDUPacket o) {
	}
	
	/**
	*    @return	Size of JOIN REQUEST PDU body in serialized form in B 
	*/
	final int getBodyWireSize() {
		// Parent body, then a 2-byte prefix, a 2-byte UTF length and the UTF-encoded topic bytes.
		// For example, "news" adds 8 bytes.
		return super.getBodyWireSize() + 2 + 2 + (topic == null ? 0 : utfLength(topic));
	}

	final String bodyToString() {
		return "{" + super.bodyToString() + ", " + topic + "}";
	}
	
//---------------------------------------
	// FACTORY METHODS
	
	/**
	*    Construct PDU for JOIN REQUEST with N0 values
	*/
	public static PDUPacketJoinRequest create(String topic) {
		return new PDUPacketJoinRequest(topic);
	}
	
	/**
	*    Construct PDU for JOIN REQUEST from stream
	*/
	static PDUPacketJoinRequest create(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		return new PDUPacketJoinRequest(header, in);
	}

	/**
	*    Construct PDU for JOIN REQUEST interactively
	*/
	static PDUPacketJoinRequest create(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		return new PDUPacketJoinRequest(header, stdout, stdin);
	}

//---------------------------------------
	// ACCESSORS
	
	/**
	*    Store topic to join
	*
	*    @param	topic	Topic to join
	*/
	public final void setTopic(String topic) {
		this.topic = topic;
	}
		
	/**
	*    @return	topic to join
	*/
	public final String getTopic() {
		return this.topic;
	}
}
