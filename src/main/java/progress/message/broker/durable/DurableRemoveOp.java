package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.ClientAckEvt;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.LogEvent;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;

/**
 * Removes the mgram with a given JMSMessageID from a specific client's queue.
 * As an IReplicateableSaverOp it is written out and replicated; the reply is
 * enqueued to the reply queue in postProcess.
 */
public class DurableRemoveOp implements IDurableOperation, IReplicateableSaverOp  
{
	private IDurableReplyQueue				m_replyQueue;
	private String							m_jmsID;
	private long							m_clientId;
	private int								m_deleteCount;
	private int								m_size;
	private DurableRemoveReplyOp			m_result;
	private long							m_messageId = -1;	
	
	/**
	 * A flag that indicates wether the operation is being rehydrated
	 * from the stream or not.
	 */
	private boolean							m_isReplicated = false;
	
	private static final byte				CURRENT_VERSION = 0;
		
	/**
	 * Rehydration and deserialization constructor
	 */
	public DurableRemoveOp()
	{
	}
	
	/**
	 * 
	 * @param queue the queue to send the response back to
	 * @param clientId the client ID the mgram will be removed from
	 * @param JMSMessageID the intrinsic mgram identifier that will be remvoed
	 */
	public DurableRemoveOp(IDurableReplyQueue queue, long clientId, String JMSMessageID)
	{
		m_replyQueue = queue;
		m_jmsID = JMSMessageID;
		m_clientId = clientId;
	}
	
	public DurableRemoveOp(IDurableReplyQueue queue, IMgram mg)
	{
		m_replyQueue = queue;
		IOperationHandle iopHandle = mg.getOperationHandle();
		// Operation type 10 is the code this class writes in getMgram; any other mgram type is
		// rejected before its payload is read.
		if(iopHandle.getOperationType() != 10)
		{
			throw new EAssertFailure("Invalid Operation type!");
		}
		
		try
		{
			DataInput dinput = mg.getPayloadInputStreamHandle();
			// Skips the version byte written by getMgram. The read order of version, JMSMessageID
			// and client ID must match the write order in getMgram.
			dinput.readByte();
			m_jmsID = dinput.readUTF();
			m_clientId = dinput.readLong();
		}
		catch(IOException e)
		{
		}
	}
	
	public void doit(BrokerDatabase db) throws IOException
	{
		int delCount = 0;
		BrokerDatabase.MgramInfo messageInfo = null;
		IClientContext cc = null;
		
		// A rehydrated operation already carries the message ID and size read from the stream. It
		// skips the client checks and the JMSMessageID lookup and only repeats the delete.
		if(!m_isReplicated)
		{
			try
			{
				cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
				//an active client cannot be modified
				if(!cc.isDisconnected() || cc.isDisconnecting())
				{
					m_result = new DurableRemoveReplyOp(false);
					m_result.setErrorCode(2);
					return;
				}
				
				messageInfo = db.getMgramInfoFromJMSMessageIDtx(m_jmsID);
				// When no mgram matches the JMSMessageID, m_messageId stays -1 and m_deleteCount
				// stays 0. The reply is then "not found" with no error code.
				if(messageInfo != null)
				{
					m_messageId = messageInfo.m_messageId;
					m_size = messageInfo.m_size;
					m_deleteCount = db.delMsg(m_clientId, m_messageId, m_size);
				}
			}
			catch(EClientNotRegistered e)
			{
				m_result = new DurableRemoveReplyOp(false);
				m_result.setErrorCode(4);
				return;
			}
			if(m_deleteCount > 0)
			{
				m_result = new DurableRemoveReplyOp(true);
			}
			else
			{
				m_result = new DurableRemoveReplyOp(false);
			}
		}
		else
		{
			m_deleteCount = db.delMsg(m_clientId, m_messageId, m_size);
		}
	}

	/**
	 * Runs after doit. The ack event is only logged and flushed when something was actually
	 * deleted, and the flush is waited on before the reply is enqueued.
	 */
	public void postProcess() throws InterruptedException
	{
		if(m_deleteCount > 0)
		{
			LogEvent replyEvt = new ClientAckEvt(m_clientId, m_messageId, null, false);
		    AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(replyEvt, true);
			AgentRegistrar.getAgentRegistrar().getLogManager().waitForFlush(replyEvt);
		}
		// The reply is enqueued even when doit returned early with an error. On the rehydrated
		// path m_result is never set by doit.
		m_replyQueue.enqueue(m_result);
	}
	
	/**
	 * Builds the request mgram as operation type 10 with the payload version byte, JMSMessageID,
	 * then client ID. The constructor that takes an mgram reads these fields in the same order.
	 */
	public static IMgram getMgram(String jmsID, long clientId)
	{
		IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(10);
		
		try
		{
			DataOutput doutput = result.getPayloadOutputStreamHandle();
			doutput.writeByte(CURRENT_VERSION);
			doutput.writeUTF(jmsID);
			doutput.writeLong(clientId);
		}
		catch(IOException e)
		{
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		return result;
	}

	public boolean isReplicateable()
	{
		return true;
	}
	
	public boolean replicatePostDoit()
	{
		return true;
	}

	/**
	 * Get the operation type of this IReplicable
	 */
	@Override
	public byte getType() {
		return 10;
	}
	
	/**
	 * Get the length of the IReplicble in bytes
	 */
	@Override
	public int length() {
		// The JMSMessageID is counted by character count only. This is not the byte count that
		// writeUTF actually produces. For example, "ID:1" counts 4 here, giving a total of 1 + 4 +
		// 8 + 8 + 4 = 25.
		return 
				 1				// CURRENT_VERSION
				+ (m_jmsID != null ? m_jmsID.length() : 0) 	// m_jmsId
				+ 8				// m_clientId
				+ 8 			// m_messageId
	            + 4;			// Int for size
	}
	
	/**
	 * Get the memory size of the IReplicable in bytes
	 */
	@Override
	public int memsize() 
	{
	    return
	      		8   // long for ptr this obj 
	    	+ (m_jmsID != null ? m_jmsID.length() : 0)  // m_jmsID
	    	+ 8  // m_clientId
	    	+ 4  // int for m_deleteCount
	    	+ 4  // int for m_size
	    	+ 8  // long for messageId
	    	+ 1  // byte for version 
	    	+ 4; // int			
	}
	
	/**
	 * Called at replication time to write out the object to the stream
	 */
	@Override
	public void writeToStream(OutputStream os) throws IOException 
	{
		// The field order here must match readFromStream: version, JMSMessageID, client ID,
		// message ID, size.
		StreamUtil.writeByte(CURRENT_VERSION, os);
		StreamUtil.writeUTF(m_jmsID, os);
		StreamUtil.writeLong(m_clientId, os);
		StreamUtil.writeLong(m_messageId, os);
    	//Write out the m_size; we will need this later for a quick delete during replay
    	StreamUtil.writeInt(m_size, os);
	}

	/**
	 * Called at rehydration time to read in the object
	 */
	@Override
	public void readFromStream(InputStream is) throws IOException {
		StreamUtil.readByte(is);
		m_jmsID = StreamUtil.readUTF(is);
		m_clientId = StreamUtil.readLong(is);
		m_messageId = StreamUtil.readLong(is);
		m_size = StreamUtil.readInt(is);
		// Marks the op as replayed, so doit takes the direct-delete path using the stored message
		// ID and size.
		m_isReplicated = true;
	}

	/**
	 * Get the mgram tracking id
	 */
	@Override
	public long getTracking() 
	{
		// Returns -1 until doit has found the message or readFromStream has restored it.
		return m_messageId;
	}
}
