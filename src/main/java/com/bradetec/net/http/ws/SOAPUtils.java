package com.bradetec.net.http.ws;

import com.bradetec.net.http.MessageHandlingException;

import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;

import progress.message.msg.IMgram;

/**
 * SOAP helpers of the web-service inbound handler.
 */
final class SOAPUtils
{
    private SOAPUtils()
    {
    }

    /** The SOAP message held in the body of a (reply) message. */
    static SOAPMessage createSOAPMessage(IMgram mgram) throws MessageHandlingException
    {
        try
        {
            // A fresh WSHttpOutRequest is used only as a converter. buildRequest is never called
            // on it, so no SOAP version or signing identity is set.
            byte[] content = new WSHttpOutRequest().contentOf(mgram);
            Message msg = new Message(content);
            // parse now, so that a reply that is no SOAP envelope fails here
            msg.getSOAPEnvelope();
            return msg;
        }
        catch (MessageHandlingException e)
        {
            // Rethrown as is, so it is not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new MessageHandlingException(e);
        }
    }
}
