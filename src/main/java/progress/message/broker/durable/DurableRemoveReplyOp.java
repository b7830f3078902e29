package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;

/**
 * The reply operation to the DurableRemoveOp operation.  During deserialization
 * the error code and other metadata will be set.
 *
 * Payload:
 *  1 byte version
 *  1 boolean wasMessageFound
 *  1 boolean containsError
 *  1 int errorCode (only if containsError)
 */
public class DurableRemoveReplyOp implements IDurableReplyOperation {
	
	private boolean		m_wasMessageFound;	
	private boolean		m_containsError;
	private int  		m_errorCode;
	
	private static final int	CURRENT_VERSION = 0;
		
	
	/**
	 * After successful deserialization on the receiving end, the call
	 * to complete will return this information.
	 * 
	 * @param wasFound If the message was actually found
	 */
	public DurableRemoveReplyOp(boolean wasFound) {
		m_wasMessageFound = wasFound;
	}

	
	public DurableRemoveReplyOp(IMgram mg)
	{
		IOperationHandle iopHandle = mg.getOperationHandle();
		// Type 11 is the code written by getMgram; any other type fails the assertion.
		if(iopHandle.getOperationType() != 11)
		{
			throw new EAssertFailure("Invalid Operation type!");
		}
		
		DataInput dinput =  mg.getPayloadInputStreamHandle();
		
		try
		{
			dinput.readByte();
			m_wasMessageFound = dinput.readBoolean();
			m_containsError = dinput.readBoolean();
			// The error code is only present in the payload when the error flag is set, which
			// mirrors the write in getMgram.
			if(m_containsError)
			{
				m_errorCode = dinput.readInt();
			}
		} catch (IOException e)
		{
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
	}
	
	public IMgram getMgram() 
	{
		IMgram mg =
			MgramFactory.getMgramFactory().buildOperationMgram(11);
		// A write failure is logged, and the mgram is still returned with whatever payload was
		// written.
		try
		{
			DataOutput doutput = mg.getPayloadOutputStreamHandle();
			doutput.writeByte(CURRENT_VERSION);
			doutput.writeBoolean(m_wasMessageFound);
			doutput.writeBoolean(m_containsError);
			if(m_containsError)
			{
				doutput.writeInt(m_errorCode);
			}
		}
		catch(IOException e)
		{
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		return mg;
	}

	/**
	 * Completion means the message was found. A reply carrying an error code, or one for a missing
	 * message, reports incomplete.
	 */
	public boolean isComplete() {
		return m_wasMessageFound;
	}

	public int getErrorCode() {
		return m_errorCode;
	}
	
	public boolean wasMessageFound()
	{
		return m_wasMessageFound;
	}
	
	/**
	 * Setting any code, including 0, sets the flag, so the code is serialized into the reply.
	 */
	public void setErrorCode(int errorCode)
	{
		m_errorCode = errorCode;
		m_containsError = true;
	}
}
