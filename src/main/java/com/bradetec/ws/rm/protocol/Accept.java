package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * wsrm:Accept of a CreateSequenceResponse: the offered return sequence is accepted, its
 * acknowledgements go to AcksTo.
 */
public class Accept implements IElement
{
    private MessageElement acceptElement;
    private AcksTo acksTo;

    public Accept(Constants lRMConstants)
    {
        acceptElement = new MessageElement("Accept", "wsrm", lRMConstants.getNSURI());
    }

    public Accept(MessageElement element)
    {
        acceptElement = element;
        // Only AcksTo children are read; a later AcksTo replaces an earlier one, and other
        // children are ignored.
        for (Iterator it = element.getChildElements(); it.hasNext();)
        {
            Object o = it.next();
            if (o instanceof MessageElement && "AcksTo".equals(((MessageElement) o).getName()))
                acksTo = new AcksTo((MessageElement) o);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Children are rebuilt from the fields on every call, so repeated calls do not duplicate
        // AcksTo, and anything added through addChildElement is dropped.
        acceptElement.detachAllChildren();
        if (acksTo != null)
            acceptElement.addChildElement(acksTo.getSoapElement());
        return acceptElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        acceptElement.addChildElement(element);
    }

    public AcksTo getAcksTo()
    {
        return acksTo;
    }

    public void setAcksTo(AcksTo acksTo)
    {
        this.acksTo = acksTo;
    }
}
