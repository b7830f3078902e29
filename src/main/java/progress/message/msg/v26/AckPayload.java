package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IAckHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * The AckPayload contains the acknowledegment message body.
 */
public final class AckPayload extends Payload implements IAckHandle, IWindowAckHandle {
    static final int s_ackMemSize = MemoryUtil.estimateBaseSize(AckPayload.class);

    static final byte ACK_PAYLOAD_LENGTH = 16; // bytes (not including
    // preparse etc.)
    private static int s_trackingPos = 0;
    /**
     * Err follows the 6-byte tracking number, so it starts at 6; the long field follows the 2-byte
     * err, at 8.
     */
    private static int s_errPos = s_trackingPos + 6;
    private static int s_clientIdPos = s_errPos + 2;
    
    /**
     * the pre body buffer could have been passed in the guaranteed 
     * tracking number
     */
    private boolean m_preBodyDirty = false;
    private byte[] m_preBodyBuffer = null;
    private long m_guarTrackingNum = -1;
    private boolean m_isGuarenteedInit = false;
    
    private long m_trackingNum;
    private short m_err;
    private long m_longField;
    
    private int m_txnId;
    private boolean m_hasTxnIdInit = false;
    
    private byte [] m_bodyBuffer;
    
    /** -1 means this ACK is not for the split-deliver subject case 
     * 	otherwise, the ID of the wildcard sub that this payload ACKs
     */
    private short m_subjectTracking = (short)-1;
    
    // Factory ------------------------------------------------

    /**
     * Create an ack payload for the given message.
     */
    public AckPayload(Mgram mgram) {
	super(mgram);	
	m_bodyBuffer = new byte[ACK_PAYLOAD_LENGTH];
    }

    private AckPayload(AckPayload ap, Mgram owner){
        super(ap, owner);
        m_bodyBuffer = ap.m_bodyBuffer;
        m_longField = ap.m_longField;
        m_err = ap.m_err;
        m_guarTrackingNum = ap.m_guarTrackingNum;
        m_hasTxnIdInit = ap.m_hasTxnIdInit;
        m_isGuarenteedInit = ap.m_isGuarenteedInit;
        m_preBodyBuffer = ap.m_preBodyBuffer;
        m_preBodyDirty = ap.m_preBodyDirty;
        m_trackingNum = ap.m_trackingNum;
        m_txnId = ap.m_txnId;
        m_subjectTracking = ap.m_subjectTracking;
    }
    
    protected boolean isDirty(){
        return m_preBodyDirty;
    }
    
    /**
     * copy the ACK for the given owner, with its own buffers
     */
    public Object clone(Mgram owner)
        throws CloneNotSupportedException{
        AckPayload ap = new AckPayload(this, owner); 
        ap.m_mgram = owner;
        // A dirty pre-body buffer is not copied, because the next sync rebuilds it from the copied
        // fields.
        if(m_preBodyBuffer != null && !m_preBodyDirty){
            ap.m_preBodyBuffer = new byte[m_preBodyBuffer.length];
            System.arraycopy(m_preBodyBuffer,0, ap.m_preBodyBuffer, 
            				0,m_preBodyBuffer.length );
        }
        else{
            ap.m_preBodyBuffer = null;
        }
        // The private constructor shares the body buffer with the source; a fresh copy here keeps
        // later setters on the clone from changing the original.
        ap.m_bodyBuffer = new byte[m_bodyBuffer.length];
        System.arraycopy(m_bodyBuffer,0, ap.m_bodyBuffer, 0,
			m_bodyBuffer.length);
        return ap;
    }
    
    // Payload --------------------------------------------------------

    
    /**
     * Initialize the ack payload from the input stream. 
     */
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
	throws IOException, EMgramFormatError{
        	// handle the pre-body bytes
        	if (m_mgram.isGuarenteed()) {
        	    // Pre-body fields are read in the order guaranteed tracking (6 bytes), txn id (4
        	    // bytes), subject tracking (2 bytes); writePreBodyToStream must write them in the
        	    // same order and under the same conditions.
        	    m_guarTrackingNum = StreamUtil.read6ByteLong(is);
        	    // Marking dirty means the next sync rebuilds the pre-body buffer from these fields
        	    // rather than using a stale buffer.
        	    m_preBodyDirty = true;
        	}

        	if (m_mgram.hasTxn()) {
        	    m_txnId = StreamUtil.readInt(is);
        	    m_preBodyDirty = true;
        	}
        	
        if (m_mgram.getType() == 36) {
          m_subjectTracking = StreamUtil.readShort(is);
          m_preBodyDirty = true;
        }      
        	    
	    StreamUtil.readBytes(is, m_bodyBuffer, 0, ACK_PAYLOAD_LENGTH);
	    // Body layout is fixed at 16 bytes: a 6-byte tracking number at 0, a 2-byte err at 6 and
	    // an 8-byte long field at 8 (6 + 2 + 8 = 16).
	    m_trackingNum = ArrayUtil.read6ByteLong(m_bodyBuffer, s_trackingPos);
	    m_err = ArrayUtil.readShort(m_bodyBuffer, s_errPos);
	    m_longField = ArrayUtil.readLong(m_bodyBuffer, s_clientIdPos);
	    
	    // Parsing is finished once the full body has been read.
	    m_mgram.setStatus(3);
    }
        
      /**
        * Set the guaranteed tracking number.
    */
   public void setGuarenteed(long tracking){
       // The in-place patch is only valid when a synced pre-body buffer already holds the
       // guaranteed field at offset 0; otherwise the field is rebuilt on the next sync.
       if(!m_isGuarenteedInit || m_preBodyDirty){
           // make pre-body dirty since the guaranteed field isn't
           // in a synced buffer
           m_preBodyDirty =true;
       }
       else{
           // don't keep the buffer dirty
           ArrayUtil.write6ByteLong(m_preBodyBuffer, 0, tracking);
       }
       m_guarTrackingNum = tracking;
   }
    
    public long getGuarenteedTrackingNum() {
	return m_guarTrackingNum;
    }
    
    /**
     * Returns a byte[] for the payload of the message
     */
    protected byte [] toByteArray (){
	    int offset = 0;

    	    // sync first so the pre-body buffer is current
    	    sync();
	    int preBodyLength = 0;
	    if(m_preBodyBuffer!=null) preBodyLength += m_preBodyBuffer.length;
    	    byte [] result  = 
    		new byte[ACK_PAYLOAD_LENGTH + preBodyLength]; 
    	
        if (preBodyLength > 0) {
            System.arraycopy(m_preBodyBuffer, 0, result, 0, preBodyLength);
            offset += preBodyLength;
    	    }

    	    System.arraycopy(m_bodyBuffer, 0, result, offset, ACK_PAYLOAD_LENGTH);
    
    	    return result;
    }
    
    /**
     * Create a payload with the given attributes.
     */
    static byte [] createPayload(long msgTracking, long clientID, short err,
				 boolean guaranteed, long ackTracking,
				 boolean txn, int tid)
    {

	int preBodyCount = 0;
	if (guaranteed) {
	    preBodyCount += 6;
	}
	if (txn) {
	    preBodyCount += 4;
	}
	
	// The result is the pre-body followed by the 16-byte body; no pre-body gives exactly 16 bytes.
	byte[] result = new byte[ACK_PAYLOAD_LENGTH + preBodyCount];

	if (guaranteed) {
	    ArrayUtil.write6ByteLong(result, 0, ackTracking);
	}
	if (txn) {
	    // The txn id always ends the pre-body here: at 6 when guaranteed (6 + 4 = 10 bytes), else
	    // at 0 (4 bytes).
	    ArrayUtil.writeInt(result, preBodyCount - 4, tid);
	}

	// do the same as what setClientID does
	setLongField(clientID, result, preBodyCount);
    	setErr(err, result, preBodyCount);
    	setTrackingNumber(msgTracking, result, preBodyCount);

	return result;
    }

    /**
     * Create an array to represent the given
     * window ack fields.
     */
    static byte[] createWindowAckPayload(long receiptTracking, long storageTracking, short err, boolean guaranteed, long ackTracking, boolean txn, int tid)
    {
	return createPayload(receiptTracking, storageTracking, err, guaranteed, ackTracking, txn, tid);
    }

    /**
     * Create a payload with the given attributes, using subject tracking num.
     */
    static byte [] createSplitDeliveryPayload(long msgTracking, long clientID, short err,
			 boolean guaranteed, long ackTracking,
			 boolean txn, int tid, short subjectTracking)
    {
    int preBodyCount = 0;
    if (guaranteed) {
		preBodyCount += 6;
    }
    if (txn) {
		preBodyCount += 4;
    }
    // Unlike createPayload, the 2-byte subject tracking is always added and always ends the
    // pre-body. With guaranteed and txn: tid at 6, subject at 10, body from 12, 28 bytes in all.
    preBodyCount += 2;
  
    byte[] result = new byte[ACK_PAYLOAD_LENGTH + preBodyCount];	
    short preBodyOffset = 0;
    if (guaranteed) {
		ArrayUtil.write6ByteLong(result, 0, ackTracking);
		preBodyOffset+=6;
    }
    if (txn) {
		ArrayUtil.writeInt(result, preBodyOffset, tid);
		preBodyOffset+=4;
    }
    ArrayUtil.writeShort(result, preBodyCount - 2, subjectTracking);

    // do the same as what setClientID does
    setLongField(clientID, result, preBodyCount);
  	setErr(err, result, preBodyCount);
  	setTrackingNumber(msgTracking, result, preBodyCount);

    return result;
    }

    protected void syncPayload(){
    	if(m_preBodyDirty){    	    
    	    ByteArrayOutputStream bos  = new ByteArrayOutputStream();	    
    	    try{
    		writePreBodyToStream(bos);	
    	    } catch(IOException e){
    		e.printStackTrace();
    	    }
    	    // The buffer is rebuilt from the fields, so setters that marked it dirty take effect
    	    // here.
    	    m_preBodyBuffer = bos.toByteArray();
    	    // mark the fields as having been initialized
    	    m_isGuarenteedInit = m_mgram.isGuarenteed();
    	    m_hasTxnIdInit = m_mgram.hasTxn();
    	    m_preBodyDirty = false;
	    }
    }
    
    /**
       Write the pre-body dependent fields to the stream
       @throws IOException if there is a problem writing to the stream
     */
    private void writePreBodyToStream(OutputStream os) 	throws IOException{
        
		if(m_preBodyDirty){
		    // if we have a guaranteed tracking #, slap it on
		    boolean isGuarenteed = m_mgram.isGuarenteed();
		    boolean isTxn = m_mgram.hasTxn();
		    
		    if(isGuarenteed){
		        StreamUtil.write6ByteLong(m_guarTrackingNum, os);
		    }
		    // if we have a txnId, slap it on
		    if(isTxn){
		        StreamUtil.writeInt(m_txnId, os);
		    }
		    
	        // Same type check as on the read side, so the subject tracking is written only for
	        // that message type.
	        if (m_mgram.getType() == 36) {
		 	      StreamUtil.writeShort(m_subjectTracking, os);
		    }
		}
		else if(m_preBodyBuffer!=null){
		    // prebody isn't dirty - write the old buffer
		    os.write(m_preBodyBuffer);
		}
    }

    /**
	Write the payload to the given output stream  
    */
    public void writeToStream(OutputStream os) throws IOException {
        
        writePreBodyToStream(os);
    	    os.write(m_bodyBuffer);
    }
    
    /**
       Sets the transaction id of the parent message
    */
    public void setTxn(int tid){
        // update the synced buffer in place if the txn id is already there,
        // otherwise mark the pre-body dirty
        if(m_hasTxnIdInit && !m_preBodyDirty){
            // Inside a synced pre-body the txn id sits after the 6-byte guaranteed tracking number
            // when that is present, else at 0.
            if(m_isGuarenteedInit){
                ArrayUtil.writeInt(m_preBodyBuffer, 
                                   6, tid);
            }
            else{
                ArrayUtil.writeInt(m_preBodyBuffer, 0, tid);
            }
        }
        else{
            m_preBodyDirty = true;
        }
        m_txnId = tid;
    }
    
    void removeTxn(){
        // Dirty forces a rebuild so the txn id is dropped or kept according to the message's
        // current txn state.
        m_preBodyDirty = true;
        m_txnId = 0;
    }
    
    
    /**
       Gets the transaction id of the parent message
    */
    public int getTxnId(){
	return m_txnId;
    }
    
    /**
     * Returns the length of this payload.
     */
    public int length() {
    	// Sync can change the pre-body buffer length, so it must run before measuring.
    	sync();
	
	int length = 0;
	if(m_preBodyBuffer!=null) length += m_preBodyBuffer.length;
	return length +  ACK_PAYLOAD_LENGTH;
    }
    
    protected int memoryLength(){
        sync();
	    return s_ackMemSize + length();
    }
    
    
    /**
     * Get the client id from the payload.
     */
    public long getClientID() {
	return  m_longField;
    }

    /**
     * Set the client id for this message.
     */
    public void setClientID(long id) {
    	// The cached field and the body bytes are both updated so the getter and the serialized
    	// form agree.
    	m_longField = id;
    	setLongField(id, m_bodyBuffer, 0);
    }

    private static void setLongField(long id, byte buffer[], int posOffset) {
	ArrayUtil.writeLong(buffer, posOffset + s_clientIdPos, id);
    }

    /**
     * Get the err value from this payload.
     */
    public short getErr() {
	return m_err;
    }

    /**
     * Set the err value for this payload.
     */
    public void setErr(short err) {
    	m_err = err;
    	setErr(err, m_bodyBuffer, 0);
    }

    private static void setErr(short err, byte buffer[], int posOffset) {
    	ArrayUtil.writeShort(buffer, posOffset + s_errPos, err);
    }
	
    /**
     * Get the tracking number from this payload.
     */
    public long getTrackingNumber() {
	return m_trackingNum;
    }

    /**
     * return false - ack payloads are never encrypted
     */
    public boolean isEncrypted(){
	return false;
    }
    
    /**
     * Set the tracking number for this payload.
     */
    public void setTrackingNumber(long number) {
    	m_trackingNum = number;
    	setTrackingNumber(number, m_bodyBuffer, 0);
    }
    
    public HashMap getPayloadProperties(){
	HashMap result = new HashMap();
	// The body and pre-body arrays are stored by reference, so changes to them show through this
	// map.
	result.put("ACK_BODY_BUFFER", m_bodyBuffer);
	result.put("ACK_CLIENT_ID", new Long(m_longField));
	result.put("ACK_ERR", new Short(m_err));
	result.put("ACK_GUAR_TRACKING_NUMBER", new Long(m_guarTrackingNum));
	result.put("ACK_HAS_TXN_ID", new Boolean(m_hasTxnIdInit));
	result.put("ACK_IS_GUAR_INIT", new Boolean(m_isGuarenteedInit));
	result.put("ACK_PRE_BODY_BUFFER", m_preBodyBuffer);
	result.put("ACK_PRE_BODY_DIRTY", new Boolean(m_preBodyDirty));
	result.put("ACK_TRACKING_NUMBER", new Long(m_trackingNum));
	result.put("ACK_TXN_ID", new Integer(m_txnId));
    result.put("ACK_SUBJECT_TRACKING", new Short(m_subjectTracking));
	return result;
    }

    public void setPayloadProperties(HashMap map){
	// Every key must be present; a missing boxed value fails on unboxing with a
	// NullPointerException.
	m_bodyBuffer = (byte[])map.get("ACK_BODY_BUFFER");
	m_longField = ((Long)map.get("ACK_CLIENT_ID")).longValue();
	m_err = ((Short)map.get("ACK_ERR")).shortValue();
	m_guarTrackingNum = ((Long)map.get("ACK_GUAR_TRACKING_NUMBER")).longValue();
	m_hasTxnIdInit = ((Boolean)map.get("ACK_HAS_TXN_ID")).booleanValue();
	m_isGuarenteedInit = ((Boolean)map.get("ACK_IS_GUAR_INIT")).booleanValue();
	m_preBodyBuffer = (byte[])map.get("ACK_PRE_BODY_BUFFER");
	m_preBodyDirty = ((Boolean)map.get("ACK_PRE_BODY_DIRTY")).booleanValue();
	m_trackingNum = ((Long)map.get("ACK_TRACKING_NUMBER")).longValue();
	m_txnId = ((Integer)map.get("ACK_TXN_ID")).intValue();
	m_subjectTracking = ((Short)map.get("ACK_SUBJECT_TRACKING")).shortValue();
    }

    // Static Helpers
				       
    /**
     * Sets the tracking number on the payload. 
     */
    static void setTrackingNumber(long number, byte buffer[], int posOffset) {
	ArrayUtil.write6ByteLong(buffer, posOffset + s_trackingPos, number);
    }


    /**
     * Get the receipt tracking number.
     *
     * For window acks, getTrackingNumber() is equivalent to
     * getReceiptTrackingNumber().
     */
    public long getReceiptTrackingNumber() {
        return getTrackingNumber();
    }


    /**
     * Set the receipt tracking number.
     *
     * This method always calls setTrackingNumber().
     */
    public void setReceiptTrackingNumber(long number) {
        setTrackingNumber(number);
    }

    /**
     * Get the storage tracking number.
     */
    public long getStorageTrackingNumber() {
        // For window acks the storage tracking number shares the client id slot in the body.
        return getClientID();
    }


    /**
     * Set the storage tracking number.
     */
    public void setStorageTrackingNumber(long number) {
        setClientID(number);
    }

    public IWindowAckHandle getWindowAckHandle() {
        return this;
    }
	  
    /**
     * -1 is the marker for an ack that is not for a split-deliver subject.
     */
    public boolean isSubjectAck() { return m_subjectTracking != -1; }
	 
    public short getSubjectTracking() { return m_subjectTracking; }

    public void setSubjectTracking(short subjectTracking) { 
      m_subjectTracking = subjectTracking;
      // The new value reaches the wire only on the next sync, and only when the message type is
      // the one that carries subject tracking.
      m_preBodyDirty = true;
    }
  
    public IAckHandle getAckHandle() {
        return this;
    }

    // Protected ------------------------------------------------

    protected void dump(){
        PrintStream log = SessionConfig.getLog();
        synchronized(log){
            log.print("Guaranteed Tracking Number: ");
            
            if(m_mgram.isGuarenteed()){
                log.println(this.getGuarenteedTrackingNum());
            }
            else{
                log.println("NONE");
            }

            log.println("Acknowledged Message Tracking Number: " +
			this.getTrackingNumber());
            
            log.println("Error Code: " + this.getErr());
            log.println("Client ID: " + this.getClientID());
        }
    }

    /**
     * Return a string summarizing the window ack fields.
     */
    public String windowAckSummaryString() {
        return
          "received=" + getReceiptTrackingNumber() +
          ",stored=" + getStorageTrackingNumber() +
          ",txn=" + getTxnId() +
          ",err=" + getErr();
    }

}
