package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * A WS-RM protocol element that can be written as a SOAP element.
 */
public interface IElement
{
    /**
     * Implementations write their current field values into the returned element.
     */
    public MessageElement getSoapElement() throws SOAPException;

    public void addChildElement(MessageElement element) throws SOAPException;
}
