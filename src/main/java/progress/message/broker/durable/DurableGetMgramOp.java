package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.MsgSaver;
import progress.message.broker.TrackedSubjectFilter;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.msg.v26.MgramCreator;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ISubject;

/**
 *	This class contains all of the pieces needed to perform a message
 *	retrieval.
 *
 *	When a client fails over to a backup (or reconnects to a broker 
 *	that is already up), the client uses a mechanism to determine which
 *	messages were already sent (before the failover) to the client. This
 *	class is the first part of that mechanism. It takes a JMSMessageID and
 *	returns the (zmsg) message that matches it.
 *
 */
public class DurableGetMgramOp implements IDurableOperation {

	
	//
	//
	//	PRIVATE MEMBERS
	//
	
	//	The tracking number.
    private String m_tracking;
	
	
	/** version of the binary format */
	private static final byte CURRENT_VERSION = 0;

    
	//	queue to which to place the reply
	private IDurableReplyQueue m_replyQueue;
	//	the JMSMessageID to look up
	private String m_jmsID;

    //	the clienid of the destination
    private long m_clientId;
	
	
	//
	// CONSTRUCTORS
	//
	
	/**
	 *	This is the contructor for the operation.
	 */
	public DurableGetMgramOp(IDurableReplyQueue replyQueue, long clientId, String JMSMessageID) {
		// init ....
		m_replyQueue = replyQueue;
		// These two fields are what getMgram() writes into the payload, in this order.
		m_jmsID = JMSMessageID;
        m_clientId = clientId;
	}

	
	
	/**
	 *	This constructor takes an Mgram and reconstructs the original object from
	 *	the payload.
	 *
	 *	@param mg the incoming mgram packed as an operation
	 */
	public DurableGetMgramOp(IDurableReplyQueue replyQueue, IMgram mg) {
		//
		//	Init any members ...
		m_replyQueue = replyQueue;
		//
		//	Operation handle is in the mgram
		IOperationHandle iopHandle = mg.getOperationHandle();
		//
		//	Sanity checking	....
		if (iopHandle.getOperationType() != 6) {
			// 6 is the type getMgram() builds this operation with; a payload of any other type
			// would be misread by the reads below.
			throw new EAssertFailure("Invalid Operation type!");
		}

		// Payload order matches getMgram(): version byte, UTF JMSMessageID, long client id. An
		// IOException leaves the remaining fields at their defaults (null ID, client 0).
		try {
			DataInput dinput = mg.getPayloadInputStreamHandle();
			//	first byte is the version
			dinput.readByte();
			//
			//	Read the pack fields ....
			m_jmsID = dinput.readUTF();
            m_clientId = dinput.readLong();
			
		} catch (IOException e) { }
	}
	

	


	/**
	 *	This carries out the operation given access to a BrokerDatabase.
	 *
	 *	@param db the handle to the database.
	 	@exception IOException should be thrown if an I/O error occurs.
 	 */
	public void doit(BrokerDatabase db) throws IOException  {
		//
		//
		// Here you read from the database.
		
		DurableGetMgramReplyOp result;
	
		//
		//	Now use the database to help find the message. If it is not
		//	found then put a false on the reply. If it is found then
		//	put a true on the reply, and include the Mgram. 
		BrokerDatabase.ClientDeliveryInfo info = db.getClientInfofromJMSMessageIDTx(m_jmsID,m_clientId);
	
		// No delivery record for this JMSMessageID and client gives a not-found reply with no
		// error code.
		if (info == null) {
			//	not found
			result = new DurableGetMgramReplyOp(false, null);
		}
		else
		{
            long cid = info.cid;
            
            IClientContext cc;
            try
            {
                cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
                
                // The stored mgram is handed out only when the client is fully disconnected; while
                // it is connected or still disconnecting the reply carries error code 2.
                if(!cc.isDisconnected() || cc.isDisconnecting())
                {
                    // client in use
                    result = new DurableGetMgramReplyOp(false, null);
                    result.setErrorCode(2);
                }
                else
                {
                    // The mgram is fetched by the database's message id from the delivery record,
                    // not by the JMSMessageID.
                    IMgram mg = db.getMgramTx(info.messageid);
                    
                    if(mg != null)
                    {	
                        //
                        //	OK, we got it!  Put it on the queue.
                        //  Check for control destination wrapper and remove it
                        mg = MsgSaver.removeLBSWrapper(mg);
                        // When undelivered subject ids were recorded, the mgram's subject is
                        // replaced by the one the filter builds from them, keeping the subject
                        // format.
                        if(info.undelSubjectIds != null && !info.undelSubjectIds.isEmpty()) {
                            ISubject s = mg.getSubject();
                            // The cast requires the stored set to be a HashSet at runtime; any
                            // other Set type throws ClassCastException.
                            TrackedSubjectFilter tsf = new TrackedSubjectFilter((HashSet)info.undelSubjectIds);
                            mg.setSubject(tsf.filter(s), mg.getSubjectFormat());
                        }
                        result = new DurableGetMgramReplyOp(true,mg);
                    }
                    else
                    {
                        // message not found in this broker
                        result = new DurableGetMgramReplyOp(false,null);
                        // A delivery record exists but the mgram itself is not in this broker:
                        // error code 3.
                        result.setErrorCode(3);
                    }
                }
            }
            catch(EClientNotRegistered er)
            {
                // client not registered
                result = new DurableGetMgramReplyOp(false,null);
                // The client id is unknown to the registrar: error code 4.
                result.setErrorCode(4);
            }
            
            
		}
		
		//	Once done, enqueue the reply:
		m_replyQueue.enqueue(result);
	}
	
	
	/**
	 *	This method is called after the durable list can be updated
	 */
	public void postProcess() {
		// nothing to do here
	}
	
	
	//
	//
	//	STATIC METHODS
	//
	//
	
	
	/**
	 *	Returns an Mgram for the client side.
	 *
	 *	@param jmsID the JMSMessageID to look up.
	 *	@param clientId the client id of the destination
	 *	@return mgram representing this operation.
	 */
	public static IMgram getMgram(String jmsID, long clientId) {
		//
		//	
		MgramCreator mgf = MgramFactory.getMgramFactory();
		//
		//	Retrieve the operation mgram.
		IMgram result = mgf.buildOperationMgram(6);
		//	

		try {
			// Write order must match the reading constructor: version byte, JMSMessageID, then
			// client id.
			DataOutput doutput = result.getPayloadOutputStreamHandle();
			
			//
			//	now write out all of the members
			doutput.writeByte(CURRENT_VERSION);
			
			// The UTF form holds at most 65535 encoded bytes; a longer ID fails the write and ends
			// up in the catch below.
			doutput.writeUTF(jmsID);
            //
            doutput.writeLong(clientId);
	
			
		} catch (IOException e) {
			// On a write failure the error is logged and the partly written mgram is still
			// returned.
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		return result;
	}


	
	/**
	 * Lookups are not replicated.
	 */
	public boolean isReplicateable() {return false;}
	

	
}
