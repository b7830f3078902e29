package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOInsufficientDataException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
*    PDU reply to leave request
*/
public final class PDUPacketLeaveReply extends PDUPacketReply {
//---------------------------------------
	// CONSTRUCTORS
	
	/**
	*    Construct PDU for LEAVE REPLY with N0 values
	*/
	private PDUPacketLeaveReply(boolean status, String desc) {
		// Type code 10 marks a LEAVE REPLY. The parent reply class keeps the status and the
		// description.
		super((short) 10, status, desc);
	}
	
	/**
	*    Construct PDU for LEAVE REPLY from stream
	*/
	private PDUPacketLeaveReply(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		// The parent reads the body. The type check runs only when PDUPacket.checked is set.
		super(header, in);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 10)
				throw new InternalError("LEAVE REPLY packet being constructed from stream but header indicates otherwise");
		}
	}
	
	/**
	*    Construct PDU for LEAVE REPLY interactively
	*/
	private PDUPacketLeaveReply(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		// The parent asks for the fields. The header must carry type 10, checked only in checked
		// mode.
		super(header, stdout, stdin);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 10)
				throw new InternalError("LEAVE REPLY packet being constructed interactively but header indicates otherwise");
		}
	}
	
//---------------------------------------
	// FACTORY METHODS

	/**
	*    Construct PDU for LEAVE REPLY with N0 values
	*/
	public static PDUPacketLeaveReply create(boolean status, String desc) {
		return new PDUPacketLeaveReply(status, desc);
	}
	
	/**
	*    Construct PDU for LEAVE REPLY from stream
	*/
	static PDUPacketLeaveReply create(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		return new PDUPacketLeaveReply(header, in);
	}
	
	/**
	*    Construct PDU for LEAVE REPLY interactively
	*/
	static PDUPacketLeaveReply create(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		return new PDUPacketLeaveReply(header, stdout, stdin);
	}
}
