package com.bradetec.ws.rm.protocol;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * wsrm:Expires, the lifetime of a sequence as an xs:duration; held here in milliseconds.
 */
public class Expires implements IElement
{
    private MessageElement expiresElement;
    private long expires;

    public Expires(Constants lRMConstants)
    {
        expiresElement = new MessageElement("Expires", "wsrm", lRMConstants.getNSURI());
    }

    /**
     * @throws IllegalArgumentException if the element does not hold an xs:duration
     */
    public Expires(MessageElement element)
    {
        expiresElement = element;
        String v = element.getValue();
        // Months and years vary in length, so the duration is converted against the current time.
        // For example, "PT1H" gives 3600000. An element without text gives 0.
        expires = v == null ? 0 : factory().newDuration(v.trim()).getTimeInMillis(new Date());
    }

    /**
     * A new factory is made on each call, and a configuration failure becomes unchecked.
     */
    private static DatatypeFactory factory()
    {
        try
        {
            return DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        expiresElement.removeContents();
        // The value is re-encoded from milliseconds, so the written text can differ in form from
        // the text that was read.
        expiresElement.addTextNode(factory().newDuration(expires).toString());
        return expiresElement;
    }

    public MessageElement toSOAPEnvelope(MessageElement msgElement) throws SOAPException
    {
        msgElement.addChildElement(getSoapElement());
        return msgElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        expiresElement.addChildElement(element);
    }

    /** The lifetime in milliseconds. */
    public long getExpires()
    {
        return expires;
    }

    public void setExpires(long ms)
    {
        expires = ms;
    }
}
