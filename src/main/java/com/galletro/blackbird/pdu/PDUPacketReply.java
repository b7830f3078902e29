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
 * PDU ack class which describes a PDU packet acknowledgement (reply to a request).
 * Inherits from PDUPacket.
 *
 */
public abstract class PDUPacketReply extends PDUPacket {
    /**
     * Reply state. The flags and desc are set by the constructor or read from the wire; the
     * correlation id is set separately.
     */
    private boolean status;
    private String desc;
    private long correlationId;

    /**
     * Constructor.
     */
    PDUPacketReply(short type, boolean status, String desc) {
    	// Replies get the same zero-latency and synchronous header flags as requests.
    	super(type);
    	getHeader().setZeroLatency(true);
    	getHeader().setSynchronous(true);

    	setStatus(status);
    	setDesc(desc);
    }

    /**
     * Constructor.
     */
    PDUPacketReply(PDUPacketHeader header, DataInputStream is)
	throws EIOInsufficientDataException, EIOException {
    	super(header, is);
    }

    /**
     * Constructor.
     */
    PDUPacketReply(PDUPacketHeader header, PrintStream out, BufferedReader in)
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
    	      // A null desc goes out as an empty string, so a null desc reads back as "" on the
    	      // other side.
    	      String localDesc = (desc == null) 
    	      			? ""
    	      			: desc;
    	      // payload size
    	      os.writeShort(getBodyWireSize() - 2);
    	      // correlation id.
    	      os.writeLong(correlationId);
    	      // status of acknowledged request
    	      os.writeBoolean(status);
    	      // status desc
    	      os.writeUTF(localDesc);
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
    
    	// Holds the payload size read from the two-byte prefix. Remaining bytes are checked
    	// against it before any field is read.
    	int size = 0;
    
    	try {
    	
    	      // body length
    	      if (is.available() < 2) {
    	      	throw new EIOInsufficientDataException();
    	      } else {
    		// Read as a signed short.
    		size = is.readShort();
    	      }
    
    	      // body
    	      if (is.available() < size) {
    		// The exception carries how many bytes are still missing. For example, size 13 with 10
    		// available reports 3.
    		throw new EIOInsufficientDataException(size - is.available());
     	      } else {
        	      // Fields must be read in the same order serializeBody writes them: id, status,
        	      // then desc.
        	      setCorrelationId(is.readLong());
        	      setStatus(is.readBoolean());
    		      setDesc(is.readUTF());
    		}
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
    	// ask returns a double for numeric input, so the answer is cast to long.
    	setCorrelationId((long)SysInteractive.ask(
    	      "Correlation id", out, in, 0.0));

    	setStatus(SysInteractive.ask(
    	      "Success (true/false)", out, in, true));
    
    	setDesc(SysInteractive.ask(
    	      "Status desc", out, in, "ok"));
    
    }

    /**
     * Deep copy
     *
     * @param	p Packet to clone
     */
    final void cloneBody(PDUPacket p) {
        // nothing to clone
    }

    /**
     * Return the message body size in bytes.
     *
     * @return	int number of bytes 
     * @see com.galletro.blackbird.io.IIOPacket
     */
    int getBodyWireSize() {
    	 // Example: a desc of length 5 gives 2+8+1+2+5 = 18. A null desc counts as length 0,
    	 // matching the empty string that is written.
    	 return  2 // payload size
    	       + 8 // correlation id
    	       + 1 // status
    	       + 2 + (desc == null ? 0 : utfLength(desc)); // status desc
    }

    /**
     * String String-encoded form of the packet body content,
     * for debugging purposes. Used by subclasses to describe themselves.
     * Pattern {header{<this>}}, generic does nothing.
     *
     * @return	String packet body contents
     */
    String bodyToString() {
        // Debug form, for example {42, true, 'ok'}. A null desc prints as 'null'.
        return "{"
        	+ correlationId
        	+ ", " 
            + status
            + ", '" 
        	+ desc
            + "'}";
    }

    /**
     * Set status of the reply.
     *
     * @param	status Status true/false
     */
    public final void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * Get status of the reply.
     *
     * @return	boolean status
     */
    public final boolean getStatus() {
        return status;
    }

    /**
     * Set the status description
     *
     * @param	desc Status description
     */
    public final void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Get the status description
     *
     * @return	String status description
     */
    public final String getDesc() {
        return desc;
    }

    /**
     * Set the correlation identifier
     */
    public final void setCorrelationId(long correlationId) {
    	this.correlationId = correlationId;
    }

    /**
     * Get the correlation identifier
     */
    public final long getCorrelationId() {
    	return correlationId;
    }
}
