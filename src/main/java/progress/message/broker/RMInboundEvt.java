/*
 * Saves the state of a WS-RM receiving sequence into a log event so that recovery can rebuild it
 * through RMManager.redoBegin. The constructor copies endpoint references both as objects and as
 * XML strings, plus the identifiers, namespace URIs, expiry, policy, last message number and the
 * message numbers. writeBody puts these strings in a fixed order, with null written as an encoded
 * empty string, then an expiry long, a policy flag, the policy itself and the addressing
 * namespace. Types 121 and 130 add a block of message numbers at the end. m_type chooses which
 * optional parts are read and how endpoint strings are parsed, and the size methods follow the
 * same rules.
 */
package progress.message.broker;

import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

import org.apache.axis.InternalException;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Element;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * RM events being wrapped to log.
 * 
 * 
 */
public class RMInboundEvt extends LogEvent {
	private String m_requestMid;
	private EndpointReference m_requestReplyTo;
	private EndpointReference m_acksTo;
	private EndpointReference m_endpoint;
	private String m_requestReplyToS;
	private String m_acksToS;
	private String m_endpointS;
	private String m_sequenceIdentifier;
	private String m_returnSequenceIdentifier;
	private String m_rmConstantsURI;
	private String m_soapConstantsURI;
	private Date m_expires;
	private RMPolicy m_policy;
	/**
	 * The constructor replaces this with the sequence's namespace, and a read replaces it only for
	 * types 128 and 130; other types keep this default.
	 */
	private String m_wsaNS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

	private long m_designatedLastMessageNumber;
	/**
	 * Message numbers as Long, taken from the keys of the sequence's sorted message list in key
	 * order.
	 */
	private ArrayList m_messageList;

	/**
	 * Chooses the optional sections and the parsing style; the public constructor sets it to 128,
	 * and the short constructor sets the type being read.
	 */
	private short m_type = 128;

	public RMInboundEvt(RMReceiveSequence rrs) {
		RMSequence seqState = rrs.getSequenceState();
		if (rrs.getRequestReplyTo() != null) {
			m_requestReplyTo = rrs.getRequestReplyTo();
			m_requestReplyToS = stringify(m_requestReplyTo);
		} 

		if (rrs.getRequestMessageID() != null)
			m_requestMid = rrs.getRequestMessageID().toString();

		if (seqState.getAcksTo() != null) {
			// If reading the AcksTo address fails, the trace is printed and both m_acksTo and
			// m_acksToS stay null, so the field is later written as empty.
			try {
				m_acksTo = seqState.getAcksTo().getAddress();
				m_acksToS = stringify(m_acksTo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		m_endpoint = seqState.getEndpointReference();
		if (m_endpoint != null)
			m_endpointS = stringify(m_endpoint);

		m_sequenceIdentifier = seqState.getSequenceIdentifier().getIdentifier()
				.toString();
		m_returnSequenceIdentifier = seqState.getReturnSequenceIdentifier();
		m_rmConstantsURI = rrs.getConstants().getNSURI();
		m_soapConstantsURI = rrs.getSOAPConstants().getEnvelopeURI();
		m_expires = seqState.getExpires();
		m_policy = seqState.getPolicy();
		m_designatedLastMessageNumber = seqState
				.getDesignatedLastMessageNumber();
		m_wsaNS = rrs.getWSANS();
		SortedMap map = seqState.getMessageList();
		Set set = map.keySet();
		// The keys are copied while this thread holds the map's monitor, so code that locks the
		// same map cannot change it during the copy; only keys are kept, not message bodies.
		synchronized(map) {
			// only the message numbers are kept
			m_messageList = new ArrayList(map.size());
			for (Iterator it = set.iterator(); it.hasNext();) {
				Long l = (Long) it.next();
				m_messageList.add(l);
			}
		}
		// type() always returns 128, so events built here never write or count the message-number
		// block.
		m_type = type();
	}

	RMInboundEvt(short type) {
		m_type = type;
	}

	public short type() {
		return 128;
	}

	public EndpointReference getRequestReplyTo() {
		return m_requestReplyTo;
	}

	public String getRequestMid() {
		return m_requestMid;
	}

	public EndpointReference getAcksTo() {
		return m_acksTo;
	}

	public EndpointReference getEndpointReference() {
		return m_endpoint;
	}

	public String getSequenceIdentifier() {
		return m_sequenceIdentifier;
	}

	public String getReturnSequenceIdentifier() {
		return m_returnSequenceIdentifier;
	}

	public String getWSANS() {
		return m_wsaNS;
	}

	public String getRMConstantsURI() {
		return m_rmConstantsURI;
	}

	public String getSoapConstantsURI() {
		return m_soapConstantsURI;
	}

	public Date getExpires() {
		return m_expires;
	}

	public RMPolicy getPolicy() {
		return m_policy;
	}

	public long getDesignatedLastMessageNumber() {
		return m_designatedLastMessageNumber;
	}

	public ArrayList getMessageList() {
		return m_messageList;
	}

	protected int memSizeBody() {
		int syncExtras = 0;
		// The 16 bytes cover the last message number and the count, and each message number adds
		// 8; three messages give 16 + 24 = 40.
		if (m_type == 121 || m_type == 130)
			syncExtras = 16 + m_messageList.size() * 8;

		// Strings are counted by char count, not by encoded bytes, so this is an estimate of
		// memory use rather than of log size.
		return memSize(m_requestReplyToS) + memSize(m_requestMid)
				+ memSize(m_acksToS) + memSize(m_endpointS)
				+ memSize(m_sequenceIdentifier)
				+ memSize(m_returnSequenceIdentifier) + memSize(m_rmConstantsURI)
				+ memSize(m_soapConstantsURI) + (m_expires != null ? 8 : 0)
				+ (m_policy != null ? m_policy.memsize() : 0)
				+ memSize(m_wsaNS) + syncExtras;
	}

	protected void writeBodyToLog(OutputStream out, long maxbytes)
			throws IOException, ELogEventTooLong {
		// The full body size is checked first, so an oversize event writes nothing.
		if (maxbytes < serializedSizeBody())
			throw new ELogEventTooLong(this);
		writeBody(out);
	}

	private void writeBody(OutputStream os) throws IOException {
		writeNullOrUTF(m_requestReplyToS, os);
		writeNullOrUTF(m_requestMid, os);
		writeNullOrUTF(m_acksToS, os);
		writeNullOrUTF(m_endpointS, os);
		writeNullOrUTF(m_sequenceIdentifier, os);
		writeNullOrUTF(m_returnSequenceIdentifier, os);
		writeNullOrUTF(m_rmConstantsURI, os);
		writeNullOrUTF(m_soapConstantsURI, os);
		// 0 stands for "no expiry"; readBodyFromStream turns 0 back into null.
		StreamUtil.writeLong(m_expires == null ? 0 : m_expires.getTime(), os);
		// A presence flag comes before the policy, so the reader knows whether RMPolicy data
		// follows.
		StreamUtil.writeBoolean(m_policy != null, os);
		if (m_policy != null)
			m_policy.toLogStream(os);
		writeNullOrUTF(m_wsaNS, os);

		// The layout is the last message number, the count as a long, then one long per message
		// number, which matches syncExtras.
		if (m_type == 130 || m_type == 121) {
			StreamUtil.writeLong(m_designatedLastMessageNumber, os);
			StreamUtil.writeLong(m_messageList.size(), os);
			for (Iterator it = m_messageList.iterator(); it.hasNext();) {
				Long l = (Long) it.next();
				StreamUtil.writeLong(l.longValue(), os);
			}
		}
	}

	private int memSize(String s) {
		if (s == null)
			return 0;
		// null counts as 0, so missing fields add nothing to the memory estimate.
		return s.length();
	}

	private void writeNullOrUTF(String s, OutputStream os) throws IOException {
		// A null is written as an encoded empty string, so null and "" look the same once written.
		byte[] b = StringUtil.stringToUTF("");
		if (s == null) {
			os.write(b, 0, b.length);
			return;
		}

		b = StringUtil.stringToUTF(s);
		os.write(b, 0, b.length);
	}

	private int serializedSizeNullOrUTF(String s) {
		try {
			byte[] b = StringUtil.stringToUTF("");
			if (s != null) {
				b = StringUtil.stringToUTF(s);
			}
			return b.length;
		} catch (Exception e) {
			// this should never happen
			return 0;
		}
	}

	private String readNullOrUTF(InputStream is) throws IOException {
		String s = StreamUtil.readUTF(is);
		// An empty string comes back as null, which is how writeNullOrUTF's nulls are restored.
		if (s.length() == 0)
			return null;
		return s;
	}

	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
			throws IOException {
		writeBody(os);
	}

	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
			throws IOException {
		m_requestReplyToS = readNullOrUTF(in);
		if (m_requestReplyToS != null) {
			// For types 121 and 119 the stored string is read as a plain address, and the string
			// is then rebuilt in XML form from the parsed reference.
			m_requestReplyTo = parse(m_requestReplyToS);
			if (m_type == 121 || m_type == 119) {
				// may be a message to be kept in memory. Store string
				m_requestReplyToS = stringify(m_requestReplyTo);
			}
		} 

		m_requestMid = readNullOrUTF(in);
		m_acksToS = readNullOrUTF(in);
		if (m_acksToS != null) {
			m_acksTo = parseAcksTo(m_acksToS);
			if (m_type == 121 || m_type == 119) {
				// may be a message to be kept in memory. Store string
				m_acksToS = stringify(m_acksTo);
			}
		}
		m_endpointS = readNullOrUTF(in);
		if (m_endpointS != null) {
			m_endpoint = parse(m_endpointS);
			if (m_type == 121 || m_type == 119) {
				// may be a message to be kept in memory. Store string
				m_endpointS = stringify(m_endpoint);
			}
		}
		m_sequenceIdentifier = readNullOrUTF(in);
		m_returnSequenceIdentifier = readNullOrUTF(in);
		m_rmConstantsURI = readNullOrUTF(in);
		m_soapConstantsURI = readNullOrUTF(in);
		// An expiry of 0 is left as null, the same as writeBody's encoding of no expiry.
		long exp = StreamUtil.readLong(in);
		if (exp != 0)
			m_expires = new Date(exp);
		if (StreamUtil.readBoolean(in)) {
			m_policy = new RMPolicy();
			m_policy.fromLogStream(in);
		}
		// The addressing namespace is read only for types 130 and 128; for other types the next
		// bytes are left for the message-number block.
		if (m_type == 130 || m_type == 128)
			m_wsaNS = readNullOrUTF(in);

		if (m_type == 121 || m_type == 130) {
			m_designatedLastMessageNumber = StreamUtil.readLong(in);
			long mll = StreamUtil.readLong(in);
			// The count is cast to int only for the initial capacity; the loop still reads exactly
			// mll longs.
			m_messageList = new ArrayList((int) mll);
			while (mll > 0) {
				m_messageList.add(new Long(StreamUtil.readLong(in)));
				mll--;
			}
		}
	}

	public void redo(RecoveryMgr rm) {
		// Rebuilding the sequence is handed to the RMManager singleton, which gets this event and
		// its getters.
		RMManager.getRMManager().redoBegin(this);

	}

	protected String summary() {
		return m_sequenceIdentifier + " dest: " + m_endpoint
				+ (m_acksTo != null ? (" acksTo: " + m_acksTo) : "")
				+ (m_policy != null ? (" policy: " + m_policy.toString()) : "")
				+ (m_expires != null ? ("m_expires:" + m_expires.toString())
						: "");
	}

	public String toString() {
		return "RMInboundEvt: " + summary();
	}

	protected int streamSizeBody() {
		return serializedSizeBody();
	}

	protected int serializedSizeBody() {
		int syncExtras = 0;
		if (m_type == 121 || m_type == 130)
			syncExtras = 16 + m_messageList.size() * 8;
		// Follows writeBody item for item: each string's encoded length, 8 for expiry, 1 for the
		// policy flag, the policy's serSize, the namespace, and syncExtras for types 121 and 130.
		return serializedSizeNullOrUTF(m_requestReplyToS) + serializedSizeNullOrUTF(m_requestMid)
				+ serializedSizeNullOrUTF(m_acksToS) + serializedSizeNullOrUTF(m_endpointS)
				+ serializedSizeNullOrUTF(m_sequenceIdentifier)
				+ serializedSizeNullOrUTF(m_returnSequenceIdentifier)
				+ serializedSizeNullOrUTF(m_rmConstantsURI) + serializedSizeNullOrUTF(m_soapConstantsURI) + 8
				+ 1 // bool
				+ (m_policy != null ? m_policy.serSize() : 0) + serializedSizeNullOrUTF(m_wsaNS)
				+ syncExtras;
	}

	private String stringify(EndpointReference epr) {
		// The reference is turned into a DOM element, then into XML text, so it can be written as
		// a UTF string.
		Element e = epr.toDOM(null);
		return XMLUtils.ElementToString(e);
	}

	private EndpointReference parse(String s) throws IOException {
		if (s == null)
			return null;
		try {
			// For types 121 and 119 the text is treated as a bare address URI, not as an XML
			// element.
			if (m_type == 121 || m_type == 119)
				return new EndpointReference(new Address(s));

			// The string is turned into bytes with the platform default charset before it is
			// parsed as an XML document.
			ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
			Element el = XMLUtils.newDocument(bais).getDocumentElement();
			return new EndpointReference(el);
		} catch (IOException ie) {
			throw ie;
		} catch (Exception e) {
			// Exceptions that are not IO exceptions are rethrown as IOException with the same
			// message, so callers only deal with IO failures.
			throw new IOException(e.getMessage()); 
		}
	}

	private EndpointReference parseAcksTo(String s) {
		if (s == null)
			return null;
		// For types 121 and 119 the text is read as a SOAP body element, and the address is taken
		// from the AcksTo that it forms.
		if (m_type == 121 || m_type == 119) {
			ByteArrayInputStream bais = new ByteArrayInputStream(m_acksToS.getBytes());
			SOAPBodyElement sbe = new SOAPBodyElement(bais);
			AcksTo acksToAddress = new AcksTo(sbe);
			return acksToAddress.getAddress();
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
		try {
			// Parse failures are turned into Axis's unchecked InternalException, since this method
			// declares no checked exceptions.
			Element el = XMLUtils.newDocument(bais).getDocumentElement();
			return new EndpointReference(el);
		} catch (Exception e) {
			// this shouldn't happen
			throw new InternalException(e);
		}
	}
}
