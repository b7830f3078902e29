package progress.message.broker.durable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.WrappedDataInputStream;
import progress.message.util.WrappedDataOutputStream;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 *	This class holds the "header information" that
 *	is located within the payload region of an Mgram and is
 *	associated with messages in transit (requiring subsequent
 *	confirm messages) or awaiting a confirmation that that
 *	the message has been received by the client.
 *
 *	At each layer we define Serialize/Unserialize methods where
 *	even if the implementation might do nothing since no new
 *	fields are added, for example, we still include such a
 *	mechanism to make it explicit that an interface creator
 *	should at least consider the issue.
 */
final class DurableHeaderInfo implements IDurableHeaderInfo {
		
	/**
	 * serialize() and unserialize() must handle these fields in the same order. m_routing,
	 * m_allRouting and m_brokerName are not in that format, so unserialize() leaves them as they
	 * were.
	 */
	private boolean m_isJMSPersistent;
	//	generally this should be done via a msg.getPersistentStatus()
	//	call. Here I reverse what happens in Mgram() contructor. 
	private boolean m_isNonPersistentReplicated;
	//	generally this should be done via a msg.getPersistentStatus()
	//	call. Here I reverse what happens in Mgram() contructor. 
	private boolean m_isDiscardable;
	//	another flag generally. (see msg.isDiscardable())
	private ISubject m_subject;
	//	The subject. 
	private long m_expiration;
	//	The expiration of the message, after which it will be discarded
	//	and not sent to the durable client.
	private String m_jmsMessageID;
	//	The JMSMessageID of the JMS Message.
	private int m_priority;
	//	The message priority. See msg.getPriority().
	private boolean m_redelivered;
	//	returned by JMSRedelivered() during recovery.
	private String m_routing;
    //The routing string associated with the message
    private Vector m_allRouting;
    //All routing entries associated with the message
    private long m_clientId;
    //client id associated with this info

    private ISidebandData m_data = (MgramFactory.getMgramFactory()).buildSidebandData();
    
    //A string indicating the broker from which the AI to which this message was sent is connected to
    private String m_brokerName;
  
    /**
	 *	Default contructor.
	 */
	public DurableHeaderInfo() {}
		
		
	
	//
	//
	//	PUBLIC METHODS
	//
	//

	/**
	 *	This extracts relevant information from the mgram and stores
	 *	it in this class for treatment outside of the message payload.
	 *
	 *	@param mg the message to retrieve information from.
     *  @param clientId the client id of the mgram
	 */
	public void setReplyInformation(IMgram mg, long clientId) {
     
        // The mgram may have no sideband data; an empty one is built so the getters that read
        // m_data do not meet null here.
        m_data = mg.getSidebandData();
        if (m_data == null)
            m_data = (MgramFactory.getMgramFactory()).buildSidebandData();
        
        //  careful, this method could do too much (decode the routing
        //  string). 
		m_routing = mg.getRoutingHandle().getRouting();
        //set the AllRouting
        m_allRouting = mg.getRoutingHandle().getAllRouting();
		//	We init both values during reply creation.
		m_isJMSPersistent = mg.isJMSPersistent();
		m_isNonPersistentReplicated = mg.isNonPersistentReplicated();
		m_isDiscardable = mg.isDiscardable();
		m_subject = mg.getSubject();
		m_expiration =  mg.getTTE();
		m_jmsMessageID = Envelope.getMessageID(mg); 
		m_priority = mg.getPriority();
		// The redelivered flag is taken from isSuccessor().
		m_redelivered = mg.isSuccessor();
        // The client id comes from the caller, not from the mgram.
        m_clientId = clientId;
	}
	

    /**
     *  gets the sidband data associated with this info
     */
    public ISidebandData getSidebandData()
    { return m_data;}
    /**
     *  gets the client id associated with this guy
     */
    public long getClientId()
    { return m_clientId;}

	/**
	 *	Used by replication and the client to get non-system header properties.
	 *
	 *	@return the user properties of the sideband data.
	 */
	public Hashtable getUserProperties()    
        { return m_data.getProperties(); }
	

	/**
	 *	Used to initialize the server reply operation during recovery.
	 *	
	 *	@return value of m_isJMSPersistent.
	 */
	public boolean isJMSPersistent()    
        { return m_isJMSPersistent; }
	

	/**
	 *	Used to initialize the server reply operation during recovery.
	 *	
	 *	@return value of m_isNonPersistentReplicated.
	 */
	public boolean isNonPersistentReplicated()    
        { return m_isNonPersistentReplicated; }
	

	/**
	 *	Used to initialize the server reply operation during recovery.
	 *	
	 *	@return value of m_isDiscardable.
	 */
	public boolean isDiscardable()    
        { return m_isDiscardable; }
	

	/**
	 *	Used to initialize the server reply operation during recovery.
	 *	
	 *	@return value of m_subject.
	 */
	public ISubject getSubject()    
        { return m_subject; }
	
	
	/**
	 *	Returns the ReplyTo subject of the sideband data.
	 *	
	 *	@return the ReplyTo String.		
	 */
	public String getReplyToSubject() {
		//
		return m_data.getReplyTo();
	} 
	

	/**
	 *	Used by the replication and the client to get the expiry time.
         *	<p>
         *	This is set up from the input
         *	message (whether it is a duplicate or not).
	 *	
	 *	@return value of m_expiration.
	 */
	public long getJMSExpiration()    
        { return m_expiration; }
	


	/**
	 *	Used by the replication and the client to get the JMSMessage ID 
         *	<p>
         *	This is set up from the input
         *	message (whether it is a duplicate or not).
	 *	
	 *	@return value of m_jmsMessageID.
	 */
	public String getJMSMessageID()    
        {  return m_jmsMessageID; }
	

	
	/**
	 *	Used by the replication and the client to get the JMS priority.
         *	<p>
         *	This is set up from the input
         *	message (whether it is a duplicate or not).
	 *	
	 *	@return value of m_priority.
	 */
	public int getJMSPriority()    
        { return m_priority; }
	

	
	/**
	 *	Used by the replication and the client to get the redelivered flag.
         *	<p>
         *	This is set up from the input
         *	message (whether it is a duplicate or not).
	 *	
	 *	@return value of m_redelivered.
	 */
	public boolean getJMSRedelivered()    
        { return m_redelivered; }
	
	
	/**
	 *	Returns the m_timeStamp variable of the sideband data.
	 *
	 *	@return the JMS timestamp.
	 */
	public long getJMSTimeStamp() {
		//
		return m_data.getTimestamp();
	}

	
	/**
	 *	Returns the JMS type m_type variable of the sideband data.
	 *
	 *	@return the JMS type.
	 */
	public String getJMSType() {
		//
		return m_data.getType();
	}
	

	/**
	 *	Returns the correlation ID (a String) from the m_corrId
	 *	variable of sideband data.
	 *
	 *	@return the correlation ID
	 */
	public String getCorrelationID() {
		//
		return m_data.getCorrelationID();
	}
	

	/**
	 *	Getter for the broker name where the message originated.
	 *
	 *	@return value of the m_brokerName
	 */
	public String getOriginationBroker() {
		//
		return m_brokerName;
	}
	

	/**
	 *	Method used to set the broker where this message originated
	 *	from. 
	 */
	public void setBrokerName(String brokerName) {
		//
		m_brokerName = brokerName;
	}

	
	/**
	 *	Used by the replication and the client to get the complete routing string.
     *	<p>
     *	This is set up from the input
     *	message (whether it is a duplicate or not).
	 *	
	 *	@return string containing the full routing info.
	 */
	public String getRouting()
        { return m_routing; }

    /**
     *	Used by the replication and the client to get all routing entries.
     *	<p>
     *	This is set up from the input
     *	message (whether it is a duplicate or not).
     *	
     *	@return vector containing all routing info.
     */
    public Vector getAllRouting()
        { return m_allRouting; }
	
  	
	//
	//
	//	SERIALIZATION
	//
	//
	
	/**
	 *	This is used to unserialize the contents from the stream.
	 *
	 *	@exception IOException generic IO exception
	 */
	protected final void unserialize(DataInput dinput) throws IOException {
		//	
		//	Unserialize the object containing the header data. This is done
		//	in byte array format.
		int length = dinput.readInt();
		//
		byte []buffer = new byte[length];
		// The sideband bytes are length-prefixed. readFully blocks until exactly length bytes
		// arrive and throws EOFException if the stream ends first; a negative length has already
		// thrown NegativeArraySizeException above.
		dinput.readFully(buffer);
        // A fresh sideband object replaces the old one, so no earlier properties carry over.
        m_data = (MgramFactory.getMgramFactory()).buildSidebandData();
        m_data.fromByteArray(buffer, 0);
		//
		m_isJMSPersistent = dinput.readBoolean();
		// The three flags are read in the order serialize() writes them.
		m_isNonPersistentReplicated = dinput.readBoolean();
		m_isDiscardable = dinput.readBoolean();
		// createFromStream takes the wrapped stream type; it wraps the same input, so the fields
		// below are read right after the subject.
		WrappedDataInputStream dos = new WrappedDataInputStream(dinput);
		m_subject = Subject.createFromStream(dos);
		//
		m_expiration = dinput.readLong();
		// readUTF expects the two-byte length prefix that writeUTF puts in front.
		m_jmsMessageID = dinput.readUTF();
		m_priority = dinput.readInt();
		m_redelivered = dinput.readBoolean();
        //
        //read in the client id
        m_clientId = dinput.readLong();
	}
	

	/**
	 *	This is used to serialize the contents to the stream.
	 *
	 *	@exception IOException generic IO exception
	 */
	protected final void serialize(DataOutput doutput) throws IOException {
		
		// Format: int length and sideband bytes, three flags, subject, long expiration, UTF
		// JMSMessageID, int priority, redelivered flag, long client id. A field added here must be
		// read at the same position in unserialize().
		byte []buffer;
		//
		buffer = m_data.getNewByteArray();
        
		//
		doutput.writeInt(buffer.length);
		doutput.write(buffer);
		//
		doutput.writeBoolean(m_isJMSPersistent);
		doutput.writeBoolean(m_isNonPersistentReplicated);
		doutput.writeBoolean(m_isDiscardable);
		//	
		WrappedDataOutputStream dos = new WrappedDataOutputStream(doutput);
		// m_subject must have been set by setReplyInformation() or unserialize() first; a new
		// instance holds a null subject.
		m_subject.writeToStream(dos);
		//
		doutput.writeLong(m_expiration);
		// The UTF form holds at most 65535 encoded bytes.
		doutput.writeUTF(m_jmsMessageID);
		doutput.writeInt(m_priority);
		doutput.writeBoolean(m_redelivered);
        // The client id is last on both sides of the format.
        doutput.writeLong(m_clientId);
	}
	
}
