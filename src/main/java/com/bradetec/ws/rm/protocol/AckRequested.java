package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * The wsrm:AckRequested header: the sender asks for an acknowledgement of the sequence.
 */
public class AckRequested implements IElement
{
    private Constants RMConstants;
    private MessageElement ackRequestedElement;
    private Identifier identifier;

    public AckRequested(Constants lRMConstants)
    {
        RMConstants = lRMConstants;
        ackRequestedElement = new MessageElement("AckRequested", "wsrm", lRMConstants.getNSURI());
    }

    /**
     * This constructor leaves RMConstants null, so toSOAPEnvelope works only on instances made
     * with the Constants constructor.
     */
    public AckRequested(MessageElement headerElement)
    {
        ackRequestedElement = headerElement;
        // Only Identifier children are read, and a later one replaces an earlier one; with none,
        // identifier stays null.
        for (Iterator it = headerElement.getChildElements(); it.hasNext();)
        {
            Object o = it.next();
            if (o instanceof MessageElement && ((MessageElement) o).getName().equals("Identifier"))
                identifier = new Identifier((MessageElement) o);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Children are rebuilt from the fields on each call. The identifier must be set first.
        ackRequestedElement.detachAllChildren();
        ackRequestedElement.addChildElement(identifier.getSoapElement());
        return ackRequestedElement;
    }

    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope env) throws SOAPException
    {
        // A fresh header is built here rather than reusing ackRequestedElement. It is added to the
        // headers of the given envelope, which is returned.
        SOAPHeaderElement he = new SOAPHeaderElement(RMConstants.getNSURI(), "AckRequested");
        he.setPrefix("wsrm");
        he.addChildElement(identifier.getSoapElement());
        env.addHeader(he);
        return env;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        ackRequestedElement.addChildElement(element);
    }

    public Identifier getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(Identifier identifier)
    {
        this.identifier = identifier;
    }
}
