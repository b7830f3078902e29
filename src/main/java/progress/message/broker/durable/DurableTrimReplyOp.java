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
 * The reply operation to the DurableTrimOp operation.
 *
 * Payload:
 *  1 byte version
 *  1 boolean containsError
 *  1 int errorCode (only if containsError)
 */
public class DurableTrimReplyOp extends DurableInfoDelegator implements IDurableReplyOperation
{

	private boolean							m_containsError;
	private int				 	  			m_errorCode;
	
	
	private static final int    			CURRENT_VERSION = 0;


	/**
	 * After successful deserialization on the receiving end, the call
	 * to complete will return this information.
	 * 
	 * @param brokerName the name of the replying broker
	 */
	public DurableTrimReplyOp(String brokerName) {
		
		setBrokerName(brokerName);
	}

	
	/**
	 * Unlike the constructor that takes a broker name, this one never sets a broker name or any
	 * durable info.
	 */
	public DurableTrimReplyOp(IMgram mg)
	{
		
		
		IOperationHandle iopHandle = mg.getOperationHandle();
		// Type 29 is the code written by getMgram.
		if(iopHandle.getOperationType() != 29)
		{
			throw new EAssertFailure("Invalid Operation type!");
		}
		
		DataInput dinput =  mg.getPayloadInputStreamHandle();
		
		try
		{
			// Skips the version byte, which is read but not checked.
			dinput.readByte();
		

			m_containsError = dinput.readBoolean();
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
			MgramFactory.getMgramFactory().buildOperationMgram(29);
		
		try
		{
			DataOutput doutput = mg.getPayloadOutputStreamHandle();
			doutput.writeByte(CURRENT_VERSION);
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
	 * A trim reply is always complete; the outcome is carried only by the error code, where 0
	 * means the trim started.
	 */
	public boolean isComplete()
	{
		return true;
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
	
}
