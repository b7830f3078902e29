/*
 * Holds a routing flag and a destination for mgram types 18 and 19, laid out as one flag byte
 * followed by the destination's UTF bytes. Parsing fills the flag, the raw UTF bytes and their
 * decoded string, and marks the payload dirty; sync then rebuilds the cached byte array once, and
 * toByteArray and writeToStream both go through sync. The setters throw EAssertFailure, so the
 * values come only from the stream.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.prAccessor;

/**
 * It's used to represent MsgQ's flow control payload
 */
final class QueueFlowControlPayload extends Payload implements IQueueFlowControlHandle {
    private boolean	 	m_isRouting 	 = false;
    private boolean 	m_isDirty 		 = true;
    private byte[]	 	m_payload 		 = null;
    private byte[] 		m_utfDestination = null;
    private String 		m_stringDestination = null;

    public QueueFlowControlPayload(Mgram m) {
            super(m);
    }

    void initPayloadFromStream(InputStream is) throws IOException, EMgramFormatError {
        int type	= m_mgram.getType();
    	switch(type) {
            case 18: 		
            case 19:
        	// Any positive byte means routing; zero or a negative byte such as -128 means not.
        	m_isRouting					= StreamUtil.readByte(is) > 0;
        	m_utfDestination			= StreamUtil.readUTFString(is);		    
        	m_stringDestination			= StringUtil.UTFToString(m_utfDestination, 0);
        	m_isDirty					= true;
        	break;
        default:
        	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
        }				        	
    }

	byte[] toByteArray() {
		sync();
		byte[] result	= new byte[m_payload.length];
		System.arraycopy(m_payload, 0, result, 0, m_payload.length);
		return(result);
	}
	
	/**
	 * Example: a three-byte UTF destination gives a four-byte array with the flag in byte 0.
	 */
	void sync() {
		if (m_isDirty)
		{
			m_payload	= new byte[1 + m_utfDestination.length];
			m_payload[0] = (byte)((m_isRouting)?1:0);
			System.arraycopy(m_utfDestination, 0, m_payload, 1, m_utfDestination.length);
			m_isDirty	= false;			
		}
	}
	
	void writeToStream(OutputStream os) throws IOException {
		sync();
		os.write(m_payload);
	}

	/**
	 * Computed from the fields, so it matches the synced array without calling sync.
	 */
	public int length() {
		return(m_utfDestination.length + 1);
	}

	public IQueueFlowControlHandle getQueueFlowControlHandle() {
		return(this);
	}	

	public String getFlowDestination() {
		return(m_stringDestination);
	}

	public boolean getFlowRoutingBit() {
		return(m_isRouting);
	}
	
	public void setFlowDestination(byte[] utf, int utfLength) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setFlowRoutingBit(boolean value) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
}
