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
 * PDU packet multiconnection subheader class.
 *
 */
public final class PDUPacketSubHeaderMultiConnection extends PDUPacketSubHeader {
    
    /**
     * Version 1 is the only version written, and the only one accepted on read.
     */
    private byte version; /** Version */
    private long sno; /** Sequence number */

    /**
     * Constructor.
     */
    public PDUPacketSubHeaderMultiConnection()
    {
        // current version
    	version = 1;
    }

    /**
     * Constructor.
     */
    public PDUPacketSubHeaderMultiConnection(long sno)
    {
        // current version
    	this();
        // set the sequence number
    	setSequenceNumber(sno);
    }

    /**
     * Write the contents of the subheader to the output stream explicitly,
     * clause by clause.
     *
     * @param	os Data output stream to write subheader to
     * @exception	EIOException IO failure
     * @see com.galletro.blackbird.io.IIOPacket
     */
    final void serialize(DataOutputStream os)
	    throws EIOException {
    	// 1 version byte plus an 8-byte sequence number makes 9 bytes, which must match
    	// getWireSize.
    	try {
    	      // version
    	      os.writeByte(version);
    	      // sequence number
    	      os.writeLong(sno);
        } catch (IOException e) {
           throw new EIOException(e.getMessage());
        }
    }

    /**
     * Read the contents of the subheader from the input stream explicitly,
     * clause by clause.
     *
     * @param	is Data input stream to read subheader from
     * @exception	EIOInsufficientData insufficient data is available
     * @exception	EIOException IO failure
     * @see com.galletro.blackbird.io.IIOPacket
     */
    final void deserialize(DataInputStream is)
	    throws EIOInsufficientDataException,
		   EIOException {
    	// The version byte is checked and consumed first. If it is absent, 1 byte is reported
    	// missing.
    	try {	
    	      // verify insufficient data
    	      if (is.available() < 1)
    	      	throw new EIOInsufficientDataException(1);
    	
    	      // verify version
    	      switch (is.readByte())
    	      {
    	      // Version 1 needs 8 more bytes for the sequence number.
    	      case 1:
    		// verify sequence number
    		if (is.available() < 8) {
    		 	throw new 
    			  EIOInsufficientDataException(8 - is.available());
    		} 	
    	        setSequenceNumber(is.readLong());
    		break;
    	      default:
    		// Any other version is a format error, and its byte has already been consumed.
    		throw new EPDUPacketFormatException(
    		    "Invalid version in multi-connection subheader");
    	      }
       } catch (IOException e) {
           throw new EIOException(e.getMessage());
       }
    }
    
    /**
     * Interactive deserialization of the message body (test harness aid)
     *
     * @param	out Print stream to prompt user on
     * @param	in Buffered reader to read from user
     * @exception	IOException IO failure
     * @see com.galletro.blackbird.io.IIOPacket
     */
    final void deserialize(PrintStream out, BufferedReader in)
	throws IOException
    {
        // Prompts repeat until 1 is entered, so the if below always runs.
        do {
    	version = (byte)(int)SysInteractive.ask(
    	      "Version", out, in, 1.0);
        } while (version != 1);
    
        if (version == 1) {
    	  setSequenceNumber((long)SysInteractive.ask(
    	      "Version", out, in, 0.0));
        }
    }
    
    /**
     * Returns the size of this subheader <b>as it will appear on the wire</b>
     * in bytes.
     *
     * @return	<code>nBytes</code> number of bytes this subheader will
     * 		serialie <code>into</code>.
     */
    final int getWireSize() {
    	// Fixed: 1 version byte plus 8 sequence bytes.
    	return 9;
    }

    /**
     * Deep copy
     */
    public final Object clone() {
        // cast to this object's type
        PDUPacketSubHeaderMultiConnection m = 
        	(PDUPacketSubHeaderMultiConnection)super.clone();
        
        // copy configuration
        m.setVersion(getVersion());
        // Both fields are primitives, so copying their values gives a full copy.
        m.setSequenceNumber(getSequenceNumber());

        return m;

    }

    /**
     * Set the version
     *
     * @param	v Version
     */
    final void setVersion(byte v)
    {
	version = v;
    }
    
    /**
     * Get the version
     *
     * @return	byte Version
     */
    final byte getVersion()
    {
	return version;
    }

    /**
     * Set the sequence number
     *
     * @param	sno Sequence number
     */
    public final void setSequenceNumber(long sno)
    {
	this.sno = sno;
    }

    /**
     * Get the Sequence number
     *
     * @return	long Sequence number
     */
    public final long getSequenceNumber()
    {
	return sno;
    }

    /**
     * String String-encoded form of the subheader for descriptive
     * purposes (e.g. debugging purposes).
     *
     * @return	String subheader contents
     */
    public final String toString() {
	return "mconn" + hashCode()
		      + "{v" + version
		      + ",[" + sno + "]}";
    }
}
