package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * wsrm:AcknowledgementRange: the message numbers Lower to Upper (inclusive) have been received.
 */
public class AcknowledgementRange implements IElement
{
    private MessageElement rangeElement;
    /**
     * Nothing here keeps minValue no greater than maxValue. For example, Lower="1" Upper="3"
     * covers messages 1, 2 and 3.
     */
    private long minValue;
    private long maxValue;

    public AcknowledgementRange(Constants lRMConstants)
    {
        rangeElement = new MessageElement("AcknowledgementRange", "wsrm", lRMConstants.getNSURI());
    }

    /**
     * @throws NumberFormatException if Lower or Upper is missing or not a number
     */
    public AcknowledgementRange(MessageElement element)
    {
        rangeElement = element;
        // Surrounding whitespace in the attribute values is accepted.
        minValue = Long.parseLong(element.getAttribute("Lower").trim());
        maxValue = Long.parseLong(element.getAttribute("Upper").trim());
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Both attributes are rewritten from the fields on every call, so the setters take effect
        // in the next written element.
        rangeElement.setAttribute("Upper", Long.toString(maxValue));
        rangeElement.setAttribute("Lower", Long.toString(minValue));
        return rangeElement;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        rangeElement.addChildElement(element);
    }

    public long getMinValue()
    {
        return minValue;
    }

    public void setMinValue(long min)
    {
        minValue = min;
    }

    public long getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(long max)
    {
        maxValue = max;
    }
}
