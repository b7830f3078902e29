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
 * Returns the information for a DurableBrowse request operation.
 * 
 *
 */
public class DurableBrowseReplyOp extends DurableInfoDelegator implements IDurableReplyOperation
{
	
	/** The current version number */
	private final static byte CURRENT_VERSION = (byte)0x00;
		
	/** will be set to true if there was an error */
	private boolean m_containsError = false;

	/** the error code if error is true */
	private int m_errorCode = 0;
	
	/** if true, it signals that this is the end */
	private boolean m_isEnd = false;
	
	/** If not end, then this is the message_id that was 
	 * 	looked at
	 */
	private long m_trkNum = 0;
	
	/**
	 * Creates a new DurableBrowseReplyOp
	 * @param trkNum
	 * 		the message_id
	 * @param brokerName
	 * 		the name of the broker where this message was
	 * 		found
	 */
	public DurableBrowseReplyOp(long trkNum, String brokerName)
	{
		m_trkNum = trkNum;
		this.setBrokerName(brokerName);
	}

	/**
	 * creates a new instance of DurableBrowseReplyOp
	 * @param mg
	 */
	public DurableBrowseReplyOp(IMgram mg) 
	{
		IOperationHandle iopHandle = mg.getOperationHandle();
		// The type must be 9, the type getMgram builds.
		if (iopHandle.getOperationType() != 9)
			throw new EAssertFailure("Invalid Operation type!"); //$NON-NLS-1$
		
		DataInput dinput = mg.getPayloadInputStreamHandle();
		try
		{
			// Read order: version byte, error flag, end flag, the delegated info, then either the
			// error int or, only when there is neither an error nor an end, the trkNum.
			dinput.readByte();
			
			m_containsError = dinput.readBoolean();
			m_isEnd = dinput.readBoolean();
			
            // This must sit at the same position as serializeInfo in getMgram.
            unserializeInfo(dinput);
			
			if (m_containsError)
			{
				// then we need to assign the error code
				m_errorCode = dinput.readInt();
			}
			else
			{
				if (!m_isEnd)
					m_trkNum = dinput.readLong();
			}
		}
		catch (IOException e) 
		{ 
			BrokerComponent.getComponentContext().logMessage(e, 2); 
		}
	}
	
	/**
	 * sets this reply to the end...use this only when there is no further
	 * information we can provide
	 */
	public void setEnd()
	{
		m_isEnd = true;
	}
	
	/**
	 * returns true if we are at the end of the information processed
	 * @return boolean
	 */
	public boolean isEnd()
	{
		return m_isEnd;
	}

	/**
	 * This returns true if this is an end to the browse operation
	 */
	public boolean isComplete()
	{
		// Completion equals end, so an error reply completes its job only if setEnd was also
		// called.
		return m_isEnd;
	}
	
	/**
	 * returns the trkNum associated with this if the trkNum
	 * is availble
	 * @return long
	 */
	public long getTrkNum()
	{
		return m_trkNum;
	}

	/**
	 * Returns the error code
	 * @return int
	 * 	- The error code.
	 */
	public int getErrorCode()
	{
		return m_errorCode;		
	}	
	
	/**
	 * sets the error code
	 * @param errorCode
	 * 		the error code to be set
	 */
	public void setErrorCode(int errorCode)
	{
		m_errorCode = errorCode;
		// This does not mark the reply as the end. DurableBrowseOp always calls setEnd as well.
		m_containsError = true;
	}
	

	/**
	 * returns true if this contains an error
     *
	 */
	public boolean hasError()
	{
		return m_containsError;		
	}

	
	
	/**
	 * constructs an IMgram which will be used in communicating with the broker
	 * @return the IMgram containing this reply
	 */
	public IMgram getMgram()
	{
		// create the mgram
		IMgram mg = MgramFactory.getMgramFactory().buildOperationMgram(9);
		DataOutput doutput = mg.getPayloadOutputStreamHandle();
		mg.getOperationHandle();
		try 
		{ 			
			doutput.writeByte(CURRENT_VERSION);
			
			doutput.writeBoolean(m_containsError);
			doutput.writeBoolean(m_isEnd);
			
			serializeInfo(doutput);
	
			if (m_containsError)
			{
				// An error reply never carries a trkNum, even when it is not marked as the end.
				doutput.writeInt(m_errorCode);
			}
			else
			{
				// no error assigned
				// so if we are not at the end
				// that means that we have the 
				// trkNum assigned to us
				if (!m_isEnd)
					doutput.writeLong(m_trkNum);
			}
		} 
		catch (IOException e) 
		{ 
			BrokerComponent.getComponentContext().logMessage(e, 2); 
		}
		
		return mg;
	}
	
	/*
	 * Never replicate this...it doesn't make any sense
	 */
	public boolean isReplicateable()
	{
		return false;
	}
}
