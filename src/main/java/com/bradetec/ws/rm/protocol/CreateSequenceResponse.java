package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * The wsrm:CreateSequenceResponse body: the id of the new sequence, its granted lifetime and,
 * when an offered return sequence is taken, Accept.
 */
public class CreateSequenceResponse implements IElement
{
    private MessageElement responseElement;
    private Identifier identifier;
    private Expires expires;
    private Accept accept;

    public CreateSequenceResponse(Constants lRMConstants)
    {
        responseElement = new MessageElement("CreateSequenceResponse", "wsrm", lRMConstants.getNSURI());
    }

    public CreateSequenceResponse(MessageElement bodyElement)
    {
        responseElement = bodyElement;
        // Non-element nodes and unknown children are skipped. Names are matched without namespace,
        // and a repeated child replaces the earlier one.
        for (Iterator it = bodyElement.getChildElements(); it.hasNext();)
        {
            Object o = it.next();
            if (!(o instanceof MessageElement))
                continue;
            MessageElement child = (MessageElement) o;
            if (child.getName().equals("Identifier"))
                identifier = new Identifier(child);
            else if (child.getName().equals("Expires"))
                expires = new Expires(child);
            else if (child.getName().equals("Accept"))
                accept = new Accept(child);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Children are rebuilt in the order Identifier, Expires, Accept. Identifier is always
        // written, so it must be set before this call.
        responseElement.detachAllChildren();
        responseElement.addChildElement(identifier.getSoapElement());
        if (expires != null)
            responseElement.addChildElement(expires.getSoapElement());
        if (accept != null)
            responseElement.addChildElement(accept.getSoapElement());
        return responseElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        responseElement.addChildElement(element);
    }

    public Identifier getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(Identifier identifier)
    {
        this.identifier = identifier;
    }

    public Expires getExpires()
    {
        return expires;
    }

    public void setExpires(Expires expires)
    {
        this.expires = expires;
    }

    public Accept getAccept()
    {
        return accept;
    }

    public void setAccept(Accept accept)
    {
        this.accept = accept;
    }
}
