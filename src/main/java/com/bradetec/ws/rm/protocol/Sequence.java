package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * The wsrm:Sequence header: which sequence a message belongs to, its number, whether it is the
 * last.
 */
public class Sequence implements IElement
{
    private Constants RMConstants;
    private MessageElement sequenceElement;
    private Identifier identifier;
    private MessageNumber messageNumber;
    private LastMessage lastMessage;

    public Sequence(Constants lRMConstants)
    {
        RMConstants = lRMConstants;
        sequenceElement = new MessageElement("Sequence", "wsrm", lRMConstants.getNSURI());
    }

    /**
     * Wraps a parsed header. Children other than Identifier, MessageNumber and LastMessage, and
     * non-element nodes, are skipped; if an element repeats, the later one wins.
     */
    public Sequence(MessageElement headerElement)
    {
        sequenceElement = headerElement;
        for (Iterator it = headerElement.getChildElements(); it.hasNext();)
        {
            Object o = it.next();
            if (!(o instanceof MessageElement))
                continue;
            MessageElement child = (MessageElement) o;
            if (child.getName().equals("Identifier"))
                identifier = new Identifier(child);
            else if (child.getName().equals("MessageNumber"))
                messageNumber = new MessageNumber(child);
            else if (child.getName().equals("LastMessage"))
                lastMessage = new LastMessage(child);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Detaching first keeps repeated calls from adding the children twice. Identifier and
        // MessageNumber must be set; LastMessage is added only when present.
        sequenceElement.detachAllChildren();
        sequenceElement.addChildElement(identifier.getSoapElement());
        sequenceElement.addChildElement(messageNumber.getSoapElement());
        if (lastMessage != null)
            sequenceElement.addChildElement(lastMessage.getSoapElement());
        return sequenceElement;
    }

    /** Adds the header (mustUnderstand) to the envelope. */
    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope env) throws SOAPException
    {
        // Builds a new header element instead of reusing sequenceElement, so sequenceElement keeps
        // its own children. mustUnderstand makes a receiver that does not know the header fault
        // rather than ignore it.
        SOAPHeaderElement he = new SOAPHeaderElement(sequenceElement.getNamespaceURI(), "Sequence");
        he.setPrefix("wsrm");
        he.setMustUnderstand(true);
        he.addChildElement(identifier.getSoapElement());
        he.addChildElement(messageNumber.getSoapElement());
        if (lastMessage != null)
            he.addChildElement(lastMessage.getSoapElement());
        env.addHeader(he);
        return env;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        // Appends to sequenceElement only; the next getSoapElement call detaches it again.
        sequenceElement.addChildElement(element);
    }

    public Identifier getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(Identifier identifier)
    {
        this.identifier = identifier;
    }

    public MessageNumber getMessageNumber()
    {
        return messageNumber;
    }

    public void setMessageNumber(MessageNumber messageNumber)
    {
        this.messageNumber = messageNumber;
    }

    /** The LastMessage element, or null when this is not the last message. */
    public LastMessage getLastMessage()
    {
        return lastMessage;
    }

    public void setLastMessage(LastMessage lastMessage)
    {
        this.lastMessage = lastMessage;
    }
}
