package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;

/**
 * wsrm:AcksTo, the endpoint that acknowledgements of a sequence go to (a WS-Addressing endpoint
 * reference, of which the Address is kept).
 */
public class AcksTo implements IElement
{
    private MessageElement acksToElement;
    private EndpointReference address;

    public AcksTo(Constants lRMConstants)
    {
        acksToElement = new MessageElement("AcksTo", "wsrm", lRMConstants.getNSURI());
    }

    /**
     * Reads the Address child of the element (any namespace); without one the address stays null.
     */
    public AcksTo(MessageElement element)
    {
        acksToElement = element;
        // An Address child is accepted in any namespace, and a later one replaces an earlier one.
        // An Address without text leaves address null.
        for (Iterator it = element.getChildElements(); it.hasNext();)
        {
            Object o = it.next();
            if (o instanceof MessageElement && "Address".equals(((MessageElement) o).getName()))
            {
                String v = ((MessageElement) o).getValue();
                if (v != null)
                {
                    try
                    {
                        address = new EndpointReference(new Address(v.trim()));
                    }
                    catch (Exception e)
                    {
                        // Any failure to build the reference, such as a malformed URI, surfaces
                        // unchecked, together with the offending text.
                        throw new IllegalArgumentException("AcksTo address " + v + ": " + e);
                    }
                }
            }
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // The Address is always rewritten in the WS-Addressing namespace of Constants, whatever
        // namespace it was read in. Without an address the element is written empty.
        acksToElement.removeContents();
        if (address != null)
        {
            SOAPElement a = acksToElement.addChildElement("Address", "wsa", Constants.WSA_NS_URI);
            a.addTextNode(address.getAddress().toString());
        }
        return acksToElement;
    }

    /**
     * The AcksTo element becomes a child of msgElement, and msgElement itself is returned.
     */
    public MessageElement toSOAPEnvelope(MessageElement msgElement) throws SOAPException
    {
        msgElement.addChildElement(getSoapElement());
        return msgElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        acksToElement.addChildElement(element);
    }

    public EndpointReference getAddress()
    {
        return address;
    }

    public void setAddress(EndpointReference address)
    {
        this.address = address;
    }
}
