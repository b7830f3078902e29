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
 * The reply operation to the DurableSearchOp operation.
 *
 * Payload:
 *  1 byte version
 *  the serialized durable info
 *  1 boolean containsError
 *  1 int errorCode (only if containsError)
 */
public class DurableSearchReplyOp extends DurableInfoDelegator implements IDurableReplyOperation {

	private static final byte   	CURRENT_VERSION = 0;
	private boolean					m_containsError = false;
	private int  					m_errorCode = 0;
	

	/**
	 * After successful deserialization on the receiving end, the call
	 * to complete will return this information.
	 * @param brokerName the name of the replying broker
	 */
	public DurableSearchReplyOp(String brokerName) 
	{
		setBrokerName(brokerName);
	}
	
	/**
	 * Receiving side deserialization constructor
	 * @param mg The incoming mgram
	 */
	public DurableSearchReplyOp(IMgram mg)
	{
		IOperationHandle iopHandle = mg.getOperationHandle();
		if(iopHandle.getOperationType() != 5)
		{
			throw new EAssertFailure("Invalid Operation type!");
		}
		
		DataInput dinput =  mg.getPayloadInputStreamHandle();
		
		try
		{
			// Skips the version byte. The order must match getMgram: info, then error flag, then
			// optional code.
			dinput.readByte();
			unserializeInfo(dinput);
			m_containsError = dinput.readBoolean();
			if(m_containsError)
			{
				m_errorCode = dinput.readInt();
			}
		} catch (IOException e)
		{
		}
	}

	/**
	 * Found means the reply carries durable info. Error replies never carry info, so they report
	 * not found.
	 */
	public boolean wasMessageFound()
	{
		return hasInfo();
	}
	
	
	public boolean isComplete() {
		return hasInfo();
	}

	
	public int getErrorCode()
	{
		return m_errorCode;
	}
	
	public void setErrorCode(int errorCode)
	{
		m_errorCode = errorCode;
		m_containsError = true;
	}
	
	
	
	public IMgram getMgram() 
	{
		IMgram mg =
			MgramFactory.getMgramFactory().buildOperationMgram(5);
		
		try
		{
			DataOutput doutput = mg.getPayloadOutputStreamHandle();
			doutput.writeByte(CURRENT_VERSION);
			// Writes the durable info even when none was set; the reader always expects this
			// section before the error flag.
			serializeInfo(doutput);
			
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
}
