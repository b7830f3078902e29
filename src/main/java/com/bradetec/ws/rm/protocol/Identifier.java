package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * wsrm:Identifier, the id of a sequence.
 */
public class Identifier implements IElement
{
    private MessageElement identifierElement;
    private String identifier;

    public Identifier(Constants lRMConstants)
    {
        identifierElement = new MessageElement("Identifier", "wsrm", lRMConstants.getNSURI());
    }

    public Identifier(MessageElement element)
    {
        identifierElement = element;
        // The text is trimmed. Without text the identifier is null, and getSoapElement then writes
        // an empty element.
        identifier = element.getValue() != null ? element.getValue().trim() : null;
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Contents are replaced on every call, so repeated calls do not append text.
        identifierElement.removeContents();
        if (identifier != null)
            identifierElement.addTextNode(identifier);
        return identifierElement;
    }

    public MessageElement toSOAPEnvelope(MessageElement msgElement) throws SOAPException
    {
        msgElement.addChildElement(getSoapElement());
        return msgElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        identifierElement.addChildElement(element);
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public String toString()
    {
        // This returns null when no identifier is set.
        return identifier;
    }
}
