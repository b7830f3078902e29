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
 * PDU request implementation.
 *
 */
public abstract class PDUPacketRequest extends PDUPacket {
    /**
     * A request body is just the 8-byte correlation id, with no size prefix, unlike a reply.
     */
    private static final int BODY_WIRE_SIZE = 8; // correlationId
    private long correlationId;

    /**
     * Constructor.
     */
    PDUPacketRequest(short type) {
	// The header flags are set after the super constructor has created the header.
	super(type);
	// requests are zero latency, synchronous operations
	getHeader().setZeroLatency(true);
	getHeader().setSynchronous(true);
    }

    /**
     * Constructor.
     */
    PDUPacketRequest(PDUPacketHeader header, DataInputStream is)
	throws EIOInsufficientDataException, EIOException {
	super(header, is);
    }

    /**
     * Constructor.
     */
    PDUPacketRequest(PDUPacketHeader header, PrintStream out, BufferedReader in)
	throws IOException {
	super(header, out, in);
    }

    /**
     * Write the contents of the message body to the output stream explicitly,
     * clause by clause.
     *
     * @param	os Data output stream to write message body to
     * @exception	EIOException IO failure
     * @see com.galletro.blackbird.io.IIOPacket
     */
    void serializeBody(DataOutputStream os)
	throws EIOException {
	try {
	    // correlation id
	    os.writeLong(correlationId);
        } catch (IOException e) {
           throw new EIOException(e.getMessage());
        }
    }

    /**
     * Read the contents of the message body from the input stream explicitly,
     * clause by clause.
     *
     * @param	is Data input stream to read message body from
     * @exception	EIOInsufficientData insufficient data is available
     * @exception	EIOException IO failure
     * @see com.galletro.blackbird.io.IIOPacket
     */
    void deserializeBody(DataInputStream is)
        throws EIOInsufficientDataException, EIOException {
	// All 8 bytes must be available before readLong. With 5 available, 3 are reported missing.
	try {
	    // check for insufficient data
	    if (is.available() < getBodyWireSize()) 
		throw new EIOInsufficientDataException(
				getBodyWireSize() - is.available());

	    // correlation id
    	    setCorrelationId(is.readLong());
        } catch (IOException e) {
           throw new EIOException(e.getMessage());
        }
    }

    /**
     * Interactive serialization of the message body (test harness aid)
     *
     * @param	out Print stream to prompt user on
     * @param	in Buffered reader to read from user
     * @exception	IOException IO failure
     * @see com.galletro.blackbird.io.IIOPacket
     */
    void deserializeBody(PrintStream out, BufferedReader in)
        throws IOException {
	// The numeric answer comes back as a double and is cast to long.
	setCorrelationId((long)SysInteractive.ask(
			      "Correlation id", out, in, 0.0));
    }

    /**
     * Deep copy
     *
     * @param	p Packet to clone
     */
    void cloneBody(PDUPacket p) {
    	// nothing to clone
    }

    /**
     * Return the message body size in bytes.
     *
     * @return	int number of bytes
     */
    int getBodyWireSize() {
    	// Fixed size, because the body has a single long field.
    	return BODY_WIRE_SIZE;
    }

    /**
     * String String-encoded form of the packet body content,
     * for debugging purposes. Used by subclasses to describe themselves.
     * Pattern {header{<this>}}, generic does nothing.
     *
     * @return	String packet body contents
     */
    String bodyToString() {
        return "{"
        	+ correlationId
            + "}";
    }

    /**
     * Set correlation identifier
     */
    public final void setCorrelationId(long correlationId) {
    	this.correlationId = correlationId;
    }

    /**
     * Get correlation identifier
     */
    public final long getCorrelationId() {
    	return correlationId;
    }
}
