package com.bradetec.ws.rm.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * The wsrm:SequenceAcknowledgement header: the ranges of message numbers of a sequence that have
 * been received.
 */
public class SequenceAcknowledgement implements IElement
{
    private Constants RMConstants;
    private MessageElement ackElement;
    private Identifier identifier;
    private List ackRanges = new ArrayList();

    public SequenceAcknowledgement(Constants lRMConstants)
    {
        RMConstants = lRMConstants;
        ackElement = new MessageElement("SequenceAcknowledgement", "wsrm", lRMConstants.getNSURI());
    }

    public SequenceAcknowledgement(MessageElement headerElement)
    {
        ackElement = headerElement;
        // The namespace of the parsed header selects the Constants, so toSOAPEnvelope writes back
        // in the same WS-RM version.
        RMConstants = Constants.getConstants(headerElement.getNamespaceURI());
        for (Iterator it = headerElement.getChildElements(); it.hasNext();)
        {
            Object o = it.next();
            if (!(o instanceof MessageElement))
                continue;
            MessageElement child = (MessageElement) o;
            if (child.getName().equals("Identifier"))
                identifier = new Identifier(child);
            else if (child.getName().equals("AcknowledgementRange"))
                ackRanges.add(new AcknowledgementRange(child));
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Detaching first keeps repeated calls from duplicating Identifier and the ranges.
        ackElement.detachAllChildren();
        fill(ackElement);
        return ackElement;
    }

    private void fill(MessageElement e) throws SOAPException
    {
        // Identifier must be set. Ranges follow in list order; an empty list writes the Identifier
        // alone.
        e.addChildElement(identifier.getSoapElement());
        for (Iterator it = ackRanges.iterator(); it.hasNext();)
            e.addChildElement(((AcknowledgementRange) it.next()).getSoapElement());
    }

    /** Adds the header to the envelope. */
    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope env) throws SOAPException
    {
        // Unlike Sequence, this header is not marked mustUnderstand.
        SOAPHeaderElement he = new SOAPHeaderElement(RMConstants.getNSURI(), "SequenceAcknowledgement");
        he.setPrefix("wsrm");
        fill(he);
        env.addHeader(he);
        return env;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        ackElement.addChildElement(element);
    }

    public Identifier getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(Identifier identifier)
    {
        this.identifier = identifier;
    }

    /** The AcknowledgementRange elements, in order. */
    public List getAckRanges()
    {
        // Returns the live list: changes to it appear in the next serialized header.
        return ackRanges;
    }

    public void addAckRanges(AcknowledgementRange range)
    {
        ackRanges.add(range);
    }
}
