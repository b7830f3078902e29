package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;

import org.mortbay.http.HttpResponse;

import progress.message.msg.IMgram;

public class DirectHttpInResponse extends HttpInResponse {

	/**
	 * Constructor.  Use a valid HttpResponse to set object when its constructor
	 * is called by a handler method interfaced to Jetty's Java HTTP Package.
	 * @param	wrappedHttpResponse		object to fulfill the role of a Sonic
	 *									HttpResponse in the usual methods wanted
	 *									by the core Sonic code.
	 */
	public DirectHttpInResponse(HttpResponse wrappedHttpResponse) {
        super(wrappedHttpResponse);
    }

	/**
	 * Build HTTP response content; rejects unsupported JMS message types.
	 * @param	mess		object that contains message content.
	 * @exception Exception, MessageHandlingException
	 */
	@Override
	public void createContentResponse(IMgram mess) throws MessageHandlingException, Exception {
        // A null message type means the JMS type has no HTTP mapping, so the reply is rejected
        // before the superclass writes any content.
        String msgType = getMessageType(mess);
        if (msgType == null) {
            throw new UnsupportedJMSMessageTypeException("Error processing content reply -- JMS message type not supported.");
        }
        super.createContentResponse(mess);
	}

    @Override
    public void createEncodedContentResponse(IMgram mess, String encoding) throws MessageHandlingException, Exception {
        // Same check as the plain content reply; only the encoding differs.
        String msgType = getMessageType(mess);
        if (msgType == null) {
            throw new UnsupportedJMSMessageTypeException("Error processing content reply -- JMS message type not supported.");
        }
        super.createEncodedContentResponse(mess, encoding);
	}
}
