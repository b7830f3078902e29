package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * wsrm:LastMessage of a Sequence header: the message is the last of its sequence.
 */
public class LastMessage implements IElement
{
    /**
     * This element has no content of its own; its presence marks the last message. The same
     * element object is returned every time.
     */
    private MessageElement lastElement;

    public LastMessage(Constants lRMConstants)
    {
        lastElement = new MessageElement("LastMessage", "wsrm", lRMConstants.getNSURI());
    }

    public LastMessage(MessageElement element)
    {
        lastElement = element;
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        return lastElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        lastElement.addChildElement(element);
    }
}
