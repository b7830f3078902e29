/*
 * Captures the state of a reliable-messaging send sequence as a log event, writes it to a byte
 * stream and reads it back. The public constructor copies the identifier, endpoint reference,
 * fault destination, namespace URIs, expiry and policy from an RMSendSequence. The package
 * constructor takes only a type code and is followed by readBodyFromStream, whose field order must
 * match writeBody exactly. serializedSizeBody predicts the written length so writeBodyToLog can
 * refuse events larger than the allowed bytes, and redo hands the rebuilt event to RMManager
 * during recovery.
 */
package progress.message.broker;

import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

import java.util.Date;

import javax.jms.Destination;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;

/**
 * RMOutboundEvt contains information about Reliable Messaging outbound sequences.
 * @exclude
 */
public class 
RMOutboundEvt extends LogEvent
{

	/**
	 * Rebuilt from m_endpointS on read; m_endpointS is the form that is actually persisted.
	 */
	private EndpointReference	m_endpoint;
	/**
	 * XML text of m_endpoint produced by stringify; null when the sequence has no endpoint
	 * reference.
	 */
	private String				m_endpointS;
	private Destination 		m_internalFaultDestination;
	private String				m_sequenceIdentifier;
	private String				m_rmConstantsURI;
	private String				m_soapConstantsURI;
	private Date				m_expires;
	private RMPolicy			m_policy;
	/**
	 * Type code that readBodyFromStream and parse use to choose the record layout; new events take
	 * the value type() returns.
	 */
	private short				m_type = 131;
    /**
     * This initial value stays in place when a record is read whose type code carries no namespace
     * field, because readBodyFromStream then reads nothing for it.
     */
    private String              m_wsaNS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";


	/**
	 * RMOutboundEvt ctor
	 * @param rss RMSendSequence
	 */
	public RMOutboundEvt(RMSendSequence rss)
	{
		
		// The identifier is kept as a string so it can be written with the other UTF fields.
		m_sequenceIdentifier = rss.getSequenceState().getSequenceIdentifier().getIdentifier().toString();
		m_endpoint = rss.getSequenceState().getEndpointReference(); 
		if (m_endpoint != null)
		{
	        // Serialized once here, so size calculation and writing use the same text.
	        m_endpointS = stringify(m_endpoint);
		}
		m_internalFaultDestination =  rss.getSequenceState().getInternalFaultDestination();
		m_rmConstantsURI = rss.getConstants().getNSURI();
		m_soapConstantsURI = rss.getSOAPConstants().getEnvelopeURI();
		m_expires = rss.getSequenceState().getExpires();
		m_policy = rss.getSequenceState().getPolicy();
        m_wsaNS = rss.getWSANS();
		// New events carry the current type code, which readBodyFromStream pairs with the newest
		// layout, namespace field included.
		m_type = type();
	}	

	
	/**
	 * ctor
	 * @param type
	 */
	RMOutboundEvt(short type)
	{
		// Used when replaying a stored record: the type read from the log decides, in
		// readBodyFromStream and parse, which layout the body has.
		m_type = type;
	}

	/**
	 * get type
	 * @return short
	 */
	public short type()
	{
		// always reports the current type, regardless of the type the event was read as
		return 131;
	}


	/**
	 * get endpoint reference
	 * @return EndpointReference
	 */
	public EndpointReference 			getEndpointReference() {return m_endpoint;}


	/**
	 * get internal fault destination
	 * @return Destination
	 */
	public Destination					getInternalFaultDestination() {return m_internalFaultDestination;}

	/**
	 * get sequence identifier
	 * @return String
	 */
	public String						getSequenceIdentifier() {return m_sequenceIdentifier;}

	/**
	 * get RM constants URI
	 * @return String
	 */
	public String						getRMConstantsURI() {return m_rmConstantsURI;}

	/**
	 * get soap constants URI
	 * @return String
	 */
	public String						getSoapConstantsURI() {return m_soapConstantsURI;}

	/**
	 * get expires
	 * @return Date
	 */
	public Date							getExpires() {return m_expires;}

	/**
	 * get the WS-Addressing namespace
	 * @return String
	 */
	public String						getWSANS() {return m_wsaNS;}

	/**
	 * get policy
	 * @return RMPolicy
	 */
	public RMPolicy						getPolicy() {return m_policy;}

	/**
	 * redo the log event
	 * @param rm the RecoveryMgr
	 */
	public void							redo(RecoveryMgr rm)
	{
		// Recovery passes this decoded event, with the fields restored by readBodyFromStream, to
		// the RMManager singleton.
		RMManager.getRMManager().redoBegin(this);
	}


	/* (non-Javadoc)
	 * @see progress.message.broker.LogEvent#memSizeBody()
	 */
	protected int 
	memSizeBody()
	{
		// Estimates in-memory size from string lengths in characters rather than encoded bytes. A
		// present expiry date counts as 8, and the policy reports its own size.
		return memSize(m_endpointS) + memSize(m_internalFaultDestination) + memSize(m_sequenceIdentifier)+
			memSize(m_rmConstantsURI) + memSize(m_soapConstantsURI) +
			(m_expires != null ? 8 : 0) + (m_policy != null ? m_policy.memsize() : 0) + memSize(m_wsaNS);


	}

	/* (non-Javadoc)
	 * @see progress.message.broker.LogEvent#writeBodyToLog(java.io.OutputStream, long)
	 */
	protected void 
	writeBodyToLog(java.io.OutputStream os, long maxbytes)
	throws java.io.IOException, ELogEventTooLong
	{
		// serializedSizeBody must stay equal to what writeBody emits; otherwise this check would
		// let through events that exceed the limit, or reject ones that fit.
		if (maxbytes < serializedSizeBody())
		{
			throw new ELogEventTooLong(this);
		}
		writeBody(os);
	}

	/**
	 * Field order here is the stored layout: five UTF strings, an 8-byte expiry, a policy-present
	 * flag, the policy if any, then the WS-Addressing namespace; readBodyFromStream reads the same
	 * order.
	 */
	private void
	writeBody(java.io.OutputStream os)
	throws java.io.IOException
	{
		writeNullOrUTF(m_endpointS, os);
		writeNullOrUTF(m_internalFaultDestination, os);
		writeNullOrUTF(m_sequenceIdentifier, os);
		writeNullOrUTF(m_rmConstantsURI, os);
		writeNullOrUTF(m_soapConstantsURI, os);
        // A missing expiry is written as 0, which the reader turns back into null.
        progress.message.util.StreamUtil.writeLong(m_expires == null ? 0L : m_expires.getTime(), os);
        // The flag tells the reader whether RMPolicy data follows.
        progress.message.util.StreamUtil.writeBoolean(m_policy != null, os);
        if (m_policy != null)
        {
        	m_policy.toLogStream(os);
        }	
		writeNullOrUTF(m_wsaNS, os);
	}
	
	private int memSize(Destination d) 
	{
		// Destinations are measured through the same internal string form that
		// writeNullOrUTF(Destination) writes.
		return memSize(AddressBinder.destinationToInternalStr(d));
	}

    private int memSize(String s) {

        if (s == null) { return 0; }
        return s.length();

    }


	private void writeNullOrUTF(Destination d, java.io.OutputStream os) 
	throws java.io.IOException
	{
		writeNullOrUTF(AddressBinder.destinationToInternalStr(d), os);
	}

	/**
	 * Null is written as the UTF encoding of an empty string, and readNullOrUTF maps a zero-length
	 * read back to null, so a real empty string also comes back as null.
	 */
	private void writeNullOrUTF(String s, java.io.OutputStream os) 
 	throws java.io.IOException
	{
		byte b[] = progress.message.util.StringUtil.stringToUTF("");
        if (s == null) {
            os.write(b, 0, b.length);
        } else {
            b = progress.message.util.StringUtil.stringToUTF(s);
            os.write(b, 0, b.length);
        }
		
	}

    /**
     * Mirrors writeNullOrUTF byte for byte so serializedSizeBody can predict the body length; a
     * failure to encode counts as 0 bytes.
     */
    private int serializedSizeNullOrUTF(String s) {
        
		try {
            byte b[] = progress.message.util.StringUtil.stringToUTF("");
            if (s != null) {
                b = progress.message.util.StringUtil.stringToUTF(s);
            }
            return b.length;
        } catch (Exception e) {
            return 0;
        }
    
    }

    private int serializedSizeNullOrUTF(Destination d) {return serializedSizeNullOrUTF(AddressBinder.destinationToInternalStr(d));}

	private String readNullOrUTF(java.io.InputStream is)
	throws java.io.IOException
	{
		String s = progress.message.util.StreamUtil.readUTF(is);
        // Zero length is the marker writeNullOrUTF uses for null.
        if (s.length() == 0) {
            return null;
        }
		return s;
	}
	
	/* (non-Javadoc)
	 * @see progress.message.broker.LogEvent#writeBodyToStream(java.io.OutputStream, boolean)
	 */
	protected void
	writeBodyToStream(java.io.OutputStream os, boolean tteTTLConvert)
	throws java.io.IOException
	{
		// The stream form is the same as the log form; the TTL conversion flag has no effect on
		// this event.
		writeBody(os);
	}

	/* (non-Javadoc)
	 * @see progress.message.broker.LogEvent#readBodyFromStream(java.io.InputStream, boolean)
	 */
	protected void
	readBodyFromStream(java.io.InputStream is, boolean tteTTLConvert)
	throws java.io.IOException
	{
        long exp;

		m_endpointS = readNullOrUTF(is);
        if (m_endpointS != null) {
            // parse uses m_type to decide whether the text is a bare address or a serialized EPR
            // element.
            m_endpoint = parse(m_endpointS);
            if (m_type == 124 || m_type == 122 || m_type == 123) {
                // for older systems we need to overwrite the endpoint stored on disk with the new form
                m_endpointS = stringify(m_endpoint);
            }
        }
		// An empty string read back becomes null before it is converted to a Destination.
		m_internalFaultDestination = AddressBinder.internalStrToDestination(readNullOrUTF(is));
		m_sequenceIdentifier = readNullOrUTF(is);
		m_rmConstantsURI = readNullOrUTF(is);
		m_soapConstantsURI = readNullOrUTF(is);
        exp = progress.message.util.StreamUtil.readLong(is);
        // 0 marks "no expiry", matching writeBody.
        if (exp != 0)
        {
		    m_expires = new Date(exp);
        }
        if (progress.message.util.StreamUtil.readBoolean(is))
        {
        	m_policy = new RMPolicy();
        	m_policy.fromLogStream(is);
        }
		  // Only these type codes carry the namespace field. For example, a record read with type
		  // 124 ends after the policy data and keeps the initial namespace value.
		  if (m_type == 133 || m_type == 131 || m_type == 132) {
			  m_wsaNS = readNullOrUTF(is);
		  }
        
	}



	public String summary()
	{
		// A sequence logged without an endpoint reference is shown with a null destination.
		return ""+getSequenceIdentifier()+" dest: "+(getEndpointReference() != null ? getEndpointReference().getAddress() : null)+
				(m_policy != null ? (" policy: "+ m_policy.toString()) : "")+
			(m_expires != null ? " expires:"+m_expires.toString() : "");
	}
	
	//
	// Standard protocol methods
	//

	public String
	toString()
	{
		return "RMOutboundEvt: " + summary();
	}

	/* (non-Javadoc)
	 * @see progress.message.broker.LogEvent#streamSizeBody()
	 */
	protected int 
	streamSizeBody()
	{
		// Stream and log forms are identical, so the same size applies.
		return serializedSizeBody();
	}


	/* (non-Javadoc)
	 * @see progress.message.broker.LogEvent#serializedSizeBody()
	 */
	protected int 
	serializedSizeBody()
	{
        // The constants 8 and 1 count the expiry long and the policy-present boolean that
        // writeBody writes between the strings and the policy.
        int size = serializedSizeNullOrUTF(m_endpointS) + serializedSizeNullOrUTF(m_internalFaultDestination) + serializedSizeNullOrUTF(m_sequenceIdentifier)+
            serializedSizeNullOrUTF(m_rmConstantsURI) + serializedSizeNullOrUTF(m_soapConstantsURI) + 8 + 1 +
            (m_policy != null ? m_policy.serSize() : 0) + serializedSizeNullOrUTF(m_wsaNS);
        
		return size;
	}

	// The EPR is persisted by converting it with toDOM, then serializing it with XMLUtils

	private String
	stringify(EndpointReference epr) {
		Element e = epr.toDOM(null);
        return XMLUtils.ElementToString(e);
		
	}

	/**
	 * Types 122, 123 and 124 stored only the address, so the text becomes a new Address; other
	 * types stored the XML produced by stringify, which is parsed back into an element.
	 * IOExceptions pass through, and any other exception, such as an XML parse failure, is wrapped
	 * as an IOException carrying its message.
	 */
	private EndpointReference
	parse(String s)
	throws java.io.IOException
	{
        if (s == null) {return null; }
		try {
            if (m_type == 124 || m_type == 122 || m_type == 123) {

                return new EndpointReference(new Address(s));

            } else {

			    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(s.getBytes());
				Element el = XMLUtils.newDocument(bais).getDocumentElement();
				return new EndpointReference(el);

            }
		} catch (java.io.IOException ie) {
			throw ie;
		} catch (Exception e) {
			throw new java.io.IOException(e.getMessage());
		}

	}


}
