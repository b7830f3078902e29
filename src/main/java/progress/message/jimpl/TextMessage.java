package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.zclient.Envelope;

/**
 * A <CODE>TextMessage</CODE> is used to send a message containing a 
 * <CODE>String</CODE>.
 * <P>The message body contains a <CODE>String</CODE>, and the message 
 * interface provides methods for setting and getting the message's content.
 *
 */
public class TextMessage extends Message implements progress.message.jclient.TextMessage {
	
    /** 
     *  Constructs a <CODE>TextMessage</CODE>.
     */
    protected TextMessage(Envelope envelope) {
	super(envelope);
    }
	
    /** 
     * Create an empty <CODE>TextMessage</CODE>.
     *
     */
    public TextMessage() {
        super((short) 6);
    }
	
    /** 
     * Sets the <CODE>String</CODE> containing this message's data.
     *
     * @param string  the <CODE>String</CODE> containing the message's data
     *
     * @exception JMSException         thrown if JMS fails to set the message
     *                             due to internal errors
     */
    public void setText(String string) throws JMSException {
	// Writing a received message before its body is cleared is refused.
	if (m_bodyReadOnly)
		throw new MessageNotWriteableException("");
	
	try {
	    // The body is cleared first so a null string leaves a null body, which getText reports as
	    // null.
	    m_zenvelope.getMessage().setBody(null);
	    if (string != null) {
		m_zenvelope.getMessage().writeUTF(string);
	    }
	} catch (IOException e) {
	    throw JMSExceptionUtil.createJMSException(e);
	}
    }
	
    /** 
     * Gets the <CODE>String</CODE> containing this message's data.
     *
     * @return the <CODE>String</CODE> containing the message's data 
     *
     * @exception JMSException         thrown if JMS fails to get the message
     *                             due to internal errors
     */
    public String getText() throws JMSException {

	try {
	    // The read position is rewound so repeated getText calls read the same string from the
	    // start.
	    if (m_zenvelope.getMessage().cap() != 0) {	
		m_zenvelope.getMessage().gotoByte(0);
	    }
	    progress.message.zclient.Message msg = m_zenvelope.getMessage();
	    // A null body means no text was set, so null is returned instead of reading.
	    if (msg.getBody() == null) {
		return null;
	    } else {
		return msg.readUTF();
	    }

	} catch (IOException e) {
	    throw JMSExceptionUtil.createJMSException(e);
	}
    }
}
