package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.msg.v26.MgramCreator;
import progress.message.util.EAssertFailure;

/**
 *	This class contains all of the pieces needed to perform a message retrieval reply
 *  as well as error codes if the message couldn't be retrieved.
 */
public class DurableGetMgramReplyOp implements IDurableReplyOperation 
{

    /*indicates whether the message was found*/
    private boolean m_wasMessageFound;
    /** version of the binary format */
    private static final byte CURRENT_VERSION = 0;
    //whether this contains an error or not
    private boolean m_containsError = false;
    //what kind of error this object contains
    private int m_errorCode = 0;
    //the mgram to return
    private IMgram m_result = null;


    /**
     *  This is the constructor for the reply operation. Constructor
     *  which takes a flag indicating whether the message was found
     *  and sets the result mgram appropriately
     */
    public DurableGetMgramReplyOp(boolean wasFound, IMgram result)
    {
        // The error flag stays false until setErrorCode() is called, so a plain found or not-found
        // reply writes no error code.
        m_wasMessageFound = wasFound;
        m_result = result;
    }

    /**
     *  Constructor a durable reply op object given the
     *  appropriate imgram. reconstruct the durableReply op 
     *  associated with this imgram
     */
    public DurableGetMgramReplyOp(IMgram mg)
    {
        //
        //	Operation handle is in the mgram
        IOperationHandle iopHandle = mg.getOperationHandle();
        //
        //	Sanity checking
        if (iopHandle.getOperationType() != 7)
            throw new EAssertFailure("Invalid Operation type!");
        
        // Payload order matches getMgram(): version byte, found flag, error flag, then an int code
        // only if the error flag is set. The mgram itself travels in the operation handle's mgram
        // list, not in the payload.
        DataInput dinput = mg.getPayloadInputStreamHandle();
        try 
        {
            //	first byte is the version
            dinput.readByte();
            //
            //	Read the pack fields ....
            m_wasMessageFound = dinput.readBoolean();
            m_containsError = dinput.readBoolean();
            // Read only when flagged, mirroring the conditional write in getMgram().
            if(m_containsError)
            {
                m_errorCode = dinput.readInt();
            }
                
            //if this was found then we must read in the message
            if(m_wasMessageFound)
            {
                // getMgram() adds exactly one mgram for a found reply, so it is the first in the
                // list.
                m_result = (IMgram)iopHandle.getMgramList().getFirst();
            }
            
        } catch (IOException e) { }
    }


    /**
     *  Returns the result imgram for this reply operation
     */
    public IMgram getResult()
    { return m_result; }

    /**
     *   Returns the error code for the exception (if an exception
     *   was processed)
     */
    public int getErrorCode() { return m_errorCode;}
    
    /**
     *  returns the flag indicating whether the message was found
     */
    public boolean isComplete(){ return this.m_wasMessageFound;}

    /**
     *  sets the error code for this reply & flags this 
     *  instance as having an exceptoion
     */
    public void setErrorCode(int errorCode) 
    { m_errorCode = errorCode; m_containsError = true;}

    /**
     *  returns whether the message was found
     */
    public boolean wasMessageFound()
    { return m_wasMessageFound; }
    /**
     *	returns the Mgram that was packed for this object.
     */
    public IMgram getMgram() {
        //
        //	
        MgramCreator mgf = MgramFactory.getMgramFactory();
        //
        //	Retrieve the operation mgram.
        IMgram result = mgf.buildOperationMgram(7);
        //	The operation handle is contained within the mgram
        

        DataOutput doutput = result.getPayloadOutputStreamHandle();
        // The handle is taken up front so the found mgram can be attached after the payload is
        // written.
        IOperationHandle iopHandle = result.getOperationHandle();
        //
        try {
            //	first byte is the version
            doutput.writeByte(CURRENT_VERSION);
            //
            //now write out the findcount
            doutput.writeBoolean(m_wasMessageFound);
            //
            doutput.writeBoolean(m_containsError);
            // Written only when flagged; the reading constructor skips the int otherwise, so both
            // sides must test the same flag.
            if(m_containsError)
            {
                doutput.writeInt(m_errorCode);
            }
            //if the message was found then we should add the amgram to
            //the operation handle
            if(m_wasMessageFound)
                iopHandle.addMgram(m_result);

        } catch (IOException e) {
            // On a write failure the error is logged and the partly written mgram is still
            // returned.
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        return result;
    }
}
