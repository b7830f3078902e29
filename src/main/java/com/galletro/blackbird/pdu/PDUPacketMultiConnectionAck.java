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
*    PDU ack for multiple connection physical manager
*/
public final class PDUPacketMultiConnectionAck extends PDUPacket {
//---------------------------------------
	// INSTANCE variables
	
	/** The number of flows */
	private int count;

	/** Flow ids */
	private long flowIds[];

	/** Acknowledged sequence numbers, one per flow */
	private long snos[];

//---------------------------------------
	// CONSTRUCTORS
	
	/**
	*    Construct PDU for MULTI CONNECTION ACK with N0 values
	*/
	private PDUPacketMultiConnectionAck(int count, long[] flowIds, long[] snos) {
		// Type code 11. No class is set here, unlike the join and leave requests.
		super((short) 11);
		setBody(count, flowIds, snos);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION ACK from stream
	*/
	private PDUPacketMultiConnectionAck(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		super(header, in);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 11)
				throw new InternalError("MCONN ACK packet being constructed from stream but header indicates otherwise");
		}
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION ACK interactively
	*/
	private PDUPacketMultiConnectionAck(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		super(header, stdout, stdin);
		// The following is only valid if the program is being checked
		if (PDUPacket.checked) {
			//  If we're being invoked on the wrong type, something is fundamentally wrong with PDUPacket
			if (header.getType() != 11)
				throw new InternalError("MCONN ACK packet being constructed interactively but header indicates otherwise");
		}
	}
	
	/**
	*    Serialize MULTI CONNECTION ACK PDU body to array of bytes
	*
	*    @param	out	Serialized data is written here
	*/
	final void serializeBody(DataOutputStream out)
		throws EIOException {
		try {		
			// Wire layout is a 4-byte count, then count pairs of an 8-byte flow id and an 8-byte
			// sno. Both arrays must hold at least count entries.
			out.writeInt(this.count);
			for (int i = 0; i < this.count; i++) {
				out.writeLong(this.flowIds[i]);
				out.writeLong(this.snos[i]);
			}
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Deserialize MULTI CONNECTION ACK PDU body from byte array
	*/
	final void deserializeBody(DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		try {		
			if (in.available() < 4) throw new EIOInsufficientDataException(4 - in.available());
			int count = in.readInt();
			// Negative counts are rejected. The upper bound keeps count * 16 within int, so the
			// size below cannot overflow.
			if (count < 0 || count > Integer.MAX_VALUE / (8 * 2))
				throw new EIOException("Invalid flow count: " + count);
			// Each flow takes 16 bytes. For example, count 3 needs 48 bytes.
			int available = count * 8 * 2;
			if (in.available() < available) throw new EIOInsufficientDataException(available - in.available());
			// The arrays are allocated only after the full payload is known to be available.
			long[] flowIds = new long[count];
			long[] snos = new long[count];
			for (int i = 0; i < count; i++) {
				flowIds[i] = in.readLong();
				snos[i] = in.readLong();
			}
			setBody(count, flowIds, snos);
		} catch (IOException e) {
			throw new EIOException(e.getMessage());
		}
	}
	
	/**
	*    Construct MULTI CONNECTION ACK PDU body interactively
	*    If unable to construct the body, an exception is thrown
	*/
	final void deserializeBody(PrintStream op, BufferedReader in)
		throws IOException {
		int count;
		do {
			// Asks again until the count is not negative.
			count = (int)SysInteractive.ask("Flow count", op, in, 0.0);
		} while (count < 0);
		long[] flowIds = new long[count];
		long[] snos = new long[count];
		for (int i = 0; i < count; i++) {
			do {
				// The default id is the 1-based flow number. Negative ids are asked again.
				flowIds[i] = (int)SysInteractive.ask("Id for flow #" + (i + 1), op, in, (i + 1));
			} while (flowIds[i] < 0);
			do {
				// The sno must be positive. Zero or less is asked again.
				snos[i] = (int)SysInteractive.ask("Ack sno for flow #" + (i + 1), op, in, 1.0);
			} while (snos[i] <= 0);
		}
		setBody(count, flowIds, snos);
	}
	
	/**
	*    Clone MULTI CONNECTION ACK body into target
	*/
	final void cloneBody(PDUPacket o) {
		// Copies both arrays, so the target does not share them with this packet.
		long[] tflowIds = new long[count];
		System.arraycopy(flowIds, 0, tflowIds, 0, count);
		long[] tsnos = new long[count];
		System.arraycopy(snos, 0, tsnos, 0, count);
		PDUPacketMultiConnectionAck p = (PDUPacketMultiConnectionAck)o;
		p.setBody(count, tflowIds, tsnos);
	}
	
	/**
	*    @return	Size of MULTI CONNECTION ACK PDU body in serialized form in B 
	*/
	final int getBodyWireSize() {
		// 4 bytes of count plus 16 per flow. For example, 2 flows give 36.
		return 4 + (count * 8 * 2);
	}
	
	final String bodyToString() {
		String s = "[" + count;
		for (int i = 0; i < count; i++) {
			s += " {" + flowIds[i] + ",";
			s += snos[i] + "}";
		}
		s += "]";
		return s;
	}
	
//---------------------------------------
	// FACTORY METHODS

	/**
	*    Construct PDU for MULTI CONNECTION ACK with N0 values
	*/
	public static PDUPacketMultiConnectionAck create(int count, long[] flowIds, long[] snos) {
		return new PDUPacketMultiConnectionAck(count, flowIds, snos);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION ACK from stream
	*/
	static PDUPacketMultiConnectionAck create(PDUPacketHeader header, DataInputStream in)
		throws EIOInsufficientDataException, EIOException {
		return new PDUPacketMultiConnectionAck(header, in);
	}
	
	/**
	*    Construct PDU for MULTI CONNECTION ACK interactively
	*/
	static PDUPacketMultiConnectionAck create(PDUPacketHeader header, PrintStream stdout, BufferedReader stdin)
		throws IOException {
		return new PDUPacketMultiConnectionAck(header, stdout, stdin);
	}
	
//---------------------------------------
	// ACCESSORS
	
	/**
	*    Store values
	*
	*/
	public final void setBody(int count, long[] flowIds, long[] snos) {
		// The arrays are stored as given, so later changes by the caller show in this packet.
		this.count = count;
		this.flowIds = flowIds;
		this.snos = snos;
	}
		
	/**
	*    @return	count
	*/
	public final int getCount() {
		return this.count;
	}
		
	/**
	*    @return	flowIds
	*/
	public final long[] getFlowIds() {
		return this.flowIds;
	}
		
	/**
	*    @return	snos
	*/
	public final long[] getSnos() {
		return this.snos;
	}
}
