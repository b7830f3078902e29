/*
 * Keeps one serialized object as the message body inside the envelope's message. setObject writes
 * the object, swapping in a fresh message first when the body already holds data, and getObject
 * rewinds that body and reads the object back.
 */
package progress.message.jimpl;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * The Sonic implementation of the JMS ObjectMessage.  See the JMS API
 * for a complete description of ObjectMessage.
 *
 */
public
class ObjectMessage
extends Message
implements progress.message.jclient.ObjectMessage
{
	
	/**
	 * Default Constructor.
	 */
	public ObjectMessage() {
		super((short) 4);
	}

	/**
	 * Construct the object from an existing message envelope.
	 * @param env the existing message envelope
	 */
	ObjectMessage(
				  Envelope env) {
		super(env);
	}

    public void setObject(Serializable object) throws JMSException {

        // Once the body is read-only, no write is attempted and the body is left unchanged.
        if (m_bodyReadOnly) {
            throw new MessageNotWriteableException(
                prAccessor.getString("OBJ_MSG_READ_ONLY"));
        }

        try {
            // A non-zero cap means something was already written, so a new message replaces it and
            // the write starts on a fresh body.
            if (m_zenvelope.getMessage().cap() != 0) {
                m_zenvelope.setMessage(new progress.message.zclient.Message());
            }
            m_zenvelope.getMessage().writeObject(object);
        } catch (java.io.IOException e) {
            throw new MessageFormatException(e.getMessage());
        }
    }
    
    public Serializable getObject() throws JMSException {
        try {
            // A zero cap means no object was ever set, so null is returned instead of attempting a
            // read.
            if (m_zenvelope.getMessage().cap() == 0) {
                return null;
            }
            // Rewinding first lets getObject be called repeatedly, each call reading from the
            // start.
            m_zenvelope.getMessage().gotoByte(0);
            
            return (Serializable)m_zenvelope.getMessage().readObjectMessage();
        } catch (java.io.IOException e) {       
            MessageFormatException exc = new MessageFormatException(e.getMessage());
            // The linked exception keeps the original IOException reachable for callers.
            exc.setLinkedException(e);
            throw exc;
        } catch (java.lang.ClassNotFoundException e) {
            throw JMSExceptionUtil.createJMSException("Class not found: "+e.getMessage(), e);
        }
    }
    
}  // End of ObjectMessage class
