package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * wsrm:MessageNumber of a Sequence header.
 */
public class MessageNumber implements IElement
{
    private MessageElement numberElement;
    private long messageNumber;

    public MessageNumber(Constants lRMConstants)
    {
        numberElement = new MessageElement("MessageNumber", "wsrm", lRMConstants.getNSURI());
    }

    /**
     * @throws NumberFormatException if the element does not hold a number
     */
    public MessageNumber(MessageElement element)
    {
        numberElement = element;
        // Surrounding whitespace is accepted. There is no range check, so zero or negative numbers
        // are kept as given.
        messageNumber = Long.parseLong(element.getValue().trim());
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // The text is rewritten from the field on every call, so setMessageNumber takes effect in
        // the next written element.
        numberElement.removeContents();
        numberElement.addTextNode(Long.toString(messageNumber));
        return numberElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        numberElement.addChildElement(element);
    }

    public long getMessageNumber()
    {
        return messageNumber;
    }

    public void setMessageNumber(long nr)
    {
        messageNumber = nr;
    }
}
