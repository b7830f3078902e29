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
 * PDU packet multicast subheader class.
 *
 */
public final class PDUPacketSubHeaderMulticast extends PDUPacketSubHeader {
    
    /**
     * Never holds an empty string, because setTopic maps "" to null.
     */
    private String topic; /** Topic */

    /**
     * Constructor.
     */
    public PDUPacketSubHeaderMulticast()
    {
    }

    /**
     * Constructor.
     */
    public PDUPacketSubHeaderMulticast(String topic)
    {
        // set the topic
    	setTopic(topic);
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
    	try {
    	      // A null topic is written as an empty string.
    	      String localTopic = (topic == null) 
    	      			? ""
    	      			: topic;
    	      // payload size
    	      os.writeShort(2 + PDUPacket.utfLength(localTopic));
    
    	      // topic string
    	      os.writeUTF(localTopic);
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
	    throws EIOInsufficientDataException, EIOException {
    	try {
    
    	      // The size read here includes writeUTF's own 2-byte length and is checked against
    	      // remaining bytes before the read.
    	      int size = 0;
    	
    	      // verify insufficient data
        	  if (is.available() < 2)
        	  	throw new EIOInsufficientDataException();
    	
    	      // get the size/verify insufficient data
	    	  size = is.readShort();
        	  // Reports how many bytes are short. For example, size 6 with 4 available reports 2.
        	  if (is.available() < size)
        	      throw new EIOInsufficientDataException(size - is.available());
    	
    	      // get the string
		      setTopic(is.readUTF());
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
	// With a null default, an empty answer leaves the topic unset.
	setTopic(SysInteractive.ask("Topic", out, in, (String)null));
    }

    /**
     * Returns the size of this subheader <b>as it will appear on the wire</b>
     * in bytes.
     *
     * @return	<code>nBytes</code> number of bytes this subheader will
     * 		serialie <code>into</code>.
     */
    final int getWireSize() {
        // payload size + string len + string
    	return 2 + 2 + (topic == null ? 0 : PDUPacket.utfLength(topic));
    }


    /**
     * Deep copy
     */
    public final Object clone() {
        // cast to this object's type
        PDUPacketSubHeaderMulticast m = (PDUPacketSubHeaderMulticast)super.clone();
        
        // copy configuration
        m.setTopic(this.getTopic());

        return m;

    }

    /**
     * Set the topic
     *
     * @param	topicName Topic name
     */
    public final void setTopic(String topicName)
    {
    // Empty and null are treated alike and stored as null. In both cases getWireSize gives 4 and
    // "" is written.
    topic = topicName != null ? (topicName.length() == 0 ? null : topicName)
    			  : null;
    }

    /**
     * Get the topic
     *
     * @return	String Topic name
     */
    public final String getTopic()
    {
	return topic;
    }

    /**
     * String String-encoded form of the subheader for descriptive
     * purposes (e.g. debugging purposes).
     *
     * @return	String subheader contents
     */
    public final String toString() {
	    return "mcast" + hashCode()
	    	+ "{" + topic + "}";
    }
}
