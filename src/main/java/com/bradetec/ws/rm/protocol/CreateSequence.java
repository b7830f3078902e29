package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * The wsrm:CreateSequence body: where acknowledgements go, the requested lifetime and an offered
 * return sequence.
 */
public class CreateSequence implements IElement
{
    private MessageElement createElement;
    private AcksTo acksTo;
    private Expires expires;
    private Offer offer;

    public CreateSequence(Constants lRMConstants)
    {
        createElement = new MessageElement("CreateSequence", "wsrm", lRMConstants.getNSURI());
    }

    public CreateSequence(MessageElement bodyElement)
    {
        createElement = bodyElement;
        // Non-element nodes and unknown children are skipped. Names are matched without namespace,
        // and a repeated child replaces the earlier one.
        for (Iterator it = bodyElement.getChildElements(); it.hasNext();)
        {
            Object o = it.next();
            if (!(o instanceof MessageElement))
                continue;
            MessageElement child = (MessageElement) o;
            if (child.getName().equals("AcksTo"))
                acksTo = new AcksTo(child);
            else if (child.getName().equals("Expires"))
                expires = new Expires(child);
            else if (child.getName().equals("Offer"))
                offer = new Offer(child);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Children are rebuilt in the order AcksTo, Expires, Offer, from whichever fields are set.
        // Children added through addChildElement are dropped here.
        createElement.detachAllChildren();
        if (acksTo != null)
            createElement.addChildElement(acksTo.getSoapElement());
        if (expires != null)
            createElement.addChildElement(expires.getSoapElement());
        if (offer != null)
            createElement.addChildElement(offer.getSoapElement());
        return createElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        createElement.addChildElement(element);
    }

    public AcksTo getAcksTo()
    {
        return acksTo;
    }

    public void setAcksTo(AcksTo acksTo)
    {
        this.acksTo = acksTo;
    }

    public Expires getExpires()
    {
        return expires;
    }

    public void setExpires(Expires expires)
    {
        this.expires = expires;
    }

    public Offer getOffer()
    {
        return offer;
    }

    public void setOffer(Offer offer)
    {
        this.offer = offer;
    }
}
