package progress.message.msg.v25.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.broker.LogEvent;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.msg.v25.Mgram;
import progress.message.msg.v25.Payload;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.SessionConfig;

/**
 * Broker specific implement of the state event payload
 * 
 */
final class StateEventPayload extends
    progress.message.msg.v25.Payload
    implements IStateEventHandle {

    /**
     * estimated memory size of an instance of this class
     */
    static final int s_stateEventPayloadMemSize = MemoryUtil
        .estimateBaseSize(StateEventPayload.class);
    
    /**
     * The state event
     */
    private IStateEvent m_event;
    
    /**
     * tte/ttl convert flag, passed on when the event is read or written.
     */
    private boolean m_tteTTLConvert = false;
    
    /**
     * tracking #
     */
    private long m_trackingNum;

    /**
     * Holds the lock on the shared log so the event text and tracking number come out together,
     * not interleaved with other writers.
     */
    public void dump() {

        PrintStream log = SessionConfig.getLog();

        synchronized (log) {
            if (m_event != null) {
                log.print(m_event.toString());
                // The tracking number is printed only for guaranteed mgrams, matching when it is
                // serialized.
                if (m_mgram.isGuarenteed()) {
                    log.print("Tracking Num: " + m_trackingNum);
                }
            }
        }

    }
    
    /**
     * Creates a <code>StateEventPayload</code> without a state event
     * 
     * @param m
     *            the Mgram associated with this payload
     */
    public StateEventPayload(Mgram m) {
        // Used when reading; the event stays null until initPayloadFromStream runs, so
        // memoryLength and length would fail before that.
        super(m);
    }
    
    /**
     * Creates a <code>StateEventPayload</code> for the given state event
     * 
     * @param m
     *            the Mgram associated with this payload
     * @param event
     *            the state event
     * @param tteTTLConvert
     */
    public StateEventPayload(Mgram m, IStateEvent event, boolean tteTTLConvert) {
        super(m);
        m_tteTTLConvert = tteTTLConvert;
        m_event = event;
    }

    /**
     * sets tracking#
     * 
     * @param tracking
     */
    public void setGuarenteed(long tracking) {
        m_trackingNum = tracking;
    }

    /**
     * gets tracking#
     * 
     * @return tracking#
     */
    public long getGuarenteedTrackingNum() {
        return m_trackingNum;
    }

    /**
     * Returns false.
     * 
     * @return false
     */
    public boolean isDirty() {
        // Always false; the payload is rebuilt from the event on every write, not cached.
        return false;
    }
    
    /**
     * {@link Payload#memoryLength()}
     */
    public int memoryLength() {
        return s_stateEventPayloadMemSize + m_event.memsize();
    }
    
    /**
     *  {@link Payload#length()}
     */
    public int length() {
        // One byte for the convert flag plus the event's own length; the 6-byte tracking number of
        // guaranteed mgrams is not counted here.
        return 1 + m_event.length(); // +1 for the boolean
    }

    /**
     * initializes this payload from the stream.
     * 
     * @param is
     *            the stream
     * @param sc
     *            a <code>StreamUtilCounter</code>
     * @exception IOException
     *                if there was an error reading from the stream
     * @exception EMgramFormatError
     */
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc)
        throws IOException, EMgramFormatError
    {
    	// Read order must match writeToStream: flag, then tracking number if guaranteed, then the
    	// event, which is decoded with the flag.
    	m_tteTTLConvert = StreamUtil.readBoolean(is);
    	if(m_mgram.isGuarenteed()){
    		m_trackingNum=StreamUtil.read6ByteLong(is);
    	}
        // The event is always decoded as a LogEvent, whatever concrete type was written.
        m_event = (LogEvent) LogEvent.readFromStream(is, m_tteTTLConvert);
    }
    
    /**
     * does nothing
     */
    protected void sync()
    {   
    }

    /**
     * writes the convert flag, the tracking # if guaranteed, and the
     * state event to the given stream
     * 
     * @param os
     *            the stream
     * @exception IOException
     *                if there was an error writing to the stream
     */
    public void writeToStream(OutputStream os) throws IOException
    {    
         // The flag goes first because the reader needs it before it can decode the event.
         if(m_tteTTLConvert){
        	StreamUtil.writeBoolean(true, os);
        }else{
        	StreamUtil.writeBoolean(false, os);
        }
         // Depends on the mgram's guaranteed flag at write time; it must be the same when read, or
         // the stream shifts by 6 bytes.
         if(m_mgram.isGuarenteed()){
     		StreamUtil.write6ByteLong(m_trackingNum, os);
     	}
        m_event.writeToStream(os, m_tteTTLConvert);
    }
    
    /**
     * Returns this
     */
    public IStateEventHandle getStateEventHandle() {
        return this;
    }
    
    /**
     * Returns the state event
     * @return the state event 
     */
    public IStateEvent getStateEvent() {
        return m_event;
    }
    
    /**
     * set the state event
     * @param event the state event to set
     */
    public void setStateEvent(IStateEvent event) {
        m_event = event;
    }
    
    /**
     * returns payload as byte array
     */
    protected byte[]
    toByteArray(){
    	// An IOException leads to a null return, so callers must handle null.
    	try{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		writeToStream(baos);
    		return baos.toByteArray();
    	}catch(IOException e){
    	}
    	return null;
    }
    
    public HashMap
    getPayloadProperties(){
    	HashMap result = new HashMap();
    	result.put("SE_EVENT",m_event);
    	result.put("SE_TRACKING_NUM", new Long(m_trackingNum));
    	result.put("SE_TTE_TTL_CONVERT",new Boolean(m_tteTTLConvert));
    	return result;
    }
    
    public void 
    setPayloadProperties(HashMap map){
    	m_event = (IStateEvent)map.get("SE_EVENT");
    	// All three keys must be present; a missing tracking number or flag throws on unboxing.
    	m_trackingNum=((Long)map.get("SE_TRACKING_NUM")).longValue();
    	m_tteTTLConvert=((Boolean)map.get("SE_TTE_TTL_CONVERT")).booleanValue();
    }
}
