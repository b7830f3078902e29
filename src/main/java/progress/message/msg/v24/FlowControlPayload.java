/*
 * Carries a single byte, the minimum priority, as a flow control payload; it is read from the
 * stream and written back as that one byte, and the object is its own flow control handle, so
 * setMinPriority changes what is sent next.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IFlowControlHandle;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

final class FlowControlPayload extends Payload implements IFlowControlHandle {	
    private static final int	FLOW_CONTROL_PAYLOAD_LEN = 1;

	private byte 				m_priority;

	public FlowControlPayload(Mgram m) {
    		super(m);
	}

	void initPayloadFromStream(InputStream is) throws IOException, EMgramFormatError {
		m_priority						= StreamUtil.readByte(is);
	}

	byte[] toByteArray() {
		byte[] result	= new byte[FLOW_CONTROL_PAYLOAD_LEN];
		
		result[0]		= m_priority;
		
		return(result);
	}

	void sync() {}

	void writeToStream(OutputStream os) throws IOException {
		// write(int) sends the low eight bits, so a negative priority such as -1 goes out as 0xFF.
		os.write(m_priority);
	}

	public int length() {
		return(FLOW_CONTROL_PAYLOAD_LEN);
	}

	public byte getMinPriority() {
		return(m_priority);
	}

	public void setMinPriority(byte priority) {
		m_priority	= priority;
	}
		
	public IFlowControlHandle getFlowControlHandle() {
		return this;
	}
}
